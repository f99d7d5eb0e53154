package com.af.v4.system.common.redis.exception;

/**
 * 分布式锁获取超时异常
 *
 * 在等待时间内未能获取到锁时抛出
 */
public class LockTimeoutException extends Exception {

    /**
     * 构造方法
     *
     * @param message 异常信息
     */
    public LockTimeoutException(String message) {
        super(message);
    }
}
