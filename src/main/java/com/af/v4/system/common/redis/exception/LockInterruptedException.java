package com.af.v4.system.common.redis.exception;

/**
 * 分布式锁中断异常
 *
 * 等待锁的线程被中断时抛出
 */
public class LockInterruptedException extends Exception {

    /**
     * 构造方法
     *
     * @param message 异常信息
     * @param cause   中断原因
     */
    public LockInterruptedException(String message, Throwable cause) {
        super(message, cause);
    }
}
