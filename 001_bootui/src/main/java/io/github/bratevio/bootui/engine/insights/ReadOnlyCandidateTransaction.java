package io.github.bratevio.bootui.engine.insights;

import io.github.bratevio.bootui.engine.journal.JournalSource;
import io.github.bratevio.bootui.engine.journal.OrmPayload;
import io.github.bratevio.bootui.engine.journal.RuntimeEvent;
import io.github.bratevio.bootui.engine.journal.SqlPayload;
import io.github.bratevio.bootui.engine.journal.TransactionPayload;
import io.github.bratevio.bootui.engine.web.CorrelationTier;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Reports a read-write transaction boundary whose recorded executions only read: Hibernate
 * dirty-checked no changed entity and no statement placed inside the boundary could write.
 * Such a method is a candidate for {@code @Transactional(readOnly = true)}.
 */
public final class ReadOnlyCandidateTransaction implements Observation {

    public static final String KIND = "readonly-candidate-transaction";
    /** Executions judged clean before the finding is reported as certain. */
    static final int MIN_EXECUTIONS = 3;

    private static final String UNNAMED = "unknown";

    /** Leading words of statements that read or only control the transaction. */
    private static final Set<String> READ_FIRST = Set.of(
            "select", "with", "values", "show", "set",
            "savepoint", "release", "commit", "rollback");
    /**
     * Words anywhere in a statement that make it a possible write: DML, locking reads and
     * sequence advances.
     */
    private static final Pattern WRITE_ANYWHERE = Pattern.compile(
            "\\b(insert|update|delete|merge|into|lock|nextval|setval|lastval"
                    + "|next\\s+value|for\\s+share|for\\s+key\\s+share|for\\s+no\\s+key\\s+update)\\b");
    /** Marker of a truncated statement text. */
    private static final String TRUNCATED = "…";

    @Override
    public String kind() {
        return KIND;
    }

    @Override
    public String title() {
        return "Read-write transactions that only read";
    }

    @Override
    public CorrelationTier minimumTier() {
        return CorrelationTier.REQUEST_ID;
    }

    @Override
    public Set<JournalSource> reads() {
        // Transactions give the boundaries, ORM the Hibernate work, SQL the statements that
        // could write outside Hibernate.
        return Set.of(JournalSource.ORM, JournalSource.TRANSACTION, JournalSource.SQL);
    }

    @Override
    public String notApplicable(InsightsSnapshot snapshot) {
        // Quarkus transactions are not recorded, so nothing can be judged there.
        return snapshot.stack() == InsightsStack.QUARKUS
                ? "Quarkus transactions are not recorded, so what happened inside them cannot be judged."
                : null;
    }

    @Override
    public Evaluation evaluate(InsightsSnapshot snapshot) {
        Map<String, Boundary> boundaries = new LinkedHashMap<>();
        long judged = 0;
        for (List<ProjectedRequest> group : snapshot.byRoute().values()) {
            for (ProjectedRequest request : group) {
                judged += judge(request, boundaries);
            }
        }
        List<Finding> findings = new ArrayList<>();
        long unjudgedCount = 0;
        boolean anyHibernate = false;
        for (Map.Entry<String, Boundary> entry : boundaries.entrySet()) {
            Boundary boundary = entry.getValue();
            // Any write by the method, in any execution, withdraws it. So does a method with no
            // candidate execution that did Hibernate work.
            if (boundary.wrote > 0 || boundary.otherWrote > 0 || !boundary.usedHibernate()) {
                continue;
            }
            anyHibernate = true;
            // Unjudged executions of non-candidate boundaries withdraw the method too, and they
            // are counted in the certainty note.
            if (boundary.unjudged > 0 || boundary.otherUnjudged > 0) {
                // A method with any unjudged execution is not reported.
                unjudgedCount += boundary.unjudged + boundary.otherUnjudged;
                continue;
            }
            if (boundary.clean > 0) {
                findings.add(finding(entry.getKey(), boundary, snapshot));
            }
        }
        // Stays null when no method was withdrawn. The note then reads, for example, "2 executions
        // … their methods are not reported."
        String certainty = unjudgedCount == 0 ? null
                : InsightText.counted(unjudgedCount, "execution") + " of read-write transactions "
                        + "could not be judged, since " + (unjudgedCount == 1 ? "it" : "they")
                        + " rolled back, never had Hibernate dirty-check an entity, or could not be"
                        + " placed against the request's statements, so "
                        + (unjudgedCount == 1 ? "its method is" : "their methods are")
                        + " not reported.";
        // anyHibernate is true as soon as one non-writing method used Hibernate, even if it was
        // later withdrawn.
        return new Evaluation(judged, findings, certainty, anyHibernate);
    }

