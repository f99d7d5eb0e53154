/*
 * Fluent holder for one queue's callbacks and retry settings. Each setter stores its argument and
 * returns this, so calls can chain. registerWith then passes this same instance to the manager
 * once per thread, so every consumer thread of the queue reads these fields.
 */
package com.af.v4.system.common.redis.queue.core;

import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;

import org.json.JSONObject;

/**
 * 封装消息队列消费方的注册逻辑
 *
 * 可配置消费方的处理逻辑
 */
public class ConsumerRegistration {

    /**
     * 队列名
     */
    final String queueName;
    /**
     * 处理逻辑方法
     */
    Function<JSONObject, Object> onProcess;
    /**
     * 成功接收后方法
     */
    BiConsumer<JSONObject, Object> onSuccess;
    /**
     * 失败时处理逻辑方法
     */
    BiConsumer<JSONObject, Exception> onFailure;
    /**
     * 在重试前的处理逻辑方法
     */
    BiConsumer<JSONObject, JSONObject> beforeRetry;
    /**
     * 在消息消费失败后是否重新插入队列
     */
    boolean requeueOnFailure = false;
    /**
     * 消息过滤侦听
     */
    Predicate<JSONObject> filter;
    /**
     * 重试条件
     */
    BiPredicate<JSONObject, Exception> condition;
    /**
     * 最大重试次数
     */
    int defaultMaxRetries = 3;
    /**
     * 是否打印执行log
     */
    boolean verbose = true;

    /**
     * 构造方法
     * @param queueName 消息队列名
     */
    public ConsumerRegistration(String queueName) {
        this.queueName = queueName;
    }

    public ConsumerRegistration filter(Predicate<JSONObject> predicate) {
        this.filter = predicate;
        return this;
    }

    public ConsumerRegistration condition(BiPredicate<JSONObject, Exception> predicate) {
        this.condition = predicate;
        return this;
    }

    public ConsumerRegistration onProcess(Function<JSONObject, Object> handler) {
        this.onProcess = handler;
        return this;
    }

    public ConsumerRegistration onSuccess(BiConsumer<JSONObject, Object> handler) {
        this.onSuccess = handler;
        return this;
    }

    public ConsumerRegistration onFailure(BiConsumer<JSONObject, Exception> handler) {
        this.onFailure = handler;
        return this;
    }

    public ConsumerRegistration beforeRetry(BiConsumer<JSONObject, JSONObject> handler) {
        this.beforeRetry = handler;
        return this;
    }

    /**
     * When enabled, a message that has used up its retries is pushed back as the entity it arrived
     * in, with its stored retry count.
     */
    public ConsumerRegistration requeueOnFailure(boolean enable) {
        this.requeueOnFailure = enable;
        return this;
    }

    /**
     * Applies only when the queued entity's own maximum retry count is zero or less.
     */
    public ConsumerRegistration maxRetries(int max) {
        this.defaultMaxRetries = max;
        return this;
    }

    public ConsumerRegistration verbose(boolean enable) {
        this.verbose = enable;
        return this;
    }

    /**
     * 队列消费方注册
     */
    public void registerWith(FastCacheQueueManager manager, int threads) {
        // Thread numbers start at 1, so threads 3 registers keys queueName$1 to queueName$3; zero
        // or a negative count registers nothing.
        for (int i = 1; i <= threads; i++) {
            manager.register(queueName, i, this);
        }
    }
}
