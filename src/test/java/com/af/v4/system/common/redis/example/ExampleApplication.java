/*
 * A command-line demo that runs the example queue end to end. It builds the context from
 * RedisExampleConfig and registers one consumer for ExampleProcessor's queue from a JSON config.
 * It then pushes one message per argument and blocks on the processor's semaphore until each
 * message has reached onSuccess or onFailure. Try-with-resources closes the context, and with it
 * the Redisson client, whether or not the wait succeeded.
 */
package com.af.v4.system.common.redis.example;

import com.af.v4.system.common.redis.RedisService;
import com.af.v4.system.common.redis.queue.core.FastCacheQueueManager;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * 示例启动类
 *
 * Registers the example queue from config, pushes each argument as a JSON message such as
 * {"data": {"name": "Alice"}}, waits until all are handled and closes the context.
 */
public class ExampleApplication {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExampleApplication.class);

    public static void main(String[] args) throws InterruptedException {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(RedisExampleConfig.class)) {
            FastCacheQueueManager manager = context.getBean(FastCacheQueueManager.class);
            JSONObject config = new JSONObject().put("queue", new JSONArray()
                    .put(new JSONObject().put("name", ExampleProcessor.QUEUE).put("consumers", 1)));
            manager.registerFromConfig(config, manager);
            RedisService redisService = context.getBean(RedisService.class);
            for (String arg : args) {
                // A malformed argument makes the JSONObject constructor throw, which ends main
                // before the wait.
                redisService.pushToQueue(ExampleProcessor.QUEUE, new JSONObject(arg));
            }
            // Needs one permit per message. With no arguments it asks for 0 permits and returns at
            // once; on a timeout it only logs a warning, and the context is then closed.
            if (!context.getBean(ExampleProcessor.class).handled.tryAcquire(args.length, 30, TimeUnit.SECONDS)) {
                LOGGER.warn("等待处理超时");
            }
        }
    }
}
