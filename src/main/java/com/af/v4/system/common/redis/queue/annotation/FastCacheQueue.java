/*
 * Runtime annotation on a processor class listing the queue names whose messages that bean's
 * callbacks consume.
 */
package com.af.v4.system.common.redis.queue.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记处理器绑定的队列名（注解到类上）
 *
 * 该注解标记的类必须实现 FastCacheQueueProcess 接口
 * 该注解可以在类上使用，目的是将队列名与处理类绑定
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface FastCacheQueue {
    /**
     * A listed name gets consumer threads only if the queue config also names it.
     */
    String[] value(); // 可支持多个队列名
}
