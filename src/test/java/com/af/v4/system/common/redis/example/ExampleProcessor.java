package com.af.v4.system.common.redis.example;

import com.af.v4.system.common.redis.queue.annotation.FastCacheQueue;
import com.af.v4.system.common.redis.queue.core.FastCacheQueueProcess;

import java.util.concurrent.Semaphore;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 示例处理器：向消息中的 name 问好
 */
@Component
@FastCacheQueue(ExampleProcessor.QUEUE)
public class ExampleProcessor implements FastCacheQueueProcess {

    public static final String QUEUE = "example-queue";
    private static final Logger LOGGER = LoggerFactory.getLogger(ExampleProcessor.class);
    /**
     * One permit per message that reached onSuccess or onFailure.
     */
    final Semaphore handled = new Semaphore(0);

    @Override
    public Object onProcess(JSONObject data) {
        // A message without name throws, so it is retried and then reaches onFailure.
        return "Hello, " + data.getString("name") + "!";
    }

    @Override
    public void onSuccess(JSONObject data, Object result) {
        LOGGER.info("处理成功：{} -> {}", data, result);
        handled.release();
    }

    @Override
    public void onFailure(JSONObject data, Exception ex) {
        LOGGER.warn("处理失败：{}，原因：{}", data, ex.getMessage());
        handled.release();
    }
}
