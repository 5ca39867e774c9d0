/*
 * Groups HTTP requests by route, drops each route's first request and, for routes with enough warm
 * 2xx requests, derives a median and an outlier threshold from their durations. When the slowest
 * warm request clears that threshold, it is paired with a baseline request, and both are reduced
 * by OutlierMetrics.of to per-request totals over their child events. compare turns the two sets
 * of totals into table rows and short highlights, using distinguishingShapes to rank SQL shapes. A
 * route yields a finding only when at least one highlight exists.
 */
package io.github.bratevio.bootui.engine.insights;

import io.github.bratevio.bootui.engine.journal.CachePayload;
import io.github.bratevio.bootui.engine.journal.ConnectionPayload;
import io.github.bratevio.bootui.engine.journal.JournalSource;
import io.github.bratevio.bootui.engine.journal.JournalTextExposure;
import io.github.bratevio.bootui.engine.journal.OrmPayload;
import io.github.bratevio.bootui.engine.journal.RestClientPayload;
import io.github.bratevio.bootui.engine.journal.SqlPayload;
import io.github.bratevio.bootui.engine.sqltrace.SqlShapes;
import io.github.bratevio.bootui.engine.support.Percentiles;
import io.github.bratevio.bootui.engine.web.CorrelationTier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/// Detects routes whose slowest warm request is far slower than the route's warm median, and
/// compares it with the warm 2xx request closest to that median. The first retained request of a
/// route is skipped as the likely cold one; the median is taken over the remaining 2xx requests.
///
/// A route fires only when its slowest warm request runs at least 4× the warm median and 100 ms
/// over it, and when the diff against the baseline shows a child difference: SQL executions and
/// distinguishing SQL shapes, connection wait, cache misses and hits, REST client calls, or
/// Hibernate flushes and peak entities. Requires at least 2 warm 2xx requests for a preliminary
/// baseline and at least 5 for full confidence.
public final class RouteLatencyOutliers implements Observation {

    public static final String KIND = "route-latency-outliers";

    /**
     * Warm 2xx requests needed for a full-confidence finding; from MIN_PRELIMINARY_WARM_REQUESTS
     * up to one below this, the finding is reported with the preliminary message.
     */
    static final int MIN_WARM_REQUESTS = 5;
    /**
     * Below this many warm 2xx requests a route is skipped outright, however slow its slowest
     * request is.
     */
    static final int MIN_PRELIMINARY_WARM_REQUESTS = 2;
    /// Outlier threshold: at least this many times the warm median, with the absolute floor below.
    static final int MIN_OUTLIER_MULTIPLIER = 4;
    /**
     * 100 ms expressed in nanoseconds, the unit of every duration compared here.
     */
    static final long MIN_OUTLIER_DELTA_NANOS = 100_000_000L;
    /**
     * Caps both the distinguishing-SQL table rows and the list returned by distinguishingShapes.
     */
    static final int MAX_DISTINGUISHING_SQL_SHAPES = 5;

    @Override
    public String kind() {
        return KIND;
    }

    @Override
    public String title() {
        return "Slow route outliers vs. baseline";
    }

    @Override
    public CorrelationTier minimumTier() {
        return CorrelationTier.REQUEST_ID;
    }

    @Override
    public Set<JournalSource> reads() {
        return Set.of(JournalSource.HTTP);
    }

    /**
     * Each optional source is checked with snapshot.available before compare uses its section, so
     * a missing source drops only that section's rows and highlights.
     */
    @Override
    public Set<JournalSource> optionalReads() {
        return Set.of(
                JournalSource.SQL,
                JournalSource.CONNECTION,
                JournalSource.CACHE,
                JournalSource.REST_CLIENT,
                JournalSource.ORM);
    }

    @Override
    public Set<ProjectedRequest.Kind> unitKinds() {
        return Set.of(ProjectedRequest.Kind.HTTP);
    }

