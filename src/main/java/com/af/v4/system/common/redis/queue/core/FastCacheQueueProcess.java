package com.af.v4.system.common.redis.queue.core;

import org.json.JSONObject;

/**
 * A bean implementing this is used only if its class carries FastCacheQueue; the manager binds
 * onProcess, onSuccess and onFailure directly.
 */
public interface FastCacheQueueProcess {

    /**
     * 消费信息处理
     *
     * @param data JSONObject 处理数据
     * @return Object
     */
    Object onProcess(JSONObject data);

    /**
     * 成功后拓展处理
     *
     * @param data   JSONObject 成功处理的数据
     * @param result Object     处理后的成功数据
     */
    default void onSuccess(JSONObject data,
                           Object result) {

    }

    /**
     * 失败后拓展处理
     *
     * @param data JSONObject 处理数据
     * @param ex   Exception 失败异常
     */
    default void onFailure(JSONObject data,
                    Exception ex) {

    }

    /**
     * 重试前拓展处理
     *
     * @param data          JSONObject 处理数据
     * @param retryMetadata JSONObject 重试相关元数据
     */
    default void beforeRetry(JSONObject data, JSONObject retryMetadata) {

    }
}
