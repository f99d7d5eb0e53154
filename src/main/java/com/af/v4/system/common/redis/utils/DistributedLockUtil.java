package com.af.v4.system.common.redis.utils;

import com.af.v4.system.common.redis.exception.LockInterruptedException;
import com.af.v4.system.common.redis.exception.LockTimeoutException;

import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * @description 分布式锁
 */
@Component
public class DistributedLockUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(DistributedLockUtil.class);
    private static final int DEFAULT_WAIT_TIME = 5; // 默认等待时间（秒）
    /**
     * After 20 seconds the lock frees itself even if the operation has not finished.
     */
    private static final int DEFAULT_LEASE_TIME = 20; // 默认持有锁时间（秒）
    private final RedissonClient redissonClient;

    public DistributedLockUtil(RedissonClient redissonClient) {
        this.redissonClient = redissonClient;
    }

    /**
     * 自定义锁的持有时间，一直阻塞直到获取到锁
     *
     * @param lockKey       锁的 Key
     * @param leaseTime     锁的自动释放时间（秒）
     * @param operation     需要执行的操作
     * @param <T>           泛型类型
     * @return 操作的返回值
     */
    public <T> T syncLock(String lockKey, Integer leaseTime, Supplier<T> operation) throws LockInterruptedException {
        try {
            return executeWithLock(lockKey, null, leaseTime, operation, true);
        } catch (LockTimeoutException e) {
            // The blocking path sets isLock to true and never reaches the timeout branch, so this
            // is only an unchecked wrapper.
            throw new RuntimeException(e);
        }
    }

    /**
     * 自定义锁的持有时间，尝试在指定等待时间内获取锁
     *
     * @param lockKey       锁的 Key
     * @param waitTime      等待获取锁的时间（秒）
     * @param leaseTime     锁的自动释放时间（秒）
     * @param operation     需要执行的操作
     * @param <T>           泛型类型
     * @return 操作的返回值
     */
    public <T> T lock(String lockKey, Integer waitTime, Integer leaseTime, Supplier<T> operation)
            throws LockTimeoutException, LockInterruptedException {
        return executeWithLock(lockKey, waitTime, leaseTime, operation, false);
    }

    /**
     * 使用默认的锁持有时间，一直阻塞直到获取到锁
     *
     * @param lockKey       锁的 Key
     * @param operation     需要执行的操作
     * @param <T>           泛型类型
     * @return 操作的返回值
     */
    public <T> T syncLock(String lockKey, Supplier<T> operation) throws LockInterruptedException {
        return syncLock(lockKey, DEFAULT_LEASE_TIME, operation);
    }

    /**
     * 使用默认的等待时间和锁持有时间，尝试在等待时间内获取锁
     *
     * @param lockKey       锁的 Key
     * @param operation     需要执行的操作
     * @param <T>           泛型类型
     * @return 操作的返回值
     */
    public <T> T lock(String lockKey, Supplier<T> operation) throws LockInterruptedException, LockTimeoutException{
        return lock(lockKey, DEFAULT_WAIT_TIME, DEFAULT_LEASE_TIME, operation);
    }

    /**
     * @description 通用的锁定执行方法，根据是否阻塞调用不同的锁定策略
     *
     * @param lockKey       锁的 Key
     * @param waitTime      等待获取锁的时间（秒）
     * @param leaseTime     锁的自动释放时间（秒）
     * @param operation     需要执行的操作
     * @param isBlocking    是否阻塞直到获取锁
     * @param <T>           泛型类型
     * @return 操作的返回值
     */
    private <T> T executeWithLock(String lockKey, Integer waitTime, Integer leaseTime,
                                  Supplier<T> operation, boolean isBlocking) throws LockTimeoutException, LockInterruptedException {
        // The "LOCK-" prefix is added here only, so blocking and timed calls with the same key
        // contend for one lock.
        RLock lock = redissonClient.getLock("LOCK-" + lockKey);
        // This stays false if acquiring throws, so the finally block never unlocks a lock it did
        // not take.
        boolean isLock = false;

        try {
            if (isBlocking) {
                // 阻塞直到获取到锁
                lock.lock(leaseTime, TimeUnit.SECONDS);
                isLock = true;
            } else {
                // 尝试在指定等待时间内获取锁
                isLock = lock.tryLock(waitTime, leaseTime, TimeUnit.SECONDS);
            }

            // tryLock returns false once waitTime seconds pass without the lock.
            if (!isLock) {
                LOGGER.warn("获取锁：{}超时，未能获取到锁", lock.getName());
                throw new LockTimeoutException("获取锁超时，未能获取到锁：" + lockKey);
            }

            // 执行业务逻辑
            return operation.get();
        } catch (InterruptedException e) {
            LOGGER.error("锁操作被中断：{}，原因：{}", lock.getName(), e.getMessage());
            // The interrupt flag is set again so callers further up still see the interruption.
            Thread.currentThread().interrupt(); // 恢复中断状态
            throw new LockInterruptedException("线程被中断", e);
        } finally {
            // 确保在持有锁的时候释放锁
            if (isLock && lock.isHeldByCurrentThread()) {
                // The lease can run out while the operation is still running, and Redisson throws
                // IllegalMonitorStateException when unlocking a lock the thread no longer holds,
                // so ownership is checked first.
                lock.unlock();
            }
        }
    }

}