    @Override
    public Evaluation evaluate(InsightsSnapshot snapshot) {
        var findings = new ArrayList<Finding>();
        // Sums warm requests of every status over every route with at least two requests,
        // including routes that are later skipped or do not fire.
        var totalRequests = 0L;
        for (Map.Entry<String, List<ProjectedRequest>> entry :
                snapshot.httpByRoute().entrySet()) {
            var requests = entry.getValue();
            // With one request or none, nothing remains once the first, cold request is dropped.
            if (requests.size() <= 1) {
                continue;
            }
            // The request at index 0 is the route's first retained request; everything after it is
            // treated as warm.
            var warm = requests.subList(1, requests.size());
            totalRequests += warm.size();
            // Sized for all warm requests, but only the first successfulWarmRequests slots are
            // filled; the zero-filled tail is kept out by the ranged sort and the median index.
            var durations = new long[warm.size()];
            var successfulWarmRequests = 0;
            ProjectedRequest outlier = null;
            for (var request : warm) {
                if (request.status() >= 200 && request.status() < 300) {
                    // Only 2xx durations feed the median, so failed requests cannot pull the
                    // baseline up or down.
                    durations[successfulWarmRequests++] = request.durationNanos();
                }
                // The outlier is chosen from warm requests of any status; with >= the later of two
                // equally slow requests wins.
                if (outlier == null || request.durationNanos() >= outlier.durationNanos()) {
                    outlier = request;
                }
            }
            if (successfulWarmRequests < MIN_PRELIMINARY_WARM_REQUESTS
                    || outlier == null) {
                continue;
            }
            // Sorting just the filled prefix matters: sorting the whole array would move the
            // zero-filled tail to the front and shift the median down.
            Arrays.sort(durations, 0, successfulWarmRequests);
            // The median is the value at the nearest-rank index for the 50th percentile over the
            // successfulWarmRequests sorted 2xx durations.
            var warmMedian = durations[Percentiles.nearestRankIndex(successfulWarmRequests, 50)];
            // The multiplier dominates for slower medians and the 100 ms floor for faster ones;
            // for example, a 20 ms median gives max(80, 120) = 120 ms, while a 50 ms median gives
            // max(200, 150) = 200 ms.
            var threshold = Math.max(
                    warmMedian * MIN_OUTLIER_MULTIPLIER, warmMedian + MIN_OUTLIER_DELTA_NANOS);
            // A duration exactly equal to the threshold still counts as an outlier.
            if (outlier.durationNanos() < threshold) {
                continue;
            }
            // Baseline: the warm 2xx request closest to the median; on ties the later one wins.
            ProjectedRequest baseline = null;
            var closestDistance = Long.MAX_VALUE;
            // Counts warm requests of any status at or above the threshold, the outlier included,
            // so the value is at least 1 once this loop runs.
            var qualifyingOutliers = 0;
            for (var request : warm) {
                if (request.durationNanos() >= threshold) {
                    qualifyingOutliers++;
                }
                // The outlier is excluded by identity, so the baseline is always a different
                // request even when the outlier is itself a 2xx.
                if (request != outlier && request.status() >= 200 && request.status() < 300) {
                    var distance = Math.abs(request.durationNanos() - warmMedian);
                    // With <=, the later request wins a tie; with a 40 ms median, requests of 38
                    // ms and 42 ms are both 2 ms away, so the 42 ms request seen later becomes the
                    // baseline.
                    if (distance <= closestDistance) {
                        closestDistance = distance;
                        baseline = request;
                    }
                }
            }
            if (baseline == null) {
                continue;
            }
            // Child-event totals are built for the two compared requests only, not for the whole
            // route.
            var outlierMetrics = OutlierMetrics.of(outlier);
            var baselineMetrics = OutlierMetrics.of(baseline);
            var diff = compare(outlier, baseline, warmMedian, outlierMetrics, baselineMetrics, snapshot);
            // A wide duration gap on its own is not reported; some child section must have
            // produced a highlight.
            if (!diff.hasChildDiff()) {
                continue;
            }
            var nuance = new ArrayList<String>();
            // When the snapshot cannot vouch that the first retained request is the cold one, the
            // finding warns that the skipped request may have been warm.
            if (!snapshot.firstRequestIsCold()) {
                nuance.add("Events were evicted or cleared, so the route's first retained request may "
                        + "not be its cold first request in this run.");
            }
            // Unverified SQL on either side has already suppressed the whole SQL section in
            // compare; this note tells the reader why.
            if (outlierMetrics.hasUnverifiedSql || baselineMetrics.hasUnverifiedSql) {
                nuance.add("Unverified SQL preparations do not establish JDBC execution counts or "
                        + "database time.");
            }
            var route = entry.getKey();
            // Routes with 2 to 4 warm 2xx requests still fire, but with the preliminary wording
            // and no full confidence.
            var fullConfidence = successfulWarmRequests >= MIN_WARM_REQUESTS;
            var message = fullConfidence
                    ? "On `" + route + "`, slowest request `" + outlier.requestId() + "` took "
                            + InsightText.millis(outlier.durationNanos())
                            + " ms against "
                            + InsightText.millis(baseline.durationNanos())
                            + " ms in warm baseline `"
                            + baseline.requestId()
                            + "` (warm median "
                            + InsightText.millis(warmMedian)
                            + " ms across "
                            + InsightText.counted(successfulWarmRequests, "warm 2xx request")
                            + "): " + String.join(", ", diff.highlights()) + "."
                    : "On `" + route + "`, request `" + outlier.requestId() + "` took "
                            + InsightText.millis(outlier.durationNanos())
                            + " ms against "
                            + InsightText.millis(baseline.durationNanos())
                            + " ms in `"
                            + baseline.requestId()
                            + "` (" + String.join(", ", diff.highlights()) + "), over "
                            + InsightText.counted(successfulWarmRequests, "warm 2xx request")
                            + "; comparing against a warm baseline needs "
                            + MIN_WARM_REQUESTS + ".";
            // Passes the warm request count and the number of requests at or above the threshold
            // as the route's totals; the evidence ids list the outlier first, then the baseline.
            findings.add(new Finding(
                    route,
                    route,
                    fullConfidence,
                    message,
                    warm.size(),
                    qualifyingOutliers,
                    List.of(
                            "Open the outlier request in Live Activity to inspect its timeline and "
                                    + "the Compared with baseline request card.",
                            "Compare the distinguishing SQL shapes, cache misses, and outbound calls "
                                    + "between the outlier and the baseline request."),
                    List.of(outlier.requestId(), baseline.requestId()),
                    List.of("Dimension", "Outlier", "Baseline", "Delta"),
                    diff.rows(),
                    nuance));
        }
        return new Evaluation(totalRequests, findings);
    }

