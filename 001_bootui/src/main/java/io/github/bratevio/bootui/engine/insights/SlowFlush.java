/*
 * Reduces every request of each route in the snapshot to ORM flush totals with
 * OrmAutoFlush.Totals.of and keeps the requests whose combined flush time passes both thresholds.
 * Requests that have no totals are left out of the route's measured count. Each route with enough
 * slow requests becomes one finding, whose table lists every slow request with the longest flush
 * first and whose evidence ids are the first three.
 */
package io.github.bratevio.bootui.engine.insights;

import io.github.bratevio.bootui.engine.journal.JournalSource;
import io.github.bratevio.bootui.engine.web.CorrelationTier;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/// Reports routes whose requests spend a large part of their ORM time flushing Hibernate's
/// persistence context: full flushes and auto-flushes together, without the statements the flush
/// sends.
///
/// A request counts as slow when its flush time reaches [MIN_FLUSH_NANOS] and [MIN_SHARE] of its
/// ORM time. A route fires only with at least [MIN_REQUESTS] such requests, and each finding lists
/// them slowest first with their per-request flush times.
public final class SlowFlush implements Observation {

    public static final String KIND = "slow-flush";

    /// Minimum flush time, full flushes and auto-flushes together, for a request to count as slow.
    static final long MIN_FLUSH_NANOS = 100_000_000L;

    /// Minimum share of the request's ORM time that the flushes must take.
    static final double MIN_SHARE = 0.2;

    /// Minimum number of slow requests on a route before it is reported.
    static final int MIN_REQUESTS = 3;

    @Override
    public String kind() {
        return KIND;
    }

    @Override
    public String title() {
        return "Slow Hibernate flushes";
    }

    @Override
    public CorrelationTier minimumTier() {
        return CorrelationTier.REQUEST_ID;
    }

    @Override
    public Set<JournalSource> reads() {
        return Set.of(JournalSource.ORM);
    }

    @Override
    public Evaluation evaluate(InsightsSnapshot snapshot) {
        var findings = new ArrayList<Finding>();
        var totalRequests = 0L;
        // Each route is evaluated on its own, and summaries holds only that route's slow requests.
        for (var entry : snapshot.byRoute().entrySet()) {
            var summaries = new ArrayList<OrmAutoFlush.Totals>();
            var measured = 0L;
            for (var request : entry.getValue()) {
                var summary = OrmAutoFlush.Totals.of(request);
                // A null result means the request has no ORM totals; it is counted neither as
                // measured nor in the evaluation total.
                if (summary == null) {
                    continue;
                }
                measured++;
                if (isSlow(summary)) {
                    summaries.add(summary);
                }
            }
            // Measured requests are added to the total even on routes that end up not firing.
            totalRequests += measured;
            if (summaries.size() < MIN_REQUESTS) {
                continue;
            }
            // Sorting by combined flush time, largest first, makes summaries.get(0) the maximum
            // quoted in the message.
            summaries.sort(Comparator.comparingLong(SlowFlush::flushNanos).reversed());
            var route = entry.getKey();
            var unit = InsightText.unit(route);
            // The message states 100 ms and a fifth as literal text, so it does not track
            // MIN_FLUSH_NANOS or MIN_SHARE if those change. The route's measured requests and slow
            // requests are passed as its totals, and a negative entity count is shown as
            // "unknown".
            findings.add(new Finding(
                    route,
                    route,
                    true,
                    "`" + route + "` spent up to "
                            + InsightText.millis(flushNanos(summaries.get(0)))
                            + " ms flushing Hibernate's persistence context in one "
                            + unit
                            + ", in " + summaries.size() + " of "
                            + InsightText.counted(measured, unit)
                            + ". Those " + summaries.size() + " took at least "
                            + "100 ms and a fifth of their ORM time each.",
                    measured,
                    summaries.size(),
                    List.of(
                            "If the persistence context holds many entities (see "
                                    + "`large-persistence-context`), load a projection or DTO query instead of "
                                    + "entities, or flush and clear it between chunks (`EntityManager.clear()`).",
                            "If the work only reads, make the transaction read-only "
                                    + "(`@Transactional(readOnly = true)` on Spring) so Hibernate skips dirty "
                                    + "checking.",
                            "If the time is in auto-flushes, run queries before changing entities, or give "
                                    + "queries that do not need pending changes the COMMIT flush mode "
                                    + "(`setHibernateFlushMode(FlushMode.COMMIT)`); `orm-auto-flush` reports "
                                    + "auto-flushes that wrote."),
                    summaries.stream()
                            .limit(3)
                            .map(summary -> summary.requestId)
                            .toList(),
                    List.of("Request", "Flush time (ms)", "Of which auto-flushes (ms)", "Most entities in a context"),
                    summaries.stream()
                            .map(summary -> List.of(
                                    summary.requestId,
                                    InsightText.millis(flushNanos(summary)),
                                    InsightText.millis(summary.autoFlushNanos),
                                    summary.entities < 0 ? "unknown" : String.valueOf(summary.entities)))
                            .toList(),
                    List.of(
                            "The flush timeline keeps only the first 16"
                                    + " flushes of a session; totals still include all.",
                            "Flush time is the time in Hibernate's flush callbacks, full flushes and "
                                    + "auto-flushes together, without the statements the journal recorded; ORM "
                                    + "time is that plus the statements' time.",
                            "Time waiting for a pooled connection or preparing a statement inside a flush "
                                    + "counts as flush time, and the entity count is the most any session of "
                                    + "the request held.")));
        }
        return new Evaluation(totalRequests, findings);
    }

    /**
     * A request must clear both the absolute floor and the share of its own ORM time.
     */
    private static boolean isSlow(OrmAutoFlush.Totals totals) {
        var flushNanos = flushNanos(totals);
        // For example, 150 ms of flushing against 600 ms of ORM time passes, since 0.2 × 600 =
        // 120; against 900 ms it fails, since 180 > 150.
        return flushNanos >= MIN_FLUSH_NANOS
                && flushNanos >= MIN_SHARE * totals.ormNanos();
    }

    private static long flushNanos(OrmAutoFlush.Totals totals) {
        // Full flushes and auto-flushes are added together; the table shows the auto-flush part on
        // its own as well.
        return totals.flushNanos + totals.autoFlushNanos;
    }
}
