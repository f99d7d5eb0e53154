/*
 * Integration tests that start a Spring context from RedisExampleConfig and drive RedisService and
 * DistributedLockUtil against a live Redis server. The context and the service are static state
 * shared by every test: start() creates them once and stop() closes them. Each value, hash, scan,
 * topic and counter test keeps its keys under rs-test:, which start() wipes first, so leftovers
 * from an earlier run cannot change emptiness or counter checks. The lock tests use lock-test:
 * keys and inspect the Redisson lock whose name adds a LOCK- prefix.
 */
package com.af.v4.system.common.redis;

import static org.junit.jupiter.api.Assertions.*;

import com.af.v4.system.common.redis.example.RedisExampleConfig;
import com.af.v4.system.common.redis.exception.LockInterruptedException;
import com.af.v4.system.common.redis.exception.LockTimeoutException;
import com.af.v4.system.common.redis.utils.DistributedLockUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.redisson.api.RedissonClient;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * RedisService's values, hashes, keys, topics and counters, and the locks of DistributedLockUtil,
 * against the real Redis.
 */
class RedisServiceTest {

    private static AnnotationConfigApplicationContext context;
    private static RedisService redisService;

    @BeforeAll
    static void start() {
        context = new AnnotationConfigApplicationContext(RedisExampleConfig.class);
        redisService = context.getBean(RedisService.class);
        // Clears keys left by earlier runs, so the hasKey, getHash-is-empty and counter assertions
        // start from nothing.
        redisService.deleteKeysByPatternSafely("rs-test:*");
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    @Test
    void valuesRoundTripAndExpire() throws InterruptedException {
        redisService.set("rs-test:value", 42);
        // The generic get is cast to int here, and the next two reads assign to JSONObject and
        // JSONArray, so a value is expected to come back with the type it was stored with.
        assertEquals(42, (int) redisService.get("rs-test:value"));
        redisService.set("rs-test:json", new JSONObject().put("a", 1));
        JSONObject json = redisService.get("rs-test:json");
        assertEquals(1, json.getInt("a"));
        redisService.set("rs-test:array", new JSONArray().put("x"));
        JSONArray array = redisService.get("rs-test:array");
        assertEquals("x", array.getString(0));

        // With the timeout string "1" the key must exist at once and be gone 1500 ms later.
        redisService.set("rs-test:expiring", "soon", "1");
        assertTrue(redisService.hasKey("rs-test:expiring"));
        Thread.sleep(1500);
        assertFalse(redisService.hasKey("rs-test:expiring"));

        redisService.delete("rs-test:value");
        // Once the key is deleted, get returns null and getOrDefault returns its fallback instead.
        assertNull(redisService.get("rs-test:value"));
        assertEquals("fallback", redisService.getOrDefault("rs-test:value", "fallback"));
    }

    @Test
    void nonNumericTimeoutThrowsBeforeWriting() {
        // The timeout string is parsed before anything is written, so a non-numeric value throws
        // NumberFormatException and leaves no key and no hash fields behind.
        assertThrows(NumberFormatException.class, () -> redisService.set("rs-test:bad-timeout", "v", "soon"));
        assertFalse(redisService.hasKey("rs-test:bad-timeout"));
        assertThrows(NumberFormatException.class, () -> redisService.setHash("rs-test:bad-hash", Map.of("a", 1), "x"));
        // A missing hash reads as an empty JSONObject rather than null.
        assertTrue(redisService.getHash("rs-test:bad-hash").isEmpty());
    }

    @Test
    void hashFieldsMerge() {
        assertTrue(redisService.getHash("rs-test:hash").isEmpty());
        // The three writes add fields to one hash, and none of them replaces what an earlier write
        // stored.
        redisService.setHash("rs-test:hash", Map.of("a", 1));
        redisService.setHash("rs-test:hash", Map.of("b", "two"), 60);
        redisService.setHashKey("rs-test:hash", "c", 3);
        JSONObject all = redisService.getHash("rs-test:hash");
        // toMap compares typed values, so 1 and 3 must come back as numbers and "two" as a string.
        assertEquals(Map.of("a", 1, "b", "two", "c", 3), all.toMap());
        assertEquals("two", redisService.getHash("rs-test:hash", "b"));
        redisService.deleteHashKey("rs-test:hash", "a");
        assertFalse(redisService.hasHashKey("rs-test:hash", "a"));
        assertTrue(redisService.hasHashKey("rs-test:hash", "c"));
    }

    @Test
    void batchDeleteAndScan() {
        for (String key : List.of("one", "two", "three", "four")) {
            redisService.set("rs-test:scan:" + key, key);
        }
        // SCAN may return a key twice, as getKeys says, so the keys are compared as a set.
        Set<String> found = new HashSet<>();
        // Of the four keys, only two and three match t*.
        redisService.getKeys("rs-test:scan:t*").forEachRemaining(found::add);
        assertEquals(Set.of("rs-test:scan:three", "rs-test:scan:two"), found);

        // deleteList accepts both an Iterator and a JSONArray of key names; the key "four" must
        // survive.
        redisService.deleteList(List.of("rs-test:scan:one", "rs-test:scan:two").iterator());
        redisService.deleteList(new JSONArray().put("rs-test:scan:three"));
        assertFalse(redisService.hasKey("rs-test:scan:one"));
        assertFalse(redisService.hasKey("rs-test:scan:two"));
        assertFalse(redisService.hasKey("rs-test:scan:three"));
        assertTrue(redisService.hasKey("rs-test:scan:four"));
    }

    @Test
    void patternDeleteRemovesOnlyMatches() {
        // Writes 1500 matching keys plus one outside the pattern, to show that the pattern delete
        // removes every match and nothing else.
        for (int i = 0; i < 1500; i++) {
            redisService.set("rs-test:pattern:" + i, i);
        }
        redisService.set("rs-test:kept", "stay");
        redisService.deleteKeysByPatternSafely("rs-test:pattern:*");
        assertFalse(redisService.getKeys("rs-test:pattern:*").hasNext());
        assertTrue(redisService.hasKey("rs-test:kept"));
    }

    @Test
    void topicReachesListener() throws Exception {
        CompletableFuture<Object> received = new CompletableFuture<>();
        // The listener is added before publish, so the message cannot arrive unheard; the future
        // completes on the listener's thread, and get waits at most 5 seconds.
        redisService.getTopic("rs-test:topic").addListener(Object.class, (channel, msg) -> received.complete(msg));
        redisService.getTopic("rs-test:topic").publish("hello");
        assertEquals("hello", received.get(5, TimeUnit.SECONDS));
    }

    @Test
    void counterStartsFromInitialValueAndExpiresOnce() throws Exception {
        // On a missing key the count starts at the initial value 10 and adds 1, giving 11; the
        // second call adds 2 to reach 13. The TTL check, in milliseconds, shows the first
        // 60-second expiry stays in place and the 120 of the second call is not applied.
        assertEquals(11, redisService.incr("rs-test:counter", 1, 10, 60));
        assertEquals(13, redisService.incr("rs-test:counter", 2, 10, 120));
        long ttl = context.getBean(RedissonClient.class).getAtomicLong("rs-test:counter").remainTimeToLive();
        assertTrue(ttl > 0 && ttl <= 60_000, "ttl " + ttl);

        // Callers racing on a missing key all start from the initial value, and none loses a count.
        ExecutorService callers = Executors.newFixedThreadPool(8);
        // All eight tasks block on this latch, so they reach incr at about the same moment.
        CountDownLatch go = new CountDownLatch(1);
        List<Future<Long>> racing = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            racing.add(callers.submit(() -> {
                go.await();
                return redisService.incr("rs-test:counter:race", 1, 10, 60);
            }));
        }
        go.countDown();
        Set<Long> counts = new HashSet<>();
        for (Future<Long> count : racing) {
            counts.add(count.get());
        }
        callers.shutdown();
        // Eight distinct results from 11 to 18 mean the initial 10 was applied exactly once and no
        // increment was lost.
        assertEquals(Set.of(11L, 12L, 13L, 14L, 15L, 16L, 17L, 18L), counts);
    }