    /**
     * Always opens with a Request row and a Duration row, then adds the sections in a fixed order:
     * SQL, connection, cache, REST client and ORM. Each section is gated on its source being
     * available and on either request having such events. The order matters, because the fallback
     * highlights for SQL shape and peak entities are added only while highlights is still empty.
     * hasChildDiff is true exactly when some highlight was added.
     */
    private static DiffSummary compare(
            ProjectedRequest outlier,
            ProjectedRequest baseline,
            long warmMedian,
            OutlierMetrics outlierMetrics,
            OutlierMetrics baselineMetrics,
            InsightsSnapshot snapshot) {
        var highlights = new ArrayList<String>();
        var rows = new ArrayList<List<String>>();
        // The Request row shows each request id with its status, and its delta is the duration gap
        // in milliseconds.
        rows.add(List.of(
                "Request",
                outlier.requestId() + " (" + outlier.status() + ")",
                baseline.requestId() + " (" + baseline.status() + ")",
                signedMillis(outlier.durationNanos() - baseline.durationNanos()) + " ms"));
        rows.add(List.of(
                "Duration (ms)",
                InsightText.millis(outlier.durationNanos()),
                InsightText.millis(baseline.durationNanos()) + " (warm p50 " + InsightText.millis(warmMedian) + ")",
                signedMillis(outlier.durationNanos() - baseline.durationNanos())));

        // A highlight is only added together with the table row that shows its numbers.
        var sqlComparable =
                snapshot.available(JournalSource.SQL)
                        && !outlierMetrics.hasUnverifiedSql
                        && !baselineMetrics.hasUnverifiedSql
                        && (outlierMetrics.sqlExecutions > 0 || baselineMetrics.sqlExecutions > 0);
        // Unverified SQL on either side disables the whole SQL section, and so does zero
        // executions on both sides.
        if (sqlComparable) {
            var countDelta = outlierMetrics.sqlExecutions - baselineMetrics.sqlExecutions;
            var nanosDelta = outlierMetrics.sqlDurationNanos - baselineMetrics.sqlDurationNanos;
            var shapes = distinguishingShapes(outlierMetrics, baselineMetrics);
            // A row is added even when the outlier ran fewer or faster statements, but only an
            // increase produces a highlight.
            if (countDelta != 0 || nanosDelta != 0
                    || !shapes.isEmpty()) {
                rows.add(List.of(
                        "SQL executions",
                        outlierMetrics.sqlExecutions
                                + " (" + InsightText.millis(outlierMetrics.sqlDurationNanos) + " ms)",
                        baselineMetrics.sqlExecutions
                                + " (" + InsightText.millis(baselineMetrics.sqlDurationNanos) + " ms)",
                        signedInt(countDelta) + " (" + signedMillis(nanosDelta) + " ms)"));
                // For example, 12 executions taking 80 ms against 4 taking 15 ms gives a count
                // delta of 8 and a time delta of +65 ms, both put in one highlight.
                if (countDelta > 0) {
                    highlights.add("+" + InsightText.counted(countDelta, "SQL execution")
                            + " (" + signedMillis(nanosDelta) + " ms)");
                } else if (nanosDelta >= 10_000_000L) {
                    highlights.add(signedMillis(nanosDelta) + " ms in SQL");
                }
                // In these rows the Outlier column holds the shape text, the Baseline column holds
                // the baseline's execution count, and the Delta column holds the outlier's extra
                // executions.
                for (var shape : shapes) {
                    rows.add(List.of(
                            "Distinguishing SQL",
                            shape.displayShape(),
                            shape.baselineCount() + " execution(s)",
                            signedInt(shape.countDelta())));
                }
                var firstDistinguishingShape = shapes.stream().findFirst().orElse(null);
                // The section's only earlier highlights come from SQL count or time, so a shape
                // highlight appears only when neither of those fired.
                if (highlights.isEmpty() && firstDistinguishingShape != null) {
                    highlights.add("different SQL query shape `"
                            + firstDistinguishingShape.displayShape() + "`");
                }
            }
        }

        // hasConnection is set by any connection event, even one with zero wait, so a request that
        // waited on neither side yields no row.
        if (snapshot.available(JournalSource.CONNECTION)
                && (outlierMetrics.hasConnection || baselineMetrics.hasConnection)) {
            var waitDelta = outlierMetrics.connectionWaitNanos - baselineMetrics.connectionWaitNanos;
            if (waitDelta != 0) {
                rows.add(List.of(
                        "Connection wait (ms)",
                        InsightText.millis(outlierMetrics.connectionWaitNanos),
                        InsightText.millis(baselineMetrics.connectionWaitNanos),
                        signedMillis(waitDelta)));
                // A wait gap of 5 ms or more gives a highlight; smaller or negative gaps appear
                // only as a row.
                if (waitDelta >= 5_000_000L) {
                    highlights.add(signedMillis(waitDelta) + " ms connection wait");
                }
            }
        }
        if (snapshot.available(JournalSource.CACHE)
                && (outlierMetrics.hasCache || baselineMetrics.hasCache)) {
            var missDelta = outlierMetrics.cacheMisses - baselineMetrics.cacheMisses;
            var hitDelta = outlierMetrics.cacheHits - baselineMetrics.cacheHits;
            // A row appears for any change in misses or hits, but only additional misses are
            // highlighted.
            if (missDelta != 0 || hitDelta != 0) {
                rows.add(List.of(
                        "Cache (misses / hits)",
                        outlierMetrics.cacheMisses + " / " + outlierMetrics.cacheHits,
                        baselineMetrics.cacheMisses + " / " + baselineMetrics.cacheHits,
                        signedInt(missDelta) + " misses, " + signedInt(hitDelta) + " hits"));
                if (missDelta > 0) {
                    highlights.add("+" + InsightText.counted(missDelta, "cache miss", "cache misses"));
                }
            }
        }
        // REST calls carry no presence flag, so a nonzero call count on either side is what opens
        // the section.
        if (snapshot.available(JournalSource.REST_CLIENT)
                && (outlierMetrics.restClientCalls > 0 || baselineMetrics.restClientCalls > 0)) {
            var countDelta = outlierMetrics.restClientCalls - baselineMetrics.restClientCalls;
            var nanosDelta =
                    outlierMetrics.restClientDurationNanos - baselineMetrics.restClientDurationNanos;
            if (countDelta != 0 || nanosDelta != 0) {
                rows.add(List.of(
                        "REST client calls",
                        outlierMetrics.restClientCalls
                                + " (" + InsightText.millis(outlierMetrics.restClientDurationNanos) + " ms)",
                        baselineMetrics.restClientCalls
                                + " (" + InsightText.millis(baselineMetrics.restClientDurationNanos) + " ms)",
                        signedInt(countDelta) + " (" + signedMillis(nanosDelta) + " ms)"));
                // Same rules as SQL: extra calls are highlighted with their time, otherwise a time
                // gap of 10 ms or more is highlighted.
                if (countDelta > 0) {
                    highlights.add("+" + InsightText.counted(countDelta, "REST client call")
                            + " (" + signedMillis(nanosDelta) + " ms)");
                } else if (nanosDelta >= 10_000_000L) {
                    highlights.add(signedMillis(nanosDelta) + " ms in REST client calls");
                }
            }
        }
        if (snapshot.available(JournalSource.ORM)
                && (outlierMetrics.hasOrm || baselineMetrics.hasOrm)) {
            var flushDelta = outlierMetrics.ormFlushes - baselineMetrics.ormFlushes;
            var autoFlushDelta =
                    outlierMetrics.ormAutoFlushes - baselineMetrics.ormAutoFlushes;
            // Flushes and auto-flushes share a single row; the row appears when either count
            // differs.
            if (flushDelta != 0 || autoFlushDelta != 0) {
                rows.add(List.of(
                        "Hibernate (flushes / auto-flushes)",
                        outlierMetrics.ormFlushes
                                + " / " + outlierMetrics.ormAutoFlushes,
                        baselineMetrics.ormFlushes
                                + " / " + baselineMetrics.ormAutoFlushes,
                        signedInt(flushDelta) + " flushes, "
                                + signedInt(autoFlushDelta) + " auto-flushes"));
                // At most one flush highlight is added, and extra auto-flushes take precedence
                // over extra full flushes.
                if (autoFlushDelta > 0) {
                    highlights.add("+" + InsightText.counted(autoFlushDelta, "auto-flush", "auto-flushes"));
                } else if (flushDelta > 0) {
                    highlights.add("+" + InsightText.counted(flushDelta, "Hibernate flush", "Hibernate flushes"));
                }
            }
            // Peak entities are compared only when no ORM event on either side left its count
            // unreported and at least one side measured it; a side with no measurement counts as
            // 0.
            if (!outlierMetrics.ormEntitiesUnmeasured
                    && !baselineMetrics.ormEntitiesUnmeasured
                    && (outlierMetrics.ormEntitiesMeasured || baselineMetrics.ormEntitiesMeasured)) {
                var entityDelta = outlierMetrics.ormMaxEntities - baselineMetrics.ormMaxEntities;
                if (entityDelta != 0) {
                    rows.add(List.of(
                            "Peak entities in context",
                            String.valueOf(outlierMetrics.ormMaxEntities),
                            String.valueOf(baselineMetrics.ormMaxEntities),
                            signedInt(entityDelta)));
                    // This is a last-resort highlight, used only when no earlier section produced
                    // one.
                    if (entityDelta > 0 && highlights.isEmpty()) {
                        highlights.add("+" + InsightText.counted(entityDelta, "entity", "entities") + " in context");
                    }
                }
            }
        }
        return new DiffSummary(!highlights.isEmpty(), highlights, rows);
    }

