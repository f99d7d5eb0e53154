/*
 * An immutable queue message that carries a JSON payload together with its current and maximum
 * retry counts, assembled through the nested Builder, whose chained setters collect the three
 * values and whose build() hands the builder to the private constructor.
 */
package com.af.v4.system.common.redis.queue.entity;

import org.json.JSONObject;

/**
 * 队列消息实体
 *
 * Travels through Redis with the client's default codec, so it keeps only plain fields.
 */
public class FastCacheQueueEntity {

    /**
     * 消息数据
     */
    private final JSONObject data;
    /**
     * 当前重试次数
     */
    private final int currRetryTimes;
    /**
     * 最大重试次数
     */
    private final int maxRetryTimes;

    /**
     * Reads each builder value once, so changing the builder later does not reach an entity
     * already built; the JSONObject is assigned by reference, so the entity and the builder share
     * that one object.
     */
    private FastCacheQueueEntity(Builder builder) {
        this.data = builder.data;
        this.currRetryTimes = builder.currRetryTimes;
        this.maxRetryTimes = builder.maxRetryTimes;
    }

    public JSONObject getData() {
        return data;
    }

    public int getCurrRetryTimes() {
        return currRetryTimes;
    }

    public int getMaxRetryTimes() {
        return maxRetryTimes;
    }

    /**
     * 实体构建器
     */
    public static class Builder {

        private JSONObject data;
        /**
         * If left unset, both counts stay 0 and data stays null, because build() applies no
         * defaults of its own.
         */
        private int currRetryTimes;
        private int maxRetryTimes;

        public Builder data(JSONObject data) {
            this.data = data;
            return this;
        }

        public Builder currRetryTimes(int currRetryTimes) {
            this.currRetryTimes = currRetryTimes;
            return this;
        }

        public Builder maxRetryTimes(int maxRetryTimes) {
            this.maxRetryTimes = maxRetryTimes;
            return this;
        }

        public FastCacheQueueEntity build() {
            return new FastCacheQueueEntity(this);
        }
    }
}