    /**
     * Scores one request: returns 1 when at least one candidate execution ended CLEAN or WROTE,
     * else 0, so evaluate counts judged requests rather than executions.
     */
    private static long judge(ProjectedRequest request, Map<String, Boundary> boundaries) {
        long judged = 0;
        TransactionWindows windows = null;
        List<RuntimeEvent> sql = null;
        for (RuntimeEvent event : request.children(JournalSource.TRANSACTION)) {
            if (!(event.payload() instanceof TransactionPayload t) || t.readOnly()) {
                // Already read-only: nothing to recommend.
                continue;
            }
            if (t.method() == null || UNNAMED.equals(t.method())) {
                // A boundary without a method name cannot be recommended.
                continue;
            }
            // sql is set together with windows, so it is non-null whenever verdict runs.
            if (windows == null) {
                // Built once per request, only when a named boundary needs judging.
                windows = new TransactionWindows(request);
                sql = request.children(JournalSource.SQL);
            }
            // Boundaries are keyed by method name across all routes and requests. Insertion order
            // fixes the order of findings.
            Boundary boundary = boundaries.computeIfAbsent(t.method(), ignored -> new Boundary());
            Verdict verdict = verdict(event, t, windows, sql);
            if (candidate(t) && hibernateWorked(t)) {
                switch (verdict) {
                    case WROTE -> boundary.wrote++;
                    case UNJUDGED -> boundary.unjudged++;
                    case CLEAN -> {
                        boundary.clean++;
                        boundary.executions.add(new Execution(request, event, ormOf(request)));
                    }
                }
                // UNJUDGED executions are left out of the judged count.
                if (verdict != Verdict.UNJUDGED) {
                    judged++;
                }
            } else {
                // Other boundaries of the method still withdraw it when they write or cannot
                // be judged.
                switch (verdict) {
                    case WROTE -> boundary.otherWrote++;
                    case UNJUDGED -> boundary.otherUnjudged++;
                    case CLEAN -> {
                    }
                }
            }
        }
        // A request with two judged boundaries still adds only 1.
        return judged == 0 ? 0 : 1;
    }

    /** An independent, non-nested, read-write boundary: the shape the finding speaks of. */
    private static boolean candidate(TransactionPayload transaction) {
        return transaction.independent() && !transaction.nested() && !transaction.readOnly();
    }

    private static boolean hibernateWorked(TransactionPayload transaction) {
        return transaction.ormStatements() > 0
                || transaction.ormFlushes() > 0
                || transaction.ormDirtyEntities() > 0;
    }

    private static Verdict verdict(
            RuntimeEvent event,
            TransactionPayload transaction,
            TransactionWindows windows,
            List<RuntimeEvent> sql) {
        TransactionWindows.Window window = windows.of(event);
        // A boundary with a failing or independent boundary inside it cannot claim a write. It
        // falls through to UNJUDGED because nestedIn also makes it ambiguous.
        boolean nestedIn = window != null && containsAnotherTransaction(window, windows);
        // With no window, writes() answers false. The missing window then yields UNJUDGED below
        // rather than WROTE.
        if (!nestedIn && (transaction.ormDirtyEntities() > 0 || writes(window, sql))) {
            return Verdict.WROTE;
        }
        // A negative statement count means the ORM statements could not be counted.
        boolean unplaceable = transaction.ormStatements() < 0;
        // A candidate whose Hibernate work never flushed had no dirty checking to skip.
        boolean noOrmFlush = candidate(transaction)
                && hibernateWorked(transaction)
                && transaction.ormFlushes() <= 0;
        boolean ambiguous = nestedIn
                || unplaceable
                || noOrmFlush
                // A rollback undid whatever the boundary changed.
                || transaction.rolledBack()
                || transaction.rollbackOnly()
                || transaction.failureClass() != null
                // Statements can only be placed against a known, complete window.
                || window == null
                || !windows.complete()
                // Every ORM statement must be found among the traced statements of the window.
                || placedStatements(window, sql) < Math.max(0, transaction.ormStatements());
        if (ambiguous) {
            return Verdict.UNJUDGED;
        }
        // Every statement of the request must be placeable and readable.
        for (RuntimeEvent statement : sql) {
            if (!windows.canPlace(statement) || !readable(statement)) {
                return Verdict.UNJUDGED;
            }
        }
        return Verdict.CLEAN;
    }

