/*
 * Bundles the row caps, query-text length and time budgets that bound Postgres insight reads into
 * one immutable record. Row caps come from a PostgresRowLimits, while withRowLimits fixes the text
 * length and the three durations.
 */
package io.github.bratevio.bootui.engine.postgres;

import java.time.Duration;

/**
 * Central effective bounds for Postgres Insights.
 */
record PostgresInsightLimits(
        int maxSessions,
        int maxStatements,
        int maxIndexes,
        int maxTables,
        int maxVacuumTables,
        int maxReplicas,
        int maxSettings,
        int maxQueryTextLength,
        Duration readBudget,
        Duration statementTimeout,
        Duration lockTimeout) {

    static final PostgresInsightLimits DEFAULTS = withRowLimits(PostgresRowLimits.defaults());

    static PostgresInsightLimits withRowLimits(PostgresRowLimits rowLimits) {
        return new PostgresInsightLimits(
                rowLimits.maxSessions(),
                rowLimits.maxStatements(),
                rowLimits.maxIndexes(),
                rowLimits.maxTables(),
                rowLimits.maxVacuumTables(),
                rowLimits.maxReplicas(),
                rowLimits.maxSettings(),
                400,
                Duration.ofSeconds(15),
                Duration.ofSeconds(5),
                Duration.ofSeconds(2));
    }

    int statementTimeoutSeconds() {
        // Clamps the truncated seconds to between 1 and Integer.MAX_VALUE. The default 5 seconds
        // gives 5, while 500 ms truncates to 0 and so yields 1.
        return Math.max(1, (int) Math.min(Integer.MAX_VALUE, statementTimeout().toSeconds()));
    }
}
