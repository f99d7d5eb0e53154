/*
 * Integration tests for the Redis-backed queues, covering plain push and blocking pop, consumers
 * registered from a JSON config with a @FastCacheQueue processor bean, consumers built in code
 * through ConsumerRegistration, and stopping a single queue. The context, service and manager are
 * static state shared by every test. start() clears every queue-test: key. stop() shuts all
 * consumers down and joins each thread named after a queue-test: queue before closing the context.
 * Processors record each callback into a BlockingQueue, and next() polls it with a 5-second limit,
 * so a missing callback shows up as null instead of a hang.
 */
package com.af.v4.system.common.redis.queue;

import static org.junit.jupiter.api.Assertions.*;

import com.af.v4.system.common.redis.RedisService;
import com.af.v4.system.common.redis.example.RedisExampleConfig;
import com.af.v4.system.common.redis.queue.annotation.BeforeRetry;
import com.af.v4.system.common.redis.queue.annotation.FastCacheQueue;
import com.af.v4.system.common.redis.queue.annotation.FilterCondition;
import com.af.v4.system.common.redis.queue.annotation.MaxRetry;
import com.af.v4.system.common.redis.queue.core.ConsumerRegistration;
import com.af.v4.system.common.redis.queue.core.FastCacheQueueManager;
import com.af.v4.system.common.redis.queue.core.FastCacheQueueProcess;
import com.af.v4.system.common.redis.queue.entity.FastCacheQueueEntity;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Queues and their consumers against the real Redis.
 */
class FastCacheQueueTest {

    private static AnnotationConfigApplicationContext context;
    private static RedisService redisService;
    private static FastCacheQueueManager manager;

    /**
     * Processor bean of queue "queue-test:config"; records each call in order.
     */
    @FastCacheQueue("queue-test:config")
    @MaxRetry(2)
    static class RecordingProcessor implements FastCacheQueueProcess {

        /**
         * This is a thread-safe queue because callbacks run on consumer threads while the test
         * thread polls.
         */
        final BlockingQueue<String> calls = new LinkedBlockingQueue<>();

        @Override
        public Object onProcess(JSONObject data) {
            calls.add("process " + data.getString("id"));
            // Messages flagged with fail throw, which drives the retry path and then the failure
            // path.
            if (data.optBoolean("fail")) {
                throw new IllegalStateException("boom");
            }
            return data.getString("id").toUpperCase();
        }

        @Override
        public void onSuccess(JSONObject data, Object result) {
            calls.add("success " + result);
        }

        @Override
        public void onFailure(JSONObject data, Exception ex) {
            calls.add("failure " + data.getString("id") + " " + ex.getMessage());
        }

        /**
         * Returning false drops the message before onProcess, which is why "skipped" never appears
         * in calls.
         */
        @FilterCondition
        public Boolean accept(JSONObject data) {
            return !data.optBoolean("skip");
        }

        @BeforeRetry
        @Override
        public void beforeRetry(JSONObject data, JSONObject retryMetadata) {
            // Records the attempt number, the retry limit and the exception message, for example
            // "retry 1/2 boom".
            calls.add("retry " + retryMetadata.getInt("retryCount") + "/" + retryMetadata.getInt("maxRetry")
                    + " " + retryMetadata.getString("exception"));
        }
    }

    @BeforeAll
    static void start() {
        // Registers the processor as a bean next to the config, so the queue-test:config entry
        // finds it.
        context = new AnnotationConfigApplicationContext(RedisExampleConfig.class, RecordingProcessor.class);
        redisService = context.getBean(RedisService.class);
        manager = context.getBean(FastCacheQueueManager.class);
        redisService.deleteKeysByPatternSafely("queue-test:*");
    }

    @AfterAll
    static void stop() throws InterruptedException {
        // shutdownAll, which also runs on close, ends each consumer thread while Redis is still up.
        manager.shutdownAll();
        for (Thread consumer : Thread.getAllStackTraces().keySet()) {
            // Consumer threads are named after their queue with a suffix, such as
            // queue-test:stop$1, so a prefix match finds them all.
            if (consumer.getName().startsWith("queue-test:")) {
                consumer.join(5000);
                assertFalse(consumer.isAlive(), consumer.getName());
            }
        }
        context.close();
    }

    private static String next(BlockingQueue<String> calls) throws InterruptedException {
        // Returns null if no callback arrives within 5 seconds.
        return calls.poll(5, TimeUnit.SECONDS);
    }

    private static JSONObject message(String id) {
        // Builds a message of the form {"data": {"id": id}}, which the queue reads back as a
        // FastCacheQueueEntity.
        return new JSONObject().put("data", new JSONObject().put("id", id));
    }

