package io.github.bratevio.bootui.core.dto;

/**
 * One connection pool: its bean, implementation and configured sizes and timeouts.
 */
public record HikariPoolDto(
        String beanName,
        String implementation,
        int maximumPoolSize,
        int minimumIdle,
        Long idleTimeoutMs,
        Long maxLifetimeMs,
        Long keepaliveTimeMs,
        Long connectionTimeoutMs) {}
