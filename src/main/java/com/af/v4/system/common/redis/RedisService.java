package com.af.v4.system.common.redis;

import com.af.v4.system.common.redis.exception.LockInterruptedException;
import com.af.v4.system.common.redis.exception.LockTimeoutException;
import com.af.v4.system.common.redis.queue.entity.FastCacheQueueEntity;
import com.af.v4.system.common.redis.utils.DistributedLockUtil;

import java.time.Duration;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.redisson.api.RAtomicLong;
import org.redisson.api.RBatch;
import org.redisson.api.RBlockingQueue;
import org.redisson.api.RBucket;
import org.redisson.api.RKeys;
import org.redisson.api.RMap;
import org.redisson.api.RScript;
import org.redisson.api.RTopic;
import org.redisson.api.RedissonClient;
import org.redisson.api.options.KeysScanOptions;
import org.redisson.client.codec.LongCodec;
import org.redisson.client.codec.StringCodec;
import org.redisson.codec.JsonJacksonCodec;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Spring bean around one RedissonClient. Plain values and topics use JsonJacksonCodec, while
 * hashes and queues are created without a codec argument.
 */
@Component
public class RedisService {

    private static final Logger LOGGER = LoggerFactory.getLogger(RedisService.class);
    private final RedissonClient redissonClient;
    private final DistributedLockUtil distributedLockUtil;

    public RedisService(RedissonClient redissonClient,
                        DistributedLockUtil distributedLockUtil) {
        this.redissonClient = redissonClient;
        this.distributedLockUtil = distributedLockUtil;
    }


    /**
     * 保存key-value到Redis中
     * 永久保存
     *
     * @param key   Redis键
     * @param value Redis值
     */
    public <T> void set(String key,
                        T value) {
        set(key, value, -1);
    }

    /**
     * 保存key-value到Redis中
     *
     * @param key        String Redis键
     * @param value      Object Redis值
     * @param timeoutSec Object 有效时间
     */
    public <T> void set(String key,
                        T value,
                        Object timeoutSec) {
        // JSONObject and JSONArray are stored as their text so that get can rebuild them; other
        // values go to Jackson as they are.
        T realValue;
        if (value instanceof JSONObject || value instanceof JSONArray) {
            if (value.toString() != null) {
                realValue = (T) value.toString();
            } else {
                realValue = value;
            }
        } else {
            realValue = value;
        }
        // timeoutSec may be any object whose text is a whole number, e.g. 60 or "60". Null or
        // non-numeric text throws before anything is written. Zero or negative means no expiry.
        long timeoutSecValue = Long.parseLong(timeoutSec.toString());
        RBucket<T> rBucket = redissonClient.getBucket(key, JsonJacksonCodec.INSTANCE);
        if (timeoutSecValue > 0) {
            rBucket.set(realValue, Duration.ofSeconds(timeoutSecValue));
        } else {
            // A plain SET also discards any expiry the key had before.
            rBucket.set(realValue);
        }
    }


    /**
     * 保存key-hash到Redis中
     * 永久保存
     *
     * @param hashKey        String Redis Hash名称
     * @param value          HashMap<String, Object> Redis值
     */
    public <T> void setHash(String hashKey,
                            Map<String, T> value) {
        // With -1 no expire call is made, so the hash keeps whatever expiry it already has.
        setHash(hashKey, value, -1);
    }

    /**
     * 保存key-hash到Redis中
     *
     * @param hashKey        String Redis Hash名称
     * @param value          HashMap<String, Object> Redis值
     * @param timeoutSec Object 有效时间
     */
    public <T> void setHash(String hashKey,
                            Map<String, T> value,
                            Object timeoutSec) {
        // Parsed before writing, so a bad timeout leaves the hash untouched.
        long timeoutSecValue = Long.parseLong(timeoutSec.toString());
        RMap<String, T> rMap = redissonClient.getMap(hashKey);
        // Merges into an existing hash, so fields not in value stay. An empty map creates no key,
        // and the expire after it has nothing to apply to.
        rMap.putAll(value);
        if (timeoutSecValue > 0) {
            // The expiry covers the whole hash, including fields written earlier, and is reset on
            // each call with a positive timeout.
            rMap.expire(Duration.ofSeconds(timeoutSecValue));
        }
    }

