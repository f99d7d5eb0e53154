/*
 * Runtime retry limit that the manager reads only from a processor's class, replacing the
 * registration's default maximum.
 */
package com.af.v4.system.common.redis.queue.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 自定义重试次数（支持类级 & 方法级）
 *
 * 类级（FastCacheQueueProcess）
 */
@Target({ElementType.TYPE, ElementType.METHOD}) // 注解可以放在类或者方法上
@Retention(RetentionPolicy.RUNTIME) // 运行时保留
public @interface MaxRetry {
    // Used only when a queued entity has no positive maximum of its own; zero or less then allows
    // no retries.
    int value() default 3;
}