    /// Returns up to [MAX_DISTINGUISHING_SQL_SHAPES] SQL shapes the outlier ran more often than the
    /// baseline, shapes absent from the baseline first.
    private static List<ShapeDiff> distinguishingShapes(
            OutlierMetrics outlierMetrics,
            OutlierMetrics baselineMetrics) {
        var candidates = new ArrayList<DistinguishingSqlShape>();
        // position advances for every outlier fingerprint, skipped ones included, so order is the
        // shape's first-seen rank among the outlier's executed statements.
        var position = 0;
        for (var entry : outlierMetrics.sqlFingerprints.entrySet()) {
            var fingerprint = entry.getKey();
            // A fingerprint missing from the baseline counts as 0 baseline executions, read from a
            // fresh one-slot array.
            var countDelta = entry.getValue()[0]
                    - baselineMetrics.sqlFingerprints.getOrDefault(fingerprint, new int[1])[0];
            if (countDelta <= 0) {
                position++;
                continue;
            }
            var nanos = outlierMetrics.sqlFingerprintNanos.getOrDefault(fingerprint, 0L);
            candidates.add(new DistinguishingSqlShape(
                    fingerprint,
                    !baselineMetrics.sqlFingerprints.containsKey(fingerprint),
                    countDelta,
                    baselineMetrics.sqlFingerprints
                            .getOrDefault(fingerprint, new int[1])[0],
                    nanos,
                    position++));
        }
        // Sort order: shapes found only in the outlier come first, then the larger count delta,
        // then the larger outlier time, then the earlier position. For example, outlier {A:3, B:1}
        // against baseline {A:1} ranks B (delta 1, absent from the baseline) ahead of A (delta 2).
        candidates.sort((first, second) -> {
            if (first.onlyInOutlier() != second.onlyInOutlier()) {
                return first.onlyInOutlier() ? -1 : 1;
            }
            var byCount = Integer.compare(second.countDelta(), first.countDelta());
            if (byCount != 0) {
                return byCount;
            }
            var byNanos = Long.compare(second.outlierNanos(), first.outlierNanos());
            return byNanos != 0
                    ? byNanos
                    : Integer.compare(first.order(), second.order());
        });
        var shapes = new LinkedHashMap<String, ShapeDiff>();
        for (var candidate : candidates) {
            // The cap is checked before each addition, so at most MAX_DISTINGUISHING_SQL_SHAPES
            // shapes are kept.
            if (shapes.size() >= MAX_DISTINGUISHING_SQL_SHAPES) {
                break;
            }
            // Uses the first statement text recorded for the fingerprint and falls back to the
            // fingerprint itself.
            var rawStatement = outlierMetrics.rawSqlByFingerprint
                    .getOrDefault(candidate.fingerprint(), candidate.fingerprint());
            var shape = JournalTextExposure.displayShape(rawStatement);
            if (!shape.isBlank()) {
                // A blank display shape is dropped without using a slot; when fingerprints share a
                // display shape, the higher-ranked one is kept.
                shapes.putIfAbsent(shape,
                        new ShapeDiff(shape, candidate.baselineCount(), candidate.countDelta()));
            }
        }
        // Values come back in ranking order, because the LinkedHashMap keeps insertion order.
        return List.copyOf(shapes.values());
    }

