package io.github.bratevio.bootui.spi;

/**
 * Cache region counters surfaced in {@link HibernateStatisticsSnapshot}.
 */
public record HibernateCacheRegionSnapshot(String regionName, long hitCount, long missCount, long putCount) {
}