    /**
     * 取出Redis中存入的所有Hash
     *
     * @param hashKey String    : Redis键
     * @return JSONObject       ：key-value
     */
    public JSONObject getHash(String hashKey) {
        // Copies every field of the hash; a missing hash gives an empty JSONObject.
        return new JSONObject(redissonClient.getMap(hashKey));
    }

    /**
     * 从Redis中取出单个Hash中的Key的Value值
     *
     * @param hashKey String Redis键
     * @param key     String Redis的Hash中的Key
     * @return T      返回值
     */
    public <T> T getHash(String hashKey, String key) {
        RMap<String, T> map = redissonClient.getMap(hashKey);
        // Returns null for a missing hash or field. The cast to T is unchecked, so a wrong type
        // fails at the caller.
        return map.get(key);
    }

    /**
     * 保存key-value到Redis中Hash中
     * 如果redis中存在hashKey：hKey则用put方法直接覆盖，否则创建key-hashKey：hkey结构
     *
     * @param hashKey String Redis Hash名称
     * @param key     String Redis Hash中的Key
     * @param value   T      Redis Hash中的值
     */
    public <T> void setHashKey(String hashKey,
                               String key,
                               T value) {
        RMap<String, T> map = redissonClient.getMap(hashKey);
        map.put(key, value);
    }

    /**
     * 从Redis中删除key-hashKey：value结构中Key为Key的Hash键值
     *
     * @param hashKey String Redis键
     * @param key     String Redis-Hash的Key
     */
    public void deleteHashKey(String hashKey,
                              String key) {
        redissonClient.getMap(hashKey).remove(key);
    }

    /**
     * 判断key-hashKey：value结构中Key是否Key的Hash键值
     *
     * @param hashKey String Redis键
     * @param key     String Redis的Hash中的Key
     * @return Boolean false：为未找到，true：为找到
     */
    public Boolean hasHashKey(String hashKey,
                              String key) {
        return redissonClient.getMap(hashKey).containsKey(key);
    }

    /**
     * 加锁 - 阻塞式
     *
     * @param key       String      Redis键
     * @param leaseTime Integer     锁的有效期（单位：秒）
     * @param supplier  T
     * @return T
     * @throws LockInterruptedException 阻塞锁中断异常
     */
    public <T> T syncLock(String key,
                          Integer leaseTime,
                          Supplier<T> supplier)
            throws LockInterruptedException {
        return distributedLockUtil.syncLock(key, leaseTime, supplier);
    }

    /**
     * 加锁 - 阻塞式
     *
     * @param key   String      Redis键
     * @param supplier T
     * @return T
     * @throws LockInterruptedException 阻塞锁中断异常
     */
    public <T> T syncLock(String key,
                          Supplier<T> supplier)
            throws LockInterruptedException {
        return distributedLockUtil.syncLock(key, supplier);
    }

    /**
     * 加锁
     *
     * @param key       String      Redis键
     * @param waitTime  Integer     获取锁的等待时间（单位：秒）
     * @param leaseTime Integer     锁的有效期（单位：秒）
     * @param supplier  T
     * @return T        T
     * @throws LockTimeoutException 分布式锁异常
     */
    public <T> T lock(String key,
                      Integer waitTime,
                      Integer leaseTime,
                      Supplier<T> supplier)
            throws LockTimeoutException, LockInterruptedException {
        return distributedLockUtil.lock(key, waitTime, leaseTime, supplier);
    }

    /**
     * 加锁
     *
     * @param key      String   Redis键
     * @param supplier Supplier
     * @return T
     * @throws LockTimeoutException 分布式锁异常
     */
    public <T> T lock(String key,
                      Supplier<T> supplier)
            throws LockTimeoutException, LockInterruptedException {
        return distributedLockUtil.lock(key, supplier);
    }

    /**
     * 加锁
     *
     * @param key      String      Redis键
     * @param waitTime Integer     获取锁的等待时间（单位：秒）
     * @param leaseTime Integer     锁的有效期（单位：秒）
     * @param runnable Runnable
     * @throws LockTimeoutException 分布式锁异常
     */
    public void lock(String key,
                     Integer waitTime,
                     Integer leaseTime,
                     Runnable runnable)
            throws LockTimeoutException, LockInterruptedException {
        // Adapts the Runnable to the Supplier form; the null result is discarded.
        lock(key, waitTime, leaseTime, () -> {
            runnable.run();
            return null;
        });
    }