    /** The executed statements whose completion falls inside this boundary's window. */
    private static long placedStatements(TransactionWindows.Window window, List<RuntimeEvent> sql) {
        long placed = 0;
        for (RuntimeEvent event : sql) {
            // Only executed statements with a known completion time count toward the ORM
            // statements.
            if (event.payload() instanceof SqlPayload payload
                    && payload.executed()
                    && payload.completedNanos() >= 0
                    && window.contains(event, payload.completedNanos())) {
                placed++;
            }
        }
        return placed;
    }

    /**
     * Whether another boundary lies inside this window that could commit or fail on its own:
     * an independent one, or one that rolled back or failed. Attribution by timestamp cannot
     * separate their statements.
     */
    private static boolean containsAnotherTransaction(
            TransactionWindows.Window window, TransactionWindows windows) {
        for (TransactionWindows.Window other : windows.windows()) {
            // Only windows lying wholly within this one are considered. A window with the same
            // bounds also counts.
            if (other == window
                    || other.startNanos() < window.startNanos()
                    || other.endNanos() > window.endNanos()) {
                continue;
            }
            TransactionPayload t = other.transaction();
            if (t.independent()
                    || t.rolledBack()
                    || t.rollbackOnly()
                    || t.failureClass() != null) {
                return true;
            }
        }
        return false;
    }

