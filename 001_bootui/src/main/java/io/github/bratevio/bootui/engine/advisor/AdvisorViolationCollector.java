/*
 * Accumulates one scan's violations per rule, keyed in first-recorded order, under a single row
 * budget shared by all rules. record adds counts and rows, and snapshot freezes them into
 * immutable lists for AdvisorScanState.publish. Every rule that records counts as concluded.
 */
package io.github.bratevio.bootui.engine.advisor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Collects the violations the rules of one scan record. Rows are retained up to a scan-wide limit;
 * past it, violations are still counted but their rows are dropped.
 */
public final class AdvisorViolationCollector {

    private final int retentionLimit;

    private final Map<String, List<AdvisorViolation>> violations = new LinkedHashMap<>();

    private final Map<String, Integer> counts = new LinkedHashMap<>();

    /**
     * Rows kept so far across all rules; the budget is scan-wide, so the rules that record first
     * can use all of it.
     */
    private int retained;

    /**
     * Items offered across all rules, retained or not; it counts list items, not the
     * violationCount arguments.
     */
    private int total;

    AdvisorViolationCollector(int retentionLimit) {
        // A negative limit is raised to 0, which retains no rows but still counts them.
        this.retentionLimit = Math.max(0, retentionLimit);
    }

    /**
     * Records that a rule found {@code violationCount} violations, with one row per item rendered by
     * {@code text}. The rows carry no identity. A rule that records is concluded by this scan.
     */
    public synchronized <T> void record(String ruleId, int violationCount, List<T> items,
            Function<? super T, String> text) {
        // Repeated records for one rule add up, so 3 and then 4 give a count of 7, and their rows
        // are appended in call order.
        counts.merge(ruleId, violationCount, Integer::sum);
        List<AdvisorViolation> rows = violations.computeIfAbsent(ruleId, ignored -> new ArrayList<>());
        for (T item : items) {
            total++;
            if (retained < retentionLimit) {
                // text is applied only to retained items. Example: with a limit of 2, rule A
                // offers 3 items and keeps 2; rule B then offers 1, keeps none and still appears
                // with its count; retained is 2 and total is 4.
                rows.add(AdvisorViolation.of(text.apply(item), null));
                retained++;
            }
        }
    }

    synchronized Snapshot snapshot() {
        Map<String, Rule> rules = new LinkedHashMap<>();
        // counts always holds every rule that violations holds, because record merges the count
        // before it adds the row list.
        violations.forEach((ruleId, rows) -> rules.put(ruleId, new Rule(List.copyOf(rows), counts.get(ruleId))));
        return new Snapshot(rules, new Coverage(Set.copyOf(rules.keySet()), List.of()), retained, total);
    }

    /** One rule's retained violations in record order, and the number of violations it counted. */
    record Rule(List<AdvisorViolation> violations, int violationCount) {}

    /**
     * What one scan recorded: its rules in record order, their coverage, and how many of all offered
     * rows it retained.
     */
    record Snapshot(Map<String, Rule> rules, Coverage coverage, int retained, int total) {}

    /** The rules a scan fully evaluated, and notes on what it could not evaluate. */
    record Coverage(Set<String> concluded, List<String> notes) {

        /** Whether the scan evaluated the rule; a recorded rule is evaluated in every scope. */
        boolean concludes(String ruleId, String scope) {
            return concluded.contains(ruleId);
        }
    }
}
