/*
 * Flags routes whose requests executed the same write statement many times with a batch size of
 * one. evaluate walks each route's requests, and tally sorts each request's SQL events into
 * prepared, unmeasured and attributed writes. tally then groups the single executions by statement
 * fingerprint and then by committing transaction (through TransactionWindows) or by the whole
 * request, keeping at most one Loop per fingerprint. Loops are then gathered per fingerprint
 * across the route, and finding turns each group into one Finding whose limitations come from the
 * groupings used. Writes left out of the count are reported as a note built by uncounted.
 */
package io.github.bratevio.bootui.engine.insights;

import io.github.bratevio.bootui.engine.journal.JournalSource;
import io.github.bratevio.bootui.engine.journal.RuntimeEvent;
import io.github.bratevio.bootui.engine.journal.SqlPayload;
import io.github.bratevio.bootui.engine.sqltrace.SqlShapes;
import io.github.bratevio.bootui.engine.web.CorrelationTier;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One write statement executed with a batch size of one, many times over.
 *
 * <p>Single executions of a statement are counted within the transaction that
 * committed them when transactions are recorded and can be placed; otherwise
 * they are counted per request. A loop needs at least {@link #MIN_STATEMENTS}
 * such executions, and a finding is flagged as repeated once at least
 * {@link #MIN_REQUESTS} requests of a route show it.
 */
public final class UnbatchedWriteLoop implements Observation {

    public static final String KIND = "unbatched-write-loop";

    /**
     * Applied twice: to the request's total single executions before any grouping, and again to
     * each fingerprint and to its largest unit.
     */
    static final int MIN_STATEMENTS = 10;
    /**
     * Compared with the number of requests whose loop shares a fingerprint, not with the route's
     * eligible request count.
     */
    static final int MIN_REQUESTS = 2;

    /** Unit number for executions not placed in any recorded transaction. */
    private static final int OUTSIDE_UNIT = 0;

    @Override public String kind() { return KIND; }
    @Override public String title() { return "Unbatched write loops"; }
    @Override public CorrelationTier minimumTier() { return CorrelationTier.REQUEST_ID; }
    @Override public Set<JournalSource> reads() { return Set.of(JournalSource.SQL); }
    @Override public Set<JournalSource> optionalReads() { return Set.of(JournalSource.TRANSACTION); }

    @Override
    public Evaluation evaluate(InsightsSnapshot snapshot) {
        // Transactions are not used to group executions on Quarkus.
        boolean hibernate = snapshot.stack() != InsightsStack.QUARKUS;
        // Grouping by transaction needs a non-Quarkus stack and a recorded TRANSACTION source;
        // otherwise every loop is grouped as NOT_RECORDED.
        boolean transactions = hibernate && snapshot.available(JournalSource.TRANSACTION);
        // Any dropped transaction event switches every request in the snapshot to per-request
        // grouping (DROPPED), not just the requests that lost events.
        boolean transactionLoss = transactions && snapshot.dropped(JournalSource.TRANSACTION) > 0;
        List<Finding> findings = new ArrayList<>();
        long considered = 0;
        long unverifiable = 0;
        long unmeasured = 0;
        for (Map.Entry<String, List<ProjectedRequest>> route : snapshot.byRoute().entrySet()) {
            long inRoute = 0;
            Map<String, List<Loop>> byFingerprint = new LinkedHashMap<>();
            for (ProjectedRequest request : route.getValue()) {
                Tally tally = tally(request, transactions, transactionLoss);
                unverifiable += tally.unverifiable();
                unmeasured += tally.unmeasured();
                // Only requests with at least one write of known batch size are eligible.
                if (tally.attributed() == 0) {
                    continue;
                }
                // Counts eligible requests even when they produced no loop, so the count becomes
                // the denominator of "N of M" in the title.
                inRoute++;
                for (Loop loop : tally.loops()) {
                    byFingerprint.computeIfAbsent(loop.fingerprint(), f -> new ArrayList<>()).add(loop);
                }
            }
            considered += inRoute;
            // An effectively final copy of inRoute, so the lambda below can read it.
            long affected = inRoute;
            // One finding per fingerprint; a route with eligible requests but no loops adds to
            // considered and produces no finding.
            byFingerprint.forEach((fingerprint, loops) -> findings.add(
                    finding(route.getKey(), fingerprint, loops, affected)));
        }
        return new Evaluation(considered, findings, uncounted(unverifiable, unmeasured));
    }

    /**
     * Describes the writes left out of the count, or returns null when there
     * were none.
     */
    private static String uncounted(long unverifiable, long unmeasured) {
        List<String> notes = new ArrayList<>();
        if (unverifiable > 0) {
            notes.add(InsightText.counted(unverifiable, "write statement") + (unverifiable == 1 ? " was" : " were")
                    + " only prepared, not executed, which is all Hibernate on Quarkus records, so whether "
                    + (unverifiable == 1 ? "it was" : "they were") + " batched is unknown and "
                    + (unverifiable == 1 ? "it is" : "they are") + " not counted.");
        }
        if (unmeasured > 0) {
            notes.add(InsightText.counted(unmeasured, "executed write")
                    + " had no recorded batch size, so " + (unmeasured == 1 ? "it is" : "they are")
                    + " not counted as unbatched.");
        }
        // Notes are joined with a single space; a null return means every write seen was counted.
        // For example, unverifiable 1 and unmeasured 0 gives one sentence using "was", "it was"
        // and "it is".
        return notes.isEmpty() ? null : String.join(" ", notes);
    }

    /**
     * A unit of separate work: one transaction's executions of a statement, or
     * the request when there is no committed transaction to bound.
     */
    private static final class Loop {
        private final ProjectedRequest request;
        private final String fingerprint;
        private final Grouping grouping;
        /**
         * Counts executions per call site; an execution without a call site is counted in
         * executions but not here.
         */
        private final Map<String, Integer> sites = new LinkedHashMap<>();
        private String statement;
        private int executions;
        private long nanos;
        private boolean unknownTime;

        Loop(ProjectedRequest request, String fingerprint, Grouping grouping) {
            this.request = request;
            this.fingerprint = fingerprint;
            this.grouping = grouping;
        }

        void add(RuntimeEvent event, SqlPayload sql) {
            // The displayed statement comes from the first execution only; later executions share
            // the fingerprint but may differ in text.
            if (statement == null) {
                statement = InsightText.statement(sql.sql());
            }
            executions++;
            long durationNanos = event.durationNanos();
            // A negative duration marks the loop's time as unknown, while the other durations are
            // still summed; finding then shows "unknown" for this loop and gives no total.
            if (durationNanos < 0) {
                unknownTime = true;
            } else {
                nanos += durationNanos;
            }
            String site = sql.callSite();
            if (site != null) {
                sites.merge(site, 1, Integer::sum);
            }
        }

        ProjectedRequest request() {
            return request;
        }

        String fingerprint() {
            return fingerprint;
        }

        Grouping grouping() {
            return grouping;
        }

        String statement() {
            return statement;
        }

        int executions() {
            return executions;
        }

        long nanos() {
            return nanos;
        }

        boolean unknownTime() {
            return unknownTime;
        }

        /** The most frequent call site, or null when none was recorded. */
        String callSite() {
            return sites.entrySet().stream()
                    .max(Map.Entry.comparingByValue())
                    .map(Map.Entry::getKey)
                    .orElse(null);
        }
    }

    /**
     * Per-request counts of prepared writes, executed writes without a batch
     * size and executed writes with one, together with the request's loops.
     */
    private record Tally(long unverifiable, long unmeasured, long attributed, List<Loop> loops) {}

    /** How executions were grouped, with the limitation that grouping implies. */
    private enum Grouping {
        TRANSACTION("Executions are counted within one transaction."),
        NOT_RECORDED("Transactions are not recorded, so executions are counted per request, not per transaction."),
        DROPPED("Transaction events were dropped, so executions are counted per request, not per transaction."),
        OUTSIDE("Executions ran outside every recorded transaction, so each autocommitted, and they are counted"
                + " together per request."),
        UNPLACED("A transaction or statement had no monotonic time, so executions are counted per request, not"
                + " per transaction.");

        /**
         * Added once per distinct grouping to the finding's limitations, in the order the ranked
         * loops first use it.
         */
        private final String limitation;

        Grouping(String limitation) {
            this.limitation = limitation;
        }
    }

    /**
     * Returns the request's write counts together with at most one Loop per fingerprint.
     * attributed is returned even when no loop is found, so the request still counts as eligible
     * in evaluate.
     */
    private static Tally tally(ProjectedRequest request, boolean transactions, boolean transactionLoss) {
        long unverifiable = 0;
        long unmeasured = 0;
        long attributed = 0;
        // Executed writes sent with a batch size of one.
        List<RuntimeEvent> witnessed = new ArrayList<>();
        for (RuntimeEvent event : request.children(JournalSource.SQL)) {
            // Non-SQL payloads and failed statements are skipped and appear in no count.
            if (!(event.payload() instanceof SqlPayload sql) || sql.failed()) {
                continue;
            }
            // Non-write statements, and writes whose provenance is UNKNOWN, are left out of every
            // count, including the uncounted note.
            if (SqlShapes.writes(sql.sql()).isEmpty()
                    || sql.provenance() == SqlPayload.Provenance.UNKNOWN) {
                continue;
            }
            // Prepared-only writes cannot show whether they were batched; uncounted attributes
            // this case to Hibernate on Quarkus.
            if (sql.provenance() == SqlPayload.Provenance.PREPARATION) {
                unverifiable++;
            } else if (sql.batchSize() == 0) {
                unmeasured++;
            } else {
                attributed++;
                // Executions with a batch size above one make the request eligible but are never
                // part of a loop.
                if (sql.batchSize() == 1) {
                    witnessed.add(event);
                }
            }
        }
        // With fewer than MIN_STATEMENTS single executions in total, no fingerprint can reach the
        // threshold, so the request returns early without building transaction windows.
        if (witnessed.size() < MIN_STATEMENTS) {
            return new Tally(unverifiable, unmeasured, attributed, List.of());
        }
        // Windows stay null whenever grouping() returns NOT_RECORDED or DROPPED before it reads
        // them.
        TransactionWindows windows = transactions && !transactionLoss ? new TransactionWindows(request) : null;
        Map<String, List<RuntimeEvent>> byFingerprint = new LinkedHashMap<>();
        for (RuntimeEvent event : witnessed) {
            byFingerprint.computeIfAbsent(SqlShapes.fingerprint(((SqlPayload) event.payload()).sql()),
                    key -> new ArrayList<>()).add(event);
        }
        List<Loop> loops = new ArrayList<>();
        byFingerprint.forEach((fingerprint, events) -> {
            // Each fingerprint needs MIN_STATEMENTS executions of its own; 6 of one statement plus
            // 6 of another form no loop.
            if (events.size() < MIN_STATEMENTS) {
                return;
            }
            // Decided once over all of a fingerprint's executions, so one unplaceable execution
            // moves the whole fingerprint to per-request counting.
            Grouping grouping = grouping(windows, events, transactions, transactionLoss);
            Map<Integer, Loop> perUnit = new LinkedHashMap<>();
            for (RuntimeEvent event : events) {
                // Every grouping other than TRANSACTION puts all executions in unit 0, which is
                // the whole request.
                int unit = grouping == Grouping.TRANSACTION ? unitOf(windows, event) : OUTSIDE_UNIT;
                // Under TRANSACTION grouping, executions with no committing window share unit 0
                // and are labelled OUTSIDE.
                Grouping placed = unit == OUTSIDE_UNIT && grouping == Grouping.TRANSACTION
                        ? Grouping.OUTSIDE : grouping;
                perUnit.computeIfAbsent(unit, ignored -> new Loop(request, fingerprint, placed))
                        .add(event, (SqlPayload) event.payload());
            }
            // Only the unit with the most executions counts for this request.
            perUnit.values().stream()
                    .max(Comparator.comparingInt(Loop::executions))
                    .filter(loop -> loop.executions() >= MIN_STATEMENTS)
                    .ifPresent(loops::add);
        });
        return new Tally(unverifiable, unmeasured, attributed, loops);
    }

    /**
     * Executions are grouped per transaction only when transactions were
     * recorded completely and every execution can be placed in one.
     */
    private static Grouping grouping(TransactionWindows windows, List<RuntimeEvent> witnessed,
            boolean transactions, boolean transactionLoss) {
        // The checks run in order: transactions is false on Quarkus or when the source is absent,
        // and windows is non-null only after the first two checks pass.
        if (!transactions) {
            return Grouping.NOT_RECORDED;
        }
        if (transactionLoss) {
            return Grouping.DROPPED;
        }
        if (!windows.complete()) {
            return Grouping.UNPLACED;
        }
        // With no transaction windows at all, every execution autocommitted on its own.
        if (windows.windows().isEmpty()) {
            return Grouping.OUTSIDE;
        }
        return witnessed.stream().allMatch(windows::canPlace)
                ? Grouping.TRANSACTION
                : Grouping.UNPLACED;
    }

    /** The 1-based index of the committing transaction, or {@code OUTSIDE_UNIT} when there is none. */
    private static int unitOf(TransactionWindows windows, RuntimeEvent event) {
        // Windows are matched by identity, and the index is shifted by one so that 0 stays
        // reserved for OUTSIDE_UNIT. A window not found in the list also yields OUTSIDE_UNIT.
        TransactionWindows.Window window = windows.committing(event);
        List<TransactionWindows.Window> all = windows.windows();
        for (int index = 0; index < all.size(); index++) {
            if (all.get(index) == window) {
                return index + 1;
            }
        }
        return OUTSIDE_UNIT;
    }

    private Finding finding(String route, String fingerprint, List<Loop> loops, long affected) {
        List<Loop> ranked = new ArrayList<>(loops);
        // Sorted by executions in descending order, so element 0 holds the peak, and its statement
        // text labels the whole finding and every row.
        ranked.sort(Comparator.comparingInt(Loop::executions).reversed());
        int peak = ranked.get(0).executions();
        String statement = ranked.get(0).statement();
        // For example, loops from 3 requests out of 5 eligible give a repeated title "in 3 of 5 …,
        // up to <peak> times in one"; a single loop gives the "1 of 2 … needed" title instead.
        boolean repeated = ranked.size() >= MIN_REQUESTS;
        // The table has one row per affected request.
        String units = InsightText.unit(route);
        String title = repeated
                ? "`" + route + "` ran `" + statement + "` " + MIN_STATEMENTS + " or more times, each without a "
                        + "JDBC batch, in " + ranked.size() + " of " + InsightText.counted(affected, units)
                        + ", up to " + peak + " times in one."
                : "`" + route + "`: " + ranked.size() + " of " + MIN_REQUESTS + " " + units + "s needed to report `"
                        + statement + "` run " + MIN_STATEMENTS + " or more times without a JDBC batch.";
        List<List<String>> rows = new ArrayList<>();
        long nanos = 0;
        boolean unmeasured = false;
        boolean measured = false;
        Set<Grouping> placements = new LinkedHashSet<>();
        for (Loop loop : ranked) {
            rows.add(List.of(loop.request().requestId(), statement, String.valueOf(loop.executions()),
                    loop.unknownTime() ? "unknown" : InsightText.millis(loop.nanos()),
                    loop.callSite() == null ? "" : loop.callSite()));
            // These flags decide which total-time sentence is used: any unknown time wins,
            // otherwise any nonzero time gives a sum, and otherwise every execution was recorded
            // as 0.
            unmeasured |= loop.unknownTime();
            measured |= loop.nanos() > 0;
            nanos += loop.nanos();
            placements.add(loop.grouping());
        }
        List<String> limitations = new ArrayList<>();
        limitations.add("Counts executions the database ran with a batch size of one: a statement sent in a JDBC"
                + " batch is not counted, and neither is one whose batch size is unknown.");
        for (Grouping placement : placements) {
            limitations.add(placement.limitation);
        }
        // A single execution with unknown time makes the sum partial, so no total is given then.
        if (unmeasured) {
            limitations.add("Total time is unknown.");
        } else if (measured) {
            limitations.add("Total time is " + InsightText.millis(nanos) + " ms, summed across affected " + units + "s.");
        } else {
            limitations.add("Total time is unmeasured: every execution was recorded as 0.");
        }
        // The id joins the route and a hash of the fingerprint, so the same statement on the same
        // route keeps the same id. The evidence lists the request ids of up to three largest
        // loops.
        return new Finding(route + ":" + InsightText.stableHash(fingerprint), route, repeated, title,
                affected, ranked.size(),
                List.of("If the writes go through Hibernate, check `hibernate.jdbc.batch_size`, ordered inserts and"
                                + " updates (`hibernate.order_inserts`, `hibernate.order_updates`; Hibernate checks"
                                + " `HIB-CONFIG-004` and `HIB-CONFIG-005`), and the id generator: an `IDENTITY` id"
                                + " disables insert batching (`HIB-ID-006`).",
                        "With PostgreSQL or MySQL, check whether the driver rewrites a batch into fewer statements,"
                                + " such as `reWriteBatchedInserts` or `rewriteBatchedStatements`.",
                        "If the writes go through JDBC, send them as one batch, such as `JdbcTemplate.batchUpdate`."),
                ranked.stream().limit(3).map(loop -> loop.request().requestId()).toList(),
                List.of("Request", "Statement", "Executions", "Time (ms)", "Call site"),
                rows, limitations);
    }

}