    /**
     * Zero is rendered as "0" with no sign, while positive values get a leading "+".
     */
    private static String signedInt(int value) {
        return value > 0 ? "+" + value : String.valueOf(value);
    }

    /**
     * The sign is built separately so that InsightText.millis always receives a non-negative
     * value; a zero delta is shown with "+".
     */
    private static String signedMillis(long deltaNanos) {
        return (deltaNanos >= 0 ? "+" : "-") + InsightText.millis(Math.abs(deltaNanos));
    }

    /**
     * hasChildDiff mirrors whether highlights is non-empty; rows may exist without any highlight.
     */
    private record DiffSummary(
            boolean hasChildDiff,
            List<String> highlights,
            List<List<String>> rows) {}

    private record ShapeDiff(String displayShape, int baselineCount, int countDelta) {}

    /**
     * order holds the shape's first-seen position in the outlier and serves as the final tie-break
     * in the ranking.
     */
    private record DistinguishingSqlShape(
            String fingerprint,
            boolean onlyInOutlier,
            int countDelta,
            int baselineCount,
            long outlierNanos,
            int order) {}

    /// Per-request totals over the child evidence kinds the trace shows.
    private static final class OutlierMetrics {

        int sqlExecutions;
        long sqlDurationNanos;
        boolean hasUnverifiedSql;
        /**
         * Each one-slot int array is a mutable counter; the LinkedHashMap keeps fingerprints in
         * first-execution order, which distinguishingShapes relies on for position.
         */
        final Map<String, int[]> sqlFingerprints = new LinkedHashMap<>();
        final Map<String, Long> sqlFingerprintNanos = new HashMap<>();
        /**
         * Holds only the first statement text seen for each fingerprint, used for its display
         * shape.
         */
        final Map<String, String> rawSqlByFingerprint = new HashMap<>();