    /**
     * 加锁
     *
     * @param key      String   Redis键
     * @param runnable Runnable
     * @throws LockTimeoutException 分布式锁异常
     */
    public void lock(String key,
                     Runnable runnable)
            throws LockTimeoutException, LockInterruptedException {
        lock(key, () -> {
            runnable.run();
            return null;
        });
    }


    /**
     * 从单个缓存中获取数据
     *
     * @param key    String Redis键
     * @param <T>    T
     * @return T     Object
     */
    public <T> T get(String key) {
        // Must use the same codec as set, otherwise stored values would not decode.
        RBucket<T> bucket = redissonClient.getBucket(key, JsonJacksonCodec.INSTANCE);
        T result = bucket.get();
        // Any stored string that starts and ends with braces or brackets comes back parsed,
        // including plain strings that only look like JSON; invalid text then throws
        // JSONException. A missing key gives null.
        if (result instanceof String resultStr) {
            if (resultStr.startsWith("{") && resultStr.endsWith("}")) {
                result = (T) new JSONObject(resultStr);
            } else if (resultStr.startsWith("[") && resultStr.endsWith("]")) {
                result = (T) new JSONArray(resultStr);
            }
        }
        return result;
    }

    /**
     * 从单个缓存中获取数据
     *
     * @param key          String Redis键
     * @param defaultValue T Redis值
     * @param <T>          T
     * @return T           Object
     */
    public <T> T getOrDefault(String key,
                              T defaultValue) {
        T result = get(key);
        // Only null falls back; a stored value is returned even if its type differs from
        // defaultValue.
        if (result == null) {
            result = defaultValue;
        }
        return result;
    }

    /**
     * 判断key是否存在
     *
     * @param key String Redis键
     * @return boolean true：键存在
     */
    public boolean hasKey(String key) {
        return redissonClient.getBucket(key, JsonJacksonCodec.INSTANCE).isExists();
    }

    /**
     * 删除Key
     *
     * @param key String Redis键
     */
    public void delete(String key) {
        redissonClient.getBucket(key, JsonJacksonCodec.INSTANCE).delete();
    }

    /**
     * 批量删除key
     *
     * @param keys Iterator Key的集合
     */
    @SuppressWarnings("rawtypes")
    public <T> void deleteList(Iterator<T> keys) {
        // All deletions go into one batch and reach the server together on execute.
        RBatch batch = redissonClient.createBatch();
        while (keys.hasNext()) {
            Object key = keys.next();
            // Each element becomes a key through toString, so numbers work; a null element throws.
            batch.getBucket(key.toString()).deleteAsync();
        }
        batch.execute();
    }

    /**
     * 批量删除key
     *
     * @param keys JSONArray Key的集合
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void deleteList(JSONArray keys) {
        deleteList(keys.iterator());
    }

    /**
     * 根据键的模式获取匹配的键
     *
     * @param pattern String 键的模式
     * @return Iterator 匹配键模式的键
     */
    public Iterator<String> getKeys(String pattern) {
        RKeys keys = redissonClient.getKeys();
        // The scan is lazy: further SCAN calls run as the iterator advances, and keys changed
        // meanwhile may be missed or returned twice.
        Iterable<String> iterable = keys.getKeys(KeysScanOptions.defaults().pattern(pattern));
        return iterable.iterator();
    }


    /**
     * 安全删除匹配模式的键（使用Lua脚本）
     *
     * @param pattern String 键的模式
     */
    public void deleteKeysByPatternSafely(String pattern) {
        // StringCodec passes the pattern and count to the script as plain text rather than JSON.
        RScript script = redissonClient.getScript(StringCodec.INSTANCE);
        // Lua脚本：使用SCAN命令分批删除匹配的键
        String luaScript =
                """
                local cursor = '0' 
                local count = 0 
                repeat 
                    local result = redis.call('SCAN', cursor, 'MATCH', ARGV[1], 'COUNT', ARGV[2]) 
                    cursor = result[1] 
                    local keys = result[2] 
                    if #keys > 0 then 
                        redis.call('UNLINK', unpack(keys)) 
                        count = count + #keys 
                    end 
                until cursor == '0' 
                return count""";
        // The whole loop runs as one script, so the server serves no other command until every
        // matching key is gone. 1000 is only a hint for how many keys each SCAN step checks. Empty
        // batches are skipped because UNLINK without keys is an error. The returned count is not
        // used.
        script.eval(RScript.Mode.READ_WRITE, luaScript, RScript.ReturnType.LONG, Collections.emptyList(), pattern, 1000);
    }

