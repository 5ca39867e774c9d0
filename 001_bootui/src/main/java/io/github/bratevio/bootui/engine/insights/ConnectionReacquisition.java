/*
 * Scans each route's requests for a Hibernate session that acquired a JDBC connection two or more
 * times, and turns each route with at least one such request into a finding with one table row per
 * request. evaluate walks the routes and asks worstSession for the busiest session in each
 * request. Every request with any ORM event counts as measured. When SQL and transaction evidence
 * is usable, worstSession also gathers up to three call sites of statements run after that
 * session's thread's first transaction ended. finding then sorts the hits and builds the summary,
 * headers, rows, advice and notes.
 */
package io.github.bratevio.bootui.engine.insights;

import io.github.bratevio.bootui.engine.correlation.ExecutionIds;
import io.github.bratevio.bootui.engine.journal.JournalSource;
import io.github.bratevio.bootui.engine.journal.OrmPayload;
import io.github.bratevio.bootui.engine.journal.RuntimeEvent;
import io.github.bratevio.bootui.engine.journal.SqlPayload;
import io.github.bratevio.bootui.engine.web.CorrelationTier;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Finds routes where one Hibernate session acquired a JDBC connection more than once. It reports the
 * acquisition count and the time spent acquiring, never how long a connection was <em>held</em>.
 */
public final class ConnectionReacquisition implements Observation {

  public static final String KIND = "connection-reacquisition";
  /**
   * A request is a hit only when its worst session acquired at least this many connections, so a
   * single acquisition is never reported.
   */
  static final int MIN_ACQUISITIONS = 2;
  /**
   * Hits needed on one route before the finding is marked a pattern; fewer hits still produce a
   * finding, and its text says how many are needed.
   */
  static final int MIN_REQUESTS = 3;
  /**
   * Cap on the call sites shown in one request's row.
   */
  private static final int MAX_CALL_SITES = 3;

  @Override
  public String kind() { return KIND; }

  @Override
  public String title() { return "Connections re-acquired in a session"; }

  @Override
  public CorrelationTier minimumTier() { return CorrelationTier.REQUEST_ID; }

  @Override
  public Set<JournalSource> reads() { return Set.of(JournalSource.ORM); }

  @Override
  public Set<JournalSource> optionalReads() {
    // Call sites need which statements ran after the first transaction, so both sources are needed
    // together; without them the finding is still reported, just without that column.
    return Set.of(JournalSource.SQL, JournalSource.TRANSACTION);
  }

  @Override
  public Evaluation evaluate(InsightsSnapshot snapshot) {
    // Call sites are tried only when both the SQL and transaction journals exist and dropped no
    // events, and never on Quarkus, because a lost event could hide a statement or a transaction
    // boundary.
    boolean placeable = snapshot.stack() != InsightsStack.QUARKUS
        && snapshot.available(JournalSource.SQL)
        && snapshot.available(JournalSource.TRANSACTION)
        && snapshot.dropped(JournalSource.SQL) == 0
        && snapshot.dropped(JournalSource.TRANSACTION) == 0;
    List<Finding> findings = new ArrayList<>();
    long measured = 0;
    for (var route : snapshot.byRoute().entrySet()) {
      List<Reacquired> hits = new ArrayList<>();
      long dataRequests = 0;
      for (ProjectedRequest request : route.getValue()) {
        // A request with no ORM payload yields null and is skipped, so it counts toward neither
        // the measured total nor the hits.
        Reacquired worst = worstSession(request, placeable);
        if (worst == null) {
          continue;
        }
        // The route's denominator counts every request that used the ORM, including those with one
        // acquisition.
        dataRequests++;
        if (worst.acquisitions >= MIN_ACQUISITIONS) {
          hits.add(worst);
        }
      }
      // measured adds up ORM-using requests across all routes, including routes that produce no
      // finding.
      measured += dataRequests;
      if (!hits.isEmpty()) {
        findings.add(finding(snapshot, route.getKey(), hits, dataRequests, placeable));
      }
    }
    return new Evaluation(measured, findings);
  }

