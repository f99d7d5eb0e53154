package com.af.v4.system.common.redis.queue.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 消息过滤侦听拓展方法
 *
 * 通过该注解实现消息过滤侦听的拓展方法
 */
@Target(ElementType.METHOD) // 注解只能放在方法上
@Retention(RetentionPolicy.RUNTIME) // 运行时保留
public @interface FilterCondition {
}
