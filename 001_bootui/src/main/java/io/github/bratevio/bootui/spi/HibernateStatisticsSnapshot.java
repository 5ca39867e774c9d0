package io.github.bratevio.bootui.spi;

import java.util.List;

/**
 * Hibernate statistics read from the provider: the counters of each second-level cache region.
 */
public record HibernateStatisticsSnapshot(List<HibernateCacheRegionSnapshot> cacheRegions) {
}
