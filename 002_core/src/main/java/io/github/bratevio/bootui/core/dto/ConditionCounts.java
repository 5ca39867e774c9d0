/*
 * Six condition tallies: positive and negative totals with their matched counts, plus
 * unconditional and exclusion totals.
 */
package io.github.bratevio.bootui.core.dto;

public record ConditionCounts(
        int positiveTotal,
        int positiveMatched,
        int negativeTotal,
        int negativeMatched,
        int unconditionalTotal,
        int exclusionsTotal) {}
