package io.github.bratevio.bootui.spi;

/**
 * One connection pool as an adapter reports it: the bean that owns it, the pool implementation and its
 * configured sizes and timeouts (a null timeout is not reported).
 */
public record ConnectionPoolInfo(String beanName, String implementation, int maximumPoolSize, int minimumIdle,
		Long idleTimeoutMs, Long maxLifetimeMs, Long keepaliveTimeMs, Long connectionTimeoutMs) {
}
