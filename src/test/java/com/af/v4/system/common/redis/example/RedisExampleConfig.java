package com.af.v4.system.common.redis.example;

import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * 调用方配置示例
 *
 * Scans the library and hands in the RedissonClient it needs. The address comes from the system
 * property redis.address.
 */
@Configuration
@ComponentScan("com.af.v4.system.common.redis")
public class RedisExampleConfig {

    @Bean(destroyMethod = "shutdown")
    public RedissonClient redissonClient(@Value("${redis.address:redis://127.0.0.1:6379}") String address) {
        Config config = new Config();
        config.useSingleServer().setAddress(address);
        return Redisson.create(config);
    }
}
