/*
 * Insight tallies: a total, per-category counts keyed by string, errors, and a nullable last
 * activity time in epoch milliseconds.
 */
package io.github.bratevio.bootui.core.dto;

import java.util.Map;

public record CopilotInsightCounts(int total, Map<String, Integer> byCategory, int errors, Long lastActivityEpochMillis) {}