    @Test
    void pushedValuesPopInOrder() {
        redisService.pushToQueue("queue-test:plain", "first");
        redisService.pushToQueue("queue-test:plain", "second");
        assertEquals(2, redisService.getBlockingQueue("queue-test:plain").size());
        assertEquals("first", redisService.blockingPopFromQueue("queue-test:plain"));
        assertEquals("second", redisService.blockingPopFromQueue("queue-test:plain"));

        // A pushed JSONObject pops as an entity. Without maxRetryTimes the limit becomes 3 and the
        // retry count starts at 0; an explicit 5 is kept.
        redisService.pushToQueue("queue-test:plain", message("a"));
        redisService.pushToQueue("queue-test:plain", message("b").put("maxRetryTimes", 5));
        FastCacheQueueEntity a = redisService.blockingPopFromQueue("queue-test:plain");
        FastCacheQueueEntity b = redisService.blockingPopFromQueue("queue-test:plain");
        assertEquals("a", a.getData().getString("id"));
        assertEquals(3, a.getMaxRetryTimes());
        assertEquals(0, a.getCurrRetryTimes());
        assertEquals(5, b.getMaxRetryTimes());
    }

    @Test
    void consumersFromConfigProcessFilterAndRetry() throws InterruptedException {
        manager.registerFromConfig(new JSONObject().put("queue", new JSONArray()
                .put(new JSONObject().put("name", "queue-test:config").put("consumers", 1))
                .put(new JSONObject().put("name", "queue-test:no-processor").put("consumers", 1))), manager);
        // A queue with no processor bean starts no consumer thread.
        assertTrue(Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().startsWith("queue-test:no-processor")));

        BlockingQueue<String> calls = context.getBean(RecordingProcessor.class).calls;
        redisService.pushToQueue("queue-test:config",
                new JSONObject().put("data", new JSONObject().put("id", "skipped").put("skip", true)));
        redisService.pushToQueue("queue-test:config", message("good"));
        // "skipped" was pushed first, so seeing "good" as the first process call proves the filter
        // dropped the skipped message.
        assertEquals("process good", next(calls));
        assertEquals("success GOOD", next(calls));

        // maxRetryTimes 0 leaves the count to @MaxRetry(2): one retry, then onFailure.
        redisService.pushToQueue("queue-test:config", new JSONObject().put("maxRetryTimes", 0)
                .put("data", new JSONObject().put("id", "bad").put("fail", true)));
        assertEquals("process bad", next(calls));
        assertEquals("retry 1/2 boom", next(calls));
        assertEquals("process bad", next(calls));
        assertEquals("failure bad boom", next(calls));
        // After onFailure nothing more arrives, so the message is not retried again.
        assertNull(calls.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    void registrationInCodeStopsOnConditionAndRequeues() throws InterruptedException {
        BlockingQueue<String> calls = new LinkedBlockingQueue<>();
        AtomicInteger attempts = new AtomicInteger();
        // Because condition returns false, the failure goes straight to onFailure without retries,
        // even with maxRetries 3. requeueOnFailure then puts the message back, and the second
        // attempt returns "ok".
        new ConsumerRegistration("queue-test:code")
                .onProcess(data -> {
                    calls.add("process");
                    if (attempts.incrementAndGet() == 1) {
                        throw new IllegalStateException("first try");
                    }
                    return "ok";
                })
                .onSuccess((data, result) -> calls.add("success " + result))
                .onFailure((data, e) -> calls.add("failure " + e.getMessage()))
                .condition((data, e) -> false)
                .requeueOnFailure(true)
                .maxRetries(3)
                .verbose(false)
                .registerWith(manager, 1);
        redisService.pushToQueue("queue-test:code", message("c"));
        assertEquals("process", next(calls));
        assertEquals("failure first try", next(calls));
        assertEquals("process", next(calls));
        assertEquals("success ok", next(calls));
    }

    @Test
    void shutdownQueueStopsItsThread() throws InterruptedException {
        BlockingQueue<String> calls = new LinkedBlockingQueue<>();
        new ConsumerRegistration("queue-test:stop")
                .onProcess(data -> calls.add(data.getString("id")))
                .registerWith(manager, 1);
        // The first consumer of a queue carries the suffix $1.
        Thread consumer = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("queue-test:stop$1")).findFirst().orElseThrow();
        // Interrupts the blocked consumer so that its thread ends.
        manager.shutdownQueue("queue-test:stop");
        // The waiting thread is interrupted and ends; a message pushed afterwards stays queued.
        consumer.join(5000);
        assertFalse(consumer.isAlive());
        redisService.pushToQueue("queue-test:stop", message("left"));
        assertNull(calls.poll(300, TimeUnit.MILLISECONDS));
        // With no consumer left, the pushed message is never taken and stays in the queue.
        assertEquals(1, redisService.getBlockingQueue("queue-test:stop").size());
    }
}
