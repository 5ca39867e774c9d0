/*
 * Holds one advisor's latest published report and the violations of the scan that produced it. A
 * scan takes a collector from collector(), records into it and hands it to publish. Publish
 * snapshots the collector, compares it with the previous scan, gives it a new random id and
 * attaches the details to the report through the given function. ruleViolations then pages the
 * latest scan's rows by that id. Every method is synchronized on the instance, so a read never
 * sees a half-replaced scan.
 */
package io.github.bratevio.bootui.engine.advisor;

import io.github.bratevio.bootui.core.dto.AdvisorChangesDto;
import io.github.bratevio.bootui.core.dto.AdvisorRuleViolationsDto;
import io.github.bratevio.bootui.core.dto.AdvisorViolationDetailsDto;
import io.github.bratevio.bootui.engine.support.PagedList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

/**
 * The published report of an advisor and the violations of the scan behind it. Each publish gives the
 * scan an id, compares it with the previous scan and attaches both to the report.
 *
 * @param <R> the advisor's report type
 */
public final class AdvisorScanState<R> {

    /** Retained violation rows per scan when no limit is set. */
    static final int DEFAULT_RETENTION_LIMIT = 1_000;

    /**
     * Receives the scan's report and its details and returns the report to publish; publish stores
     * whatever it returns.
     */
    private final BiFunction<R, AdvisorViolationDetailsDto, R> withViolationDetails;

    /**
     * Queried on each ruleViolations call, so a rule id is checked against the catalog as it is at
     * that moment.
     */
    private final Supplier<? extends Collection<String>> ruleIds;

    private IntSupplier retentionLimit = () -> DEFAULT_RETENTION_LIMIT;

    /**
     * Null until the first publish; until then currentReport returns the fallback's value.
     */
    private R report;

    /**
     * Only the latest scan is kept, so ruleViolations refuses an id from any earlier publish.
     */
    private Scan latest;

    /**
     * @param withViolationDetails attaches the details to a report
     * @param ruleIds the rule catalog of the advisor
     */
    public AdvisorScanState(BiFunction<R, AdvisorViolationDetailsDto, R> withViolationDetails,
            Supplier<? extends Collection<String>> ruleIds) {
        this.withViolationDetails = withViolationDetails;
        this.ruleIds = ruleIds;
    }

    /** The last published report, or the fallback's before the first publish. */
    public synchronized R currentReport(Supplier<R> fallback) {
        return report != null ? report : fallback.get();
    }

    /** A fresh collector for the next scan, bounded by the retention limit read now. */
    public synchronized AdvisorViolationCollector collector() {
        // A collector keeps the limit it was built with, so a later setRetentionLimit affects only
        // scans started after it.
        return new AdvisorViolationCollector(retentionLimit.getAsInt());
    }

    /**
     * Publishes a scan's report with its details attached. The first scan has no changes; a scan that
     * concluded no rule is not compared.
     */
    public synchronized R publish(R scanReport, AdvisorViolationCollector collector) {
        AdvisorViolationCollector.Snapshot snapshot = collector.snapshot();
        AdvisorChangesDto changes = null;
        Map<String, List<String>> markers = Map.of();
        // A scan that concluded no rule has nothing to set against the previous one, so its
        // changes only describe the coverage and no row gets a marker.
        if (latest != null && snapshot.coverage().concluded().isEmpty()) {
            changes = AdvisorScanDiff.notCompared(latest.id(), snapshot.coverage());
        } else if (latest != null) {
            AdvisorScanDiff.Result result = AdvisorScanDiff.compare(latest.id(), latest.snapshot(), snapshot);
            changes = result.changes();
            markers = result.markers();
        }
        // The id changes on every publish, even when the report is identical, and this is what
        // makes earlier ids stale.
        latest = new Scan(UUID.randomUUID().toString(), snapshot, markers);
        report = withViolationDetails.apply(scanReport, new AdvisorViolationDetailsDto(latest.id(), changes));
        return report;
    }

    /**
     * A page of one rule's retained violations in the latest scan, each marked NEW, UNCHANGED or null
     * as the comparison with the previous scan found it.
     *
     * @throws IllegalArgumentException for a rule outside the catalog, a scan id other than the
     *     latest scan's, or a page outside offset 0+ and limit 1 to 1000
     */
    public synchronized AdvisorRuleViolationsDto ruleViolations(String ruleId, String scanId, Integer offset,
            Integer limit) {
        if (ruleId == null || !ruleIds.get().contains(ruleId)) {
            throw new IllegalArgumentException("Unknown rule: " + ruleId);
        }
        if (latest == null || !latest.id().equals(scanId)) {
            throw new IllegalArgumentException("Scan " + scanId + " is not the latest scan; run the scan again.");
        }
        // A null offset or limit passes this check; they later mean 0 and 200.
        if ((offset != null && offset < 0) || (limit != null && (limit < 1 || limit > 1000))) {
            throw new IllegalArgumentException("Offset must be nonnegative and limit between 1 and 1000.");
        }
        // A catalog rule that this scan never recorded yields an empty page with a count of 0
        // rather than an error.
        AdvisorViolationCollector.Rule rule = latest.snapshot().rules().get(ruleId);
        List<AdvisorViolation> violations = rule == null ? List.of() : rule.violations();
        // Markers line up with violations by position; a row past the end of its rule's marker
        // list, and every row of the first scan, gets a null marker.
        List<String> marks = latest.markers().getOrDefault(ruleId, List.of());
        List<AdvisorRuleViolationsDto.Row> rows = new ArrayList<>();
        for (int i = 0; i < violations.size(); i++) {
            rows.add(new AdvisorRuleViolationsDto.Row(violations.get(i).text(), violations.get(i).identity(),
                    i < marks.size() ? marks.get(i) : null));
        }
        PagedList<AdvisorRuleViolationsDto.Row> page = PagedList.from(rows, offset, limit == null ? 200 : limit);
        // The counted total can exceed the retained rows: a rule that counted 40 violations with 5
        // rows kept reports 40 and 5.
        return new AdvisorRuleViolationsDto(ruleId, scanId, rule == null ? 0 : rule.violationCount(),
                violations.size(), page.items(), page.page());
    }

    /** Sets the number of violation rows a scan retains; it is read when a scan starts. */
    public synchronized void setRetentionLimit(IntSupplier limit) {
        retentionLimit = limit;
    }

    private record Scan(String id, AdvisorViolationCollector.Snapshot snapshot, Map<String, List<String>> markers) {}
}