    /**
     * 获取指定主题的Topic对象
     *
     * @param topicName String Topic名称
     * @return RTopic Topic对象
     */
    public RTopic getTopic(String topicName) {
        // Publishers and listeners of this topic must both use JsonJacksonCodec.
        return redissonClient.getTopic(topicName, JsonJacksonCodec.INSTANCE);
    }

    /**
     * 获取指定队列
     *
     * @param queueName String 队列名称
     * @return RBlockingQueue<String> 获取指定队列
     */
    public RBlockingQueue<String> getBlockingQueue(String queueName) {
        // Uses the client's default codec, the same one pushToQueue and blockingPopFromQueue use.
        return redissonClient.getBlockingQueue(queueName);
    }

    /**
     * 推送数据到指定队列
     *
     * @param queueName String 队列名称
     * @param data      T      数据
     */
    public <T> void pushToQueue(String queueName,
                                T data) {
        RBlockingQueue<T> queue = redissonClient.getBlockingQueue(queueName);
        try {
            // RBlockingQueue is unbounded, so put does not wait for space.
            queue.put(data);
            LOGGER.info(">>> 数据已推送至队列：{}, 内容：{}", queueName, data);
        } catch (InterruptedException e) {
            // On interrupt the data is not pushed and no exception reaches the caller; only the
            // log and the restored interrupt flag show it.
            Thread.currentThread().interrupt(); // 恢复中断状态
            LOGGER.error("推送数据中断：{}", e.getMessage(), e);
        }
    }

    /**
     * 推送数据到指定队列
     *
     * @param queueName String 队列名称
     * @param data      JSONObject 数据
     */
    public void pushToQueue(String queueName,
                            JSONObject data) {
        // Expects {"maxRetryTimes": n, "data": {...}}. maxRetryTimes defaults to 3, and a missing
        // data object becomes null.
        FastCacheQueueEntity fastCacheQueue = new FastCacheQueueEntity.Builder()
                .maxRetryTimes(data.optInt("maxRetryTimes", 3))
                .data(data.optJSONObject("data"))
                .build();
        // Resolves to the generic overload, which stores the entity itself.
        pushToQueue(queueName, fastCacheQueue);
    }

    /**
     * 获取指定队列的数据
     *
     * @param queueName String 队列名称
     */
    public <T> T blockingPopFromQueue(String queueName) {
        RBlockingQueue<T> queue = redissonClient.getBlockingQueue(queueName);
        try {
            // Blocks until an element arrives, with no timeout.
            return queue.take();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt(); // 恢复中断状态
            LOGGER.error(">>> 获取队列数据中断：{}", e.getMessage(), e);
        }
        // Reached only after an interrupt, so null here means interrupted, not empty.
        return null;
    }

    /**
     * 原子递增并设置过期时间
     *
     * @param key           Redis Key
     * @param delta         增量
     * @param initialValue  初始值（不存在时）
     * @param expireSeconds 过期时间（秒）
     * @return 递增后的值
     */
    public long incr(String key, long delta, long initialValue, long expireSeconds) {
        RAtomicLong atomic = redissonClient.getAtomicLong(key);
        // The initial value and expiry are applied only when the key is missing, so later calls
        // never extend the expiry. Example: initialValue 10 and delta 1 return 11 on the first
        // call and 12 on the next.
        if (!atomic.isExists()) {
            // 原子操作初始化：SET NX 只让一个调用方写入初始值，过期时间一并写入
            RBucket<Long> init = redissonClient.getBucket(key, LongCodec.INSTANCE);
            if (expireSeconds > 0) {
                init.setIfAbsent(initialValue, Duration.ofSeconds(expireSeconds));
            } else {
                init.setIfAbsent(initialValue);
            }
        }
        return atomic.addAndGet(delta);
    }
}