    @Test
    void operationRunsUnderLockAndReturnsResult() throws Exception {
        RedissonClient client = context.getBean(RedissonClient.class);
        // The operation runs while the current thread holds the Redisson lock named LOCK- plus the
        // key, and its return value becomes the result of lock.
        assertEquals("done", redisService.lock("lock-test:result", () ->
                client.getLock("LOCK-lock-test:result").isHeldByCurrentThread() ? "done" : "unlocked"));
        AtomicBoolean ran = new AtomicBoolean();
        redisService.lock("lock-test:result", 1, 5, () -> ran.set(true));
        assertTrue(ran.get());
        assertEquals(7, (int) redisService.syncLock("lock-test:result", () -> 7));
        assertEquals(8, (int) context.getBean(DistributedLockUtil.class).lock("lock-test:result", 1, 5, () -> 8));
        // After all four calls on the same key, nothing may still hold the lock.
        assertFalse(client.getLock("LOCK-lock-test:result").isLocked());
    }

    @Test
    void lockHeldElsewhereTimesOutInterruptsOrIsWaitedFor() throws Exception {
        // held signals that the holder thread owns the lock; release lets the holder finish its
        // operation.
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        AtomicBoolean holderDone = new AtomicBoolean();
        Thread holder = new Thread(() -> {
            try {
                // holderDone turns true only inside the locked operation, just before the lock is
                // given up.
                redisService.syncLock("lock-test:held", 10, () -> {
                    held.countDown();
                    try {
                        release.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException ignored) {
                    }
                    return holderDone.getAndSet(true);
                });
            } catch (LockInterruptedException ignored) {
            }
        });
        holder.start();
        assertTrue(held.await(5, TimeUnit.SECONDS));

        AtomicBoolean ran = new AtomicBoolean();
        // The lock is still held, so waiting 1 ends in LockTimeoutException, and the operation
        // never runs.
        assertThrows(LockTimeoutException.class, () -> redisService.lock("lock-test:held", 1, 5, () -> ran.set(true)));
        assertFalse(ran.get());

        CompletableFuture<Throwable> interrupted = new CompletableFuture<>();
        Thread waiter = new Thread(() -> {
            try {
                redisService.lock("lock-test:held", 5, 5, () -> ran.set(true));
                interrupted.complete(null);
            } catch (Exception e) {
                // The waiter reports the exception only if its interrupt flag is still set when
                // the exception is caught, so the test requires lock to keep that status when it
                // throws LockInterruptedException.
                interrupted.complete(Thread.currentThread().isInterrupted() ? e : null);
            }
        });
        waiter.start();
        // Gives the waiter time to block inside lock before it is interrupted.
        Thread.sleep(500);
        waiter.interrupt();
        assertInstanceOf(LockInterruptedException.class, interrupted.get(5, TimeUnit.SECONDS));
        assertFalse(ran.get());

        // Releases the holder after 300 ms. The syncLock below must wait for the holder to finish,
        // so it sees holderDone already true and returns "after".
        new Thread(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException ignored) {
            }
            release.countDown();
        }).start();
        assertEquals("after", redisService.syncLock("lock-test:held", () -> holderDone.get() ? "after" : "during"));
    }
}