  private Finding finding(
      InsightsSnapshot snapshot,
      String route,
      List<Reacquired> hits,
      long measured,
      boolean placeable) {
    // Sorts by acquisitions descending, then acquisition time descending. For example, (3, 5ms),
    // (2, 20ms), (3, 9ms) becomes (3, 9ms), (3, 5ms), (2, 20ms). The worst count read from
    // hits.get(0) and the three example ids depend on this order.
    hits.sort(Comparator.comparingInt((Reacquired r) -> r.acquisitions).reversed()
        .thenComparing(Comparator.comparingLong((Reacquired r) -> r.acquisitionNanos).reversed()));
    String unit = InsightText.unit(route);
    boolean pattern = hits.size() >= MIN_REQUESTS;
    long withCallSites = hits.stream().filter(r -> !r.callSites.isEmpty()).count();
    long unplaced = hits.stream().filter(r -> !r.placed).count();
    // The call-site column appears only when some hit recorded a site; in it, a placed hit with no
    // later statement shows "-" and an unplaced hit shows "not placed".
    boolean showSites = withCallSites > 0;
    List<String> headers = new ArrayList<>(List.of(
        "Request", "Acquisitions", "Acquisition time (ms)", "Session SQL"));
    if (showSites) {
      headers.add("Call sites after the first transaction");
    }
    List<List<String>> rows = new ArrayList<>();
    for (Reacquired r : hits) {
      List<String> row = new ArrayList<>(List.of(
          r.requestId,
          String.valueOf(r.acquisitions),
          InsightText.millis(r.acquisitionNanos),
          String.valueOf(Math.max(0, r.statements))));
      if (showSites) {
        row.add(!r.placed
            ? "not placed"
            : r.callSites.isEmpty() ? "-" : String.join(", ", r.callSites));
      }
      rows.add(row);
    }
    List<String> notes = new ArrayList<>(List.of(
        "Counts Hibernate's connection acquisition callbacks, not the pool's borrow count or how long a connection was held.",
        "JTA and DELAYED_ACQUISITION_AND_RELEASE_AFTER_STATEMENT connection handling legitimately re-acquire a connection for each statement, and work Hibernate runs on a connection of its own, such as a table-based identifier generator, is counted as an acquisition too."));
    // This note is added only on Spring MVC.
    if (snapshot.stack() != InsightsStack.SPRING_WEBFLUX && snapshot.stack() != InsightsStack.QUARKUS) {
      notes.add("See `lazy-sql-after-handler` when the extra acquisitions happen while the response is written.");
    }
    // A run that could not place anything gets one general note; otherwise only the requests left
    // unplaced are counted in the note.
    if (!placeable) {
      notes.add("Call sites are omitted: they need recorded SQL and transactions, and this run's transaction or SQL evidence is missing or incomplete.");
    } else if (unplaced > 0) {
      notes.add("Call sites are omitted for " + InsightText.counted(unplaced, unit)
          + " whose statements could not be placed against a transaction: none was recorded, or a transaction or statement had no monotonic time.");
    }
    if (showSites) {
      notes.add("Call sites are the statements the "
          + unit
          + " ran after its first transaction ended, up to "
          + MAX_CALL_SITES
          + " for each, whichever Hibernate session or JDBC client issued them.");
    }
    // True only on Spring MVC; selects which wording of the first advice line is used.
    boolean openInView = snapshot.stack() != InsightsStack.SPRING_WEBFLUX && snapshot.stack() != InsightsStack.QUARKUS;
    int worst = hits.get(0).acquisitions;
    // With hits of 4, 3 and 2 acquisitions out of 10 measured requests, the text reads "up to 4
    // times ... in 3 of" the 10 requests and is a pattern. With only 2 hits, the sentence about
    // the threshold of 3 is appended.
    return new Finding(
        route,
        route,
        pattern,
        "`"
            + route
            + "` borrowed a JDBC connection up to "
            + worst
            + " times in one Hibernate session, in "
            + hits.size()
            + " of "
            + InsightText.counted(measured, unit)
            + (pattern ? "." : ". " + MIN_REQUESTS + " " + unit + "s with " + MIN_ACQUISITIONS + " acquisitions or more are needed to call it a pattern."),
        measured,
        hits.size(),
        List.of(
            openInView
                ? "Run the reads in one transaction (or fetch what the view needs in the handler); with open-in-view the view's lazy loading re-borrows connections."
                // Without open-in-view, reads outside a transaction are the usual cause.
                : "Run the reads in one transaction (or fetch what the response needs in the handler); reads outside a transaction re-borrow a connection each time.",
            "With `hibernate.connection.provider_disables_autocommit=true` and a pool that disables auto-commit, Hibernate delays acquisition until the first statement."),
        hits.stream().limit(3).map(r -> r.requestId).toList(),
        headers,
        rows,
        notes);
  }

