package io.github.bratevio.bootui.core.dto;

import java.util.List;

/**
 * Hibernate statistics: the counters of each second-level cache region.
 */
public record HibernateStatisticsDto(List<HibernateCacheRegionStatisticsDto> cacheRegions) {}
