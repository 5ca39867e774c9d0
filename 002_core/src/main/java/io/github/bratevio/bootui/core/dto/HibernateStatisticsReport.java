package io.github.bratevio.bootui.core.dto;

/**
 * Hibernate statistics, or the reason they are unavailable and whether they can be enabled.
 */
public record HibernateStatisticsReport(
        boolean available,
        boolean enableAvailable,
        String unavailableReason,
        HibernateStatisticsDto statistics) {}