  /** The session that borrowed the most connections in one request, or null if it never used the ORM. */
  private static Reacquired worstSession(ProjectedRequest request, boolean placeable) {
    // Keeps the payload with the most acquisitions, with ties going to the longer acquisition
    // time; on an exact tie the first one seen stays.
    OrmPayload worst = null;
    String worstThread = null;
    for (RuntimeEvent orm : request.children(JournalSource.ORM)) {
      if (orm.payload() instanceof OrmPayload payload
          && (worst == null
          || payload.connectionAcquisitions() > worst.connectionAcquisitions()
          || payload.connectionAcquisitions() == worst.connectionAcquisitions()
          && payload.acquisitionNanos() > worst.acquisitionNanos())) {
        worst = payload;
        // The chosen session's thread is kept so the call sites are measured against that thread's
        // first transaction.
        worstThread = orm.thread();
      }
    }
    if (worst == null) {
      return null;
    }
    // A negative acquisition time is clamped to 0.
    Reacquired result = new Reacquired(
        request.requestId(), worst.connectionAcquisitions(), Math.max(0, worst.acquisitionNanos()), worst.statements());
    // Call sites only matter for a request that re-borrowed at all, so a single acquisition skips them.
    if (placeable && worst.connectionAcquisitions() >= MIN_ACQUISITIONS) {
      // placed stays false when this step is skipped.
      callSitesAfterFirstTransaction(request, worstThread, result);
    }
    return result;
  }

  private static void callSitesAfterFirstTransaction(ProjectedRequest request, String thread, Reacquired into) {
    TransactionWindows transactions = new TransactionWindows(request);
    TransactionWindows.Window first = transactions.first(thread);
    // Without a first transaction on that thread, or with incomplete windows, the method returns
    // early, leaving placed false and no call sites.
    if (first == null || !transactions.complete()) {
      return;
    }
    // The statements the request ran after the session's first transaction ended, with the code
    // that issued them. A statement that cannot be placed against the transactions could be on
    // either side, so finding one leaves the request unplaced.
    Set<String> sites = new LinkedHashSet<>();
    for (RuntimeEvent sql : request.children(JournalSource.SQL)) {
      // Only executed statements on the request's own, non-async execution are considered.
      if (sql.payload() instanceof SqlPayload statement
          && statement.executed()
          && !ExecutionIds.isAsync(sql.executionId())) {
        // One statement that cannot be placed abandons the whole request, so it is reported as
        // unplaced rather than with a partial list.
        if (!transactions.canPlace(sql)) {
          return;
        }
        // A statement counts only when it completed strictly after the first window ended and has
        // a call site; the LinkedHashSet drops repeats and keeps first-seen order.
        if (statement.completedNanos() > first.endNanos() && statement.callSite() != null) {
          sites.add(statement.callSite());
        }
      }
    }
    // Reached only when every statement was placed; the first three distinct sites are kept.
    into.placed = true;
    sites.stream().limit(MAX_CALL_SITES).forEach(into.callSites::add);
  }

  /**
   * One request's result: its counts are fixed at construction, while callSites and placed are
   * filled in afterwards by callSitesAfterFirstTransaction.
   */
  private static final class Reacquired {
    final String requestId;
    final int acquisitions;
    final long acquisitionNanos;
    final int statements;
    final List<String> callSites = new ArrayList<>();
    /** True once the request's statements were placed against its transactions. */
    boolean placed;

    Reacquired(String requestId, int acquisitions, long acquisitionNanos, int statements) {
      this.requestId = requestId;
      this.acquisitions = acquisitions;
      this.acquisitionNanos = acquisitionNanos;
      this.statements = statements;
    }
  }
}