        /**
         * Set by any connection event, even one with zero wait.
         */
        boolean hasConnection;
        long connectionWaitNanos;

        /**
         * Set by any cache event, including operations that are neither HIT nor MISS.
         */
        boolean hasCache;
        int cacheHits;
        int cacheMisses;

        /**
         * No presence flag exists here; compare checks restClientCalls > 0 instead.
         */
        int restClientCalls;
        long restClientDurationNanos;

        boolean hasOrm;
        int ormFlushes;
        int ormAutoFlushes;
        boolean ormEntitiesMeasured;
        /// Set when an ORM event reported no entity count; peak entities are then not compared,
        /// while the flush and auto-flush counters above still are.
        boolean ormEntitiesUnmeasured;
        /**
         * Stays 0 when no ORM event reports an entity count.
         */
        int ormMaxEntities;

        /**
         * Makes a single pass over the request's child events and fills exactly one branch per
         * event by payload type; payload types not matched here are ignored.
         */
        static OutlierMetrics of(ProjectedRequest request) {
            var metrics = new OutlierMetrics();
            for (var event : request.children()) {
                var payload = event.payload();
                if (payload instanceof SqlPayload sql) {
                    // A statement that was not executed sets the flag and is left out of every
                    // count and time total.
                    if (!sql.executed()) {
                        metrics.hasUnverifiedSql = true;
                        continue;
                    }
                    metrics.sqlExecutions++;
                    // Negative durations are clamped to 0 so they cannot reduce the totals.
                    var nanos = Math.max(0L, event.durationNanos());
                    metrics.sqlDurationNanos += nanos;
                    var fingerprint = SqlShapes.fingerprint(sql.sql());
                    // Executions whose fingerprint is null or blank still count toward
                    // sqlExecutions and sqlDurationNanos, so the per-shape counts can add up to
                    // less than the total.
                    if (fingerprint != null && !fingerprint.isBlank()) {
                        metrics.sqlFingerprints
                                .computeIfAbsent(fingerprint, ignored -> new int[1])[0]++;
                        metrics.sqlFingerprintNanos.merge(fingerprint, nanos, Long::sum);
                        metrics.rawSqlByFingerprint.putIfAbsent(fingerprint, sql.sql());
                    }
                } else if (payload instanceof ConnectionPayload connection) {
                    metrics.hasConnection = true;
                    metrics.connectionWaitNanos += Math.max(0L, connection.waitNanos());
                } else if (payload instanceof CachePayload cache) {
                    metrics.hasCache = true;
                    // Matches case-insensitively; any other operation only marks the request as
                    // having cache activity.
                    if ("HIT".equalsIgnoreCase(cache.operation())) {
                        metrics.cacheHits++;
                    } else if ("MISS".equalsIgnoreCase(cache.operation())) {
                        metrics.cacheMisses++;
                    }
                } else if (payload instanceof RestClientPayload) {
                    metrics.restClientCalls++;
                    metrics.restClientDurationNanos += Math.max(0L, event.durationNanos());
                } else if (payload instanceof OrmPayload orm) {
                    metrics.hasOrm = true;
                    metrics.ormFlushes += orm.flushes();
                    // Partial flushes are the auto-flush count shown and compared in compare.
                    metrics.ormAutoFlushes += orm.partialFlushes();
                    // A negative count means the event did not report one, and the entity
                    // comparison is turned off for the pair.
                    if (orm.entitiesInContext() >= 0) {
                        metrics.ormEntitiesMeasured = true;
                        metrics.ormMaxEntities =
                                Math.max(metrics.ormMaxEntities, orm.entitiesInContext());
                    } else {
                        metrics.ormEntitiesUnmeasured = true;
                    }
                }
            }
            return metrics;
        }
    }
}