    /** Did this boundary issue a statement that could have changed a row? Without a window, no. */
    private static boolean writes(TransactionWindows.Window window, List<RuntimeEvent> sql) {
        if (window == null) {
            return false;
        }
        for (RuntimeEvent event : sql) {
            // Unlike placedStatements, a statement that was not executed still counts as a write
            // here.
            if (event.payload() instanceof SqlPayload payload
                    && payload.completedNanos() >= 0
                    && window.contains(event, payload.completedNanos())
                    && mayWrite(payload.sql())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only a statement with text that is present and not truncated can be judged by
     * {@link #mayWrite(String)}.
     */
    private static boolean readable(RuntimeEvent statement) {
        return statement.payload() instanceof SqlPayload sql
                && sql.sql() != null
                && !sql.sql().isBlank()
                && !sql.sql().contains(TRUNCATED);
    }

    /**
     * May this statement change a row? Only a statement starting with a reading or
     * transaction-control word, holding a single statement and containing no write word
     * answers no; anything that cannot be read counts as a possible write.
     */
    static boolean mayWrite(String sql) {
        String statement = leadingStatement(sql);
        // Null input, input with nothing after the comments, and an unterminated comment all come
        // through as empty, which counts as a write.
        if (statement.isEmpty()) {
            return true;
        }
        int index = 0;
        // The leading word ends at the first non-letter. "select*from t" gives "select". A
        // statement opening with a quote or digit gives "", which is not in READ_FIRST.
        while (index < statement.length() && Character.isLetter(statement.charAt(index))) {
            index++;
        }
        String trimmed = statement.stripTrailing();
        // One trailing semicolon is allowed; any other means a further statement follows.
        boolean multiStatement = trimmed.endsWith(";")
                ? trimmed.substring(0, trimmed.length() - 1).contains(";")
                : trimmed.contains(";");
        // The text is already lower-cased, so the lower-case pattern matches any case. "with x as
        // (delete …)" starts with a read word but is caught by WRITE_ANYWHERE. So is "select …
        // into".
        return !READ_FIRST.contains(statement.substring(0, index))
                || multiStatement
                || WRITE_ANYWHERE.matcher(statement).find();
    }

    /**
     * The lower-cased statement from its first token on, with whitespace, opening parentheses
     * and SQL comments stepped over. An unterminated comment yields an empty string, which
     * {@link #mayWrite(String)} treats as a possible write.
     */
    private static String leadingStatement(String sql) {
        if (sql == null) {
            return "";
        }
        String lower = sql.toLowerCase(Locale.ROOT);
        int index = 0;
        while (index < lower.length()) {
            char c = lower.charAt(index);
            // Opening parentheses are skipped, so "(select 1)" is judged by "select".
            if (Character.isWhitespace(c) || c == '(') {
                index++;
            } else if (lower.startsWith("/*", index)) {
                int end = lower.indexOf("*/", index + 2);
                if (end < 0) {
                    return "";
                }
                index = end + 2;
            } else if (lower.startsWith("--", index)) {
                // A line comment with no newline after it leaves nothing to read, so it yields
                // empty like an unterminated block comment.
                int end = lower.indexOf('\n', index);
                if (end < 0) {
                    return "";
                }
                index = end + 1;
            } else {
                break;
            }
        }
        return lower.substring(index);
    }

    private static Orm ormOf(ProjectedRequest request) {
        // The session's size is the most entities in context during any ORM event, not a sum;
        // the Hibernate time is summed.
        int entities = -1;
        long hibernateNanos = 0;
        for (RuntimeEvent event : request.children(JournalSource.ORM)) {
            if (event.payload() instanceof OrmPayload orm) {
                entities = Math.max(entities, orm.entitiesInContext());
                hibernateNanos += orm.hibernateNanos();
            }
        }
        return new Orm(entities, hibernateNanos);
    }

    private Finding finding(String method, Boundary boundary, InsightsSnapshot snapshot) {
        // Fewer than MIN_EXECUTIONS clean executions still yield a finding, but one marked as not
        // certain.
        boolean certain = boundary.clean >= MIN_EXECUTIONS;
        String summary = "`" + method + "` ran "
                + InsightText.counted(boundary.clean, "read-write transaction")
                + " that changed no entity and issued no write.";
        if (!certain) {
            summary += " Reported from " + MIN_EXECUTIONS + " transactions.";
        }
        List<List<String>> rows = new ArrayList<>();
        // One row per clean execution, in the order the executions were recorded.
        for (Execution execution : boundary.executions) {
            rows.add(List.of(
                    execution.request.requestId(),
                    execution.request.route(),
                    execution.orm.entities() < 0 ? "" : String.valueOf(execution.orm.entities()),
                    InsightText.millis(execution.orm.flushNanos()),
                    InsightText.millis(Math.max(0, execution.transaction.durationNanos()))));
        }
        List<String> caveats = new ArrayList<>();
        caveats.add("Based on the retained window only; a method that writes for other inputs"
                + " must stay read-write.");
        caveats.add("Judged from the Hibernate work and the statements SQL Trace recorded on the"
                + " transaction's thread while it was active; a write on another thread or"
                + " connection, through a data source SQL Trace does not wrap, inside a function a"
                + " query calls, or to a resource that is not a database, such as a message broker,"
                + " is not seen.");
        if (snapshot.stack() == InsightsStack.SPRING_WEBFLUX) {
            caveats.add("A reactive transaction belongs to a request only when its pipeline carried"
                    + " the request's context to the thread it began on.");
        }
        return new Finding(
                InsightText.stableHash(method),
                method,
                certain,
                summary,
                boundary.clean,
                boundary.clean,
                List.of(
                        "Declare `@Transactional(readOnly = true)` if the method never writes."
                                + " Spring then puts the Hibernate session in manual flush mode and"
                                + " read-only default, so Hibernate skips dirty checking.",
                        "Keep it read-write if inputs can make it write."),
                boundary.executions.stream()
                        .map(execution -> execution.request.requestId())
                        .distinct()
                        .limit(3)
                        .toList(),
                List.of(
                        "Request",
                        "Route",
                        "Entities in the session",
                        "Flush time (ms)",
                        "Transaction (ms)"),
                rows,
                caveats);
    }

    private enum Verdict {
        CLEAN,
        WROTE,
        UNJUDGED
    }

    /**
     * entities is -1 when the request had no ORM event.
     */
    private record Orm(int entities, long flushNanos) {
    }

    private record Execution(
            ProjectedRequest request, RuntimeEvent transaction, Orm orm) {
    }

    /**
     * Tallies of one method name over every request in the snapshot. The first three counters
     * cover candidate executions with Hibernate work only; the "other" counters cover the rest.
     */
    private static final class Boundary {

        private int clean;
        private int wrote;
        /** Candidate transactions of the method that could not be judged. */
        private int unjudged;
        /** Writes by the method's other, non-candidate transactions. */
        private int otherWrote;
        /**
         * Unjudged executions of the method's non-candidate transactions.
         */
        private int otherUnjudged;
        private final List<Execution> executions = new ArrayList<>();

        /**
         * True only when some candidate execution did Hibernate work, whatever its verdict.
         */
        boolean usedHibernate() {
            return clean + wrote + unjudged > 0;
        }
    }
}
