/*
 * Runs consumer threads that pull FastCacheQueueEntity messages from Redis blocking queues and
 * pass them to registered callbacks, with retries on failure. registerFromConfig binds each
 * configured queue name to the processor bean whose FastCacheQueue annotation lists it, builds a
 * ConsumerRegistration and lets it call register once per thread. register starts a named thread
 * whose loop pops, filters, processes and requeues messages. The consumer loops and the shutdown
 * methods share consumerThreads and runningFlags, both keyed by queueName$threadNumber; shutdown
 * clears the flag, waits briefly, then interrupts.
 */
package com.af.v4.system.common.redis.queue.core;

import com.af.v4.system.common.redis.RedisService;
import com.af.v4.system.common.redis.queue.annotation.BeforeRetry;
import com.af.v4.system.common.redis.queue.annotation.FastCacheQueue;
import com.af.v4.system.common.redis.queue.annotation.FilterCondition;
import com.af.v4.system.common.redis.queue.annotation.MaxRetry;
import com.af.v4.system.common.redis.queue.entity.FastCacheQueueEntity;

import jakarta.annotation.PreDestroy;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class FastCacheQueueManager {

    private static final Logger log = LoggerFactory.getLogger(FastCacheQueueManager.class);
    private final RedisService redisService;
    private final ApplicationContext context;
    /**
     * Started threads by key; shutdownQueue removes its entries, while shutdownAll leaves them in
     * place.
     */
    private final Map<String, Thread> consumerThreads = new ConcurrentHashMap<>();
    /**
     * A loop keeps running only while its key maps to true; register sets the flag before the
     * thread starts.
     */
    private final Map<String, Boolean> runningFlags = new ConcurrentHashMap<>();

    public FastCacheQueueManager(RedisService redisService,
                                 ApplicationContext context) {
        this.redisService = redisService;
        this.context = context;
    }

    /**
     * 从配置文件里完成多个队列的批量注册
     *
     * @param config 队列配置文件
     */
    public void registerFromConfig(JSONObject config,
                                   FastCacheQueueManager manager) {
        // The registrations go to the manager argument, not necessarily this instance; a config
        // without a non-empty queue array registers nothing.
        JSONArray queueArr = config.optJSONArray("queue");
        if (queueArr == null || queueArr.isEmpty()) {
            return;
        }
        // 扫描所有实现了 FastCacheQueueProcess 的 bean
        Map<String, FastCacheQueueProcess> processMap = new HashMap<>();
        for (FastCacheQueueProcess bean : context.getBeansOfType(FastCacheQueueProcess.class).values()) {
            FastCacheQueue anno = bean.getClass().getAnnotation(FastCacheQueue.class);
            if (anno == null) {
                continue;
            }
            // Beans without the annotation are skipped, and a name listed by two beans stays bound
            // to whichever bean is iterated last.
            for (String queue : anno.value()) {
                processMap.put(queue, bean);
            }
        }
        for (int i = 0; i < queueArr.length(); i++) {
            JSONObject item = queueArr.getJSONObject(i);
            String queueName = item.optString("name");
            // A queue entry with no consumers field gets one thread.
            int consumers = item.optInt("consumers", 1);
            FastCacheQueueProcess processor = processMap.get(queueName);
            if (processor == null) {
                log.warn(">>> 未找到处理器: {}，跳过队列注册", queueName);
                continue;
            }
            // Process, success and failure always bind to the interface methods. The interface's
            // beforeRetry is not bound; only a method annotated with BeforeRetry is.
            ConsumerRegistration reg = new ConsumerRegistration(queueName)
                    .onProcess(processor::onProcess)
                    .onSuccess(processor::onSuccess)
                    .onFailure(processor::onFailure);
            // 支持使用反射绑定注解方法
            for (Method method : processor.getClass().getDeclaredMethods()) {
                if (method.isAnnotationPresent(FilterCondition.class)) {
                    method.setAccessible(true);
                    reg.filter(data -> {
                        try {
                            // The annotated method must take the message JSONObject and return a
                            // non-null Boolean. Reflection errors are rethrown unchecked, and the
                            // loop's outer catch logs them.
                            return (Boolean) method.invoke(processor, data);
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    });
                }
                if (method.isAnnotationPresent(BeforeRetry.class)) {
                    method.setAccessible(true);
                    // The annotated method receives the message and the retry context, which holds
                    // retryCount, maxRetry and the exception message.
                    reg.beforeRetry((data, retryContext) -> {
                        try {
                            method.invoke(processor, data, retryContext);
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    });
                }
            }
            // 类级注解 MaxRetry
            MaxRetry clsRetryAnn = processor.getClass().getAnnotation(MaxRetry.class);
            if (clsRetryAnn != null) {
                reg.maxRetries(clsRetryAnn.value());
            }
            reg.registerWith(manager, consumers);
        }
    }

    /**
     * 队列消费方注册
     *
     * @param queueName    String              当前注册的队列名
     * @param threadNumber int                 消费方线程
     * @param reg          ConsumerRegistration 消费方注册信息
     */
    protected void register(String queueName,
                            int threadNumber,
                            ConsumerRegistration reg) {
        // Registering the same queue and number again replaces both map entries, so the earlier
        // thread drops out of consumerThreads while both loops read one flag.
        String threadKey = queueName + "$" + threadNumber;
        runningFlags.put(threadKey, true);
        Runnable task = () -> {
            log.info(">>> 启动消费线程 ▶️ {}", threadKey);
            // An interrupt also ends the loop, even if the same key has been registered again.
            while (Boolean.TRUE.equals(runningFlags.get(threadKey))
                    && !Thread.currentThread().isInterrupted()) {
                try {
                    // Blocks with no timeout until an element arrives or the shutdown methods
                    // interrupt the wait.
                    Object raw = redisService.blockingPopFromQueue(queueName);
                    if (reg.verbose) {
                        log.info(">>> 队列 {} 返回数据：{}", queueName, raw);
                    }
                    // After an interrupt the pop returns null, which lands in the else branch; the
                    // restored interrupt flag then ends the loop.
                    if (raw instanceof FastCacheQueueEntity entity) {
                        JSONObject data = entity.getData();
                        int retry = entity.getCurrRetryTimes();
                        // An entity's own positive maximum wins over the registration default;
                        // e.g. an entity with 0 under defaultMaxRetries 3 uses 3.
                        int maxRetry = entity.getMaxRetryTimes() > 0
                                ? entity.getMaxRetryTimes() : reg.defaultMaxRetries;
                        // A filtered message is dropped without being requeued, and no callback
                        // runs for it.
                        if (reg.filter != null && !reg.filter.test(data)) {
                            if (reg.verbose) {
                                log.info(">>> 消息被拦截 ▶️ {}", threadKey);
                            }
                            continue;
                        }
                        try {
                            if (reg.verbose) {
                                log.info("消费开始 ▶️ {}", threadKey);
                            }
                            Object result = null;
                            if (reg.onProcess != null) {
                                if (reg.verbose) {
                                    log.info(">>> 消费开始 ▶️ {}", threadKey);
                                }
                                result = reg.onProcess.apply(data);
                            }
                            if (reg.onSuccess != null) {
                                reg.onSuccess.accept(data, result);
                            }
                            if (reg.verbose) {
                                log.info(">>> 消费成功 ▶️ {}", threadKey);
                            }
                        } catch (Exception e) {
                            retry++;
                            // With maxRetry 3, a message starting at 0 runs three times. The first
                            // two failures raise retry to 1 and 2 and requeue it; the third raises
                            // it to 3 and goes to onFailure.
                            boolean allowRetry = maxRetry > 0
                                    && retry < maxRetry
                                    && (reg.condition == null || reg.condition.test(data, e));
                            if (allowRetry) {
                                // The retry entity carries the resolved maximum and the
                                // incremented count, and it goes to the tail of the same queue
                                // behind any waiting messages.
                                FastCacheQueueEntity retryEntity = new FastCacheQueueEntity.Builder()
                                        .data(data)
                                        .currRetryTimes(retry)
                                        .maxRetryTimes(maxRetry)
                                        .build();
                                // The hook runs before the requeue. If it throws, the outer catch
                                // logs the error and the retry entity is never pushed.
                                if (reg.beforeRetry != null) {
                                    JSONObject retryContext = new JSONObject()
                                            .put("retryCount", retry)
                                            .put("maxRetry", maxRetry)
                                            .put("exception", e.getMessage());
                                    reg.beforeRetry.accept(data, retryContext);
                                }
                                redisService.pushToQueue(queueName, retryEntity);
                                continue;
                            }
                            log.error("🛑 >>> 消费失败 ▶️ {}，异常：{}", threadKey, e.getMessage());
                            if (reg.onFailure != null) {
                                reg.onFailure.accept(data, e);
                            }
                            // The requeued entity keeps its stored count rather than the
                            // incremented one; e.g. under maxRetry 3 it returns holding 2, so its
                            // next failure goes straight back to onFailure.
                            if (reg.requeueOnFailure) {
                                redisService.pushToQueue(queueName, entity);
                            }
                        }
                    } else {
                        if (reg.verbose) {
                            log.warn(">>> 队列 {} 返回数据不是 FastCacheQueueEntity，跳过处理", queueName);
                        }
                    }
                } catch (Exception ex) {
                    // Exceptions raised in the filter, in onFailure, in beforeRetry or in the
                    // requeue land here; the message being handled is not requeued, and the loop
                    // moves on.
                    log.error(">>> 线程异常 ▶️ {}，原因：{}", threadKey, ex.getMessage());
                }
            }
            log.info(">>> 消费线程退出 ▶️ {}", threadKey);
        };
        // The thread takes its key as its name, and shutdownQueue selects threads by that key
        // prefix.
        Thread thread = new Thread(task, threadKey);
        thread.start();
        consumerThreads.put(threadKey, thread);
    }

    /**
     * 关闭指定队列消费线程
     *
     * @param queueName 队列名
     */
    public void shutdownQueue(String queueName) {
        log.info(">>> 停止队列 ▶️ {}", queueName);
        // Matching on the queue name plus $ stops only that queue's numbered threads, e.g.
        // orders$1 and orders$2 but not orders2$1. Removing entries while streaming the keySet is
        // allowed because ConcurrentHashMap iterators are weakly consistent.
        consumerThreads.keySet().stream()
                .filter(k -> k.startsWith(queueName + "$"))
                .forEach(k -> {
                    runningFlags.put(k, false);
                    Thread t = consumerThreads.remove(k);
                    if (t != null) {
                        try {
                            // Waits at most one second per thread, then interrupts a thread still
                            // blocked in take so that it ends.
                            t.join(1000);
                            t.interrupt();
                            log.info(">>> 已关闭线程 ▶️ {}", k);
                        } catch (InterruptedException ignored) {

                        }
                    }
                });
    }

    /**
     * 关闭所有消费线程（优雅关闭）
     */
    @PreDestroy
    public void shutdownAll() {
        log.info(">>> 正在关闭所有队列线程...");
        // All flags are cleared before any join, so every loop can stop while earlier threads are
        // still being waited on.
        runningFlags.keySet().forEach(k -> runningFlags.put(k, false));
        consumerThreads.values().forEach(t -> {
            try {
                // Up to one second per thread, so shutdown can take as many seconds as there are
                // threads; a thread still blocked in take is then interrupted.
                t.join(1000);
                t.interrupt();
            } catch (InterruptedException ignored) {

            }
        });
        log.info(">>> 所有线程已关闭");
    }
}
