package io.github.bratevio.bootui.engine.insights;

import io.github.bratevio.bootui.engine.journal.JournalSource;
import io.github.bratevio.bootui.engine.journal.RuntimeEvent;
import io.github.bratevio.bootui.engine.journal.SqlPayload;
import io.github.bratevio.bootui.engine.sqltrace.SqlRowLimits;
import io.github.bratevio.bootui.engine.sqltrace.SqlShapes;
import io.github.bratevio.bootui.engine.web.CorrelationTier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Finds SQL that limits its rows without an {@code ORDER BY}.
 *
 * <p>The page is only defined by an order: without one the database may answer the same request
 * with different rows.
 *
 * <p>These forms are left out rather than reported:
 *
 * <ul>
 *   <li>set operations;
 *   <li>statements that project only constants or aggregates;
 *   <li>a row limit without an offset over an equality-only WHERE such as
 *       {@code where a = ? and b = ? limit ?}, which is read as a key lookup. That drops the first
 *       page of a pageable query filtered only by equalities.
 * </ul>
 *
 * Statements recorded when they are prepared (Quarkus records those) are tallied rather than counted.
 */
public final class PagedWithoutOrder implements Observation {

  public static final String KIND = "paged-without-order";

  /** Repetition needed before a route is reported as a pattern rather than a single occurrence. */
  static final int MIN_REQUESTS = 2;

  @Override
  public String kind() {
    return KIND;
  }

  @Override
  public String title() {
    return "Paged without ORDER BY";
  }

  @Override
  public CorrelationTier minimumTier() {
    return CorrelationTier.REQUEST_ID;
  }

  @Override
  public Set<JournalSource> reads() {
    return Set.of(JournalSource.SQL);
  }

  @Override
  public Evaluation evaluate(InsightsSnapshot snapshot) {
    Tally tally = new Tally();
    // One analysis per distinct statement, shared across routes.
    Map<String, SqlRowLimits.Analysis> analyses = new HashMap<>();
    List<Finding> findings = new ArrayList<>();
    for (var route : snapshot.byRoute().entrySet()) {
      // Statements are grouped by fingerprint per route, in first-seen order, which is also the
      // order of the findings.
      Map<String, Group> groups = new LinkedHashMap<>();
      for (ProjectedRequest request : route.getValue()) {
        // Runs are per request, so ten executions in one request make one run with ten executions,
        // not ten requests.
        Map<String, Group.Run> runs = new LinkedHashMap<>();
        for (RuntimeEvent child : request.children(JournalSource.SQL)) {
          if (!(child.payload() instanceof SqlPayload payload)) {
            continue;
          }
          // Failed statements and those of unknown provenance are not judged.
          if (payload.failed() || payload.provenance() == SqlPayload.Provenance.UNKNOWN) {
            continue;
          }
          var analysis = analyses.computeIfAbsent(payload.sql(), SqlRowLimits::analyze);
          if (!candidate(analysis, tally, payload.provenance() == SqlPayload.Provenance.PREPARATION)) {
            continue;
          }
          String fingerprint = SqlShapes.fingerprint(payload.sql());
          groups.computeIfAbsent(fingerprint, key -> new Group(InsightText.statement(payload.sql())));
          runs.computeIfAbsent(fingerprint, key -> new Group.Run(request.requestId())).add(payload.callSite());
        }
        // Runs are merged only after the request ends, so each request adds at most one run per
        // fingerprint.
        runs.forEach((fingerprint, run) -> groups.get(fingerprint).runs.add(run));
      }
      // Every group becomes a finding, single-request ones included, with pattern false below the
      // threshold. The route's request count is the measured total.
      groups.forEach((fingerprint, group) ->
          findings.add(finding(route.getKey(), fingerprint, group, route.getValue().size())));
    }
    // Measured is every request in the snapshot. The reason is null when nothing was left out.
    return new Evaluation(snapshot.requests().size(), findings, tally.reason());
  }

  private static boolean candidate(SqlRowLimits.Analysis analysis, Tally tally, boolean preparation) {
    // Completeness is checked first, so an unreadable statement never reaches the other tests.
    // Prepared ones are excluded but not tallied.
    if (!analysis.complete()) {
      // An incomplete statement may have its order clause past the cut, so it is never reported;
      // executed SELECTs among them are tallied so the exclusion is stated.
      if (analysis.select() && !preparation) {
        tally.unreadable(analysis.incompleteReason());
      }
      return false;
    }
    if (!analysis.select()) {
      return false;
    }
    if (analysis.setOperation()) {
      // Set operations are not read; executed ones are tallied so the exclusion is stated.
      if (!preparation) {
        tally.setOperations++;
      }
      return false;
    }
    // A row limit without an offset over an equality-only WHERE is read as a key lookup and left out.
    boolean reportable = analysis.rowLimit() && !analysis.orderBy() && !analysis.constantOrAggregateProjection()
        && (analysis.offset() || !analysis.equalityOnlyWhere());
    // Prepared statements are tallied only when the same statement, executed, would have been a
    // finding.
    if (reportable && preparation) {
      // A prepared statement is logged when it is prepared, not when it runs: the same wording
      // that is a finding for an executed statement is a maybe here.
      tally.prepared++;
      return false;
    }
    return reportable;
  }

  private Finding finding(String route, String fingerprint, Group group, long requests) {
    int repeated = group.runs.size();
    // The threshold counts requests, not executions. One request running the statement five times
    // is still not a pattern.
    boolean pattern = repeated >= MIN_REQUESTS;
    long executions = group.runs.stream().mapToLong(r -> r.executions).sum();
    String unit = InsightText.unit(route);
    String text = pattern
        ? "`"
            + route
            + "` ran a statement that limits rows without an `ORDER BY`, "
            + InsightText.counted(executions, "time")
            + " in "
            + InsightText.counted(repeated, unit)
            + "."
            // Below the repetition threshold, the message says how many requests are needed.
        : "`"
            + route
            + "`: "
            + repeated
            + " of "
            + MIN_REQUESTS
            + " "
            + unit
            + "s"
            + " needed to report a statement that limits rows without an `ORDER BY`.";
    // Requests with the most executions first.
    group.runs.sort((a, b) -> Integer.compare(b.executions, a.executions));
    return new Finding(
        route + ":" + InsightText.stableHash(fingerprint),
        route,
        pattern,
        text,
        requests,
        repeated,
        List.of(
            "Add a deterministic `ORDER BY`, with a unique key last, to paged queries; with Spring Data, pass a sorted `Pageable` or a `Sort`.",
            "If the rows are meant to be arbitrary, such as a sample, this is expected."),
        group.runs.stream().limit(3).map(r -> r.requestId).toList(),
        List.of("Request", "Executions", "Call site", "Statement"),
        group.runs.stream()
            .map(r -> List.of(
                r.requestId,
                String.valueOf(r.executions),
                r.callSite == null ? "" : r.callSite,
                group.sql))
            .toList(),
        List.of(
            "A statement that limits its rows over an equality-only filter, such as `where a = ? and b = ? limit ?`, is read as a key lookup and not reported, which includes the first page of a pageable query filtered only by equalities.",
            "Statements that are truncated, or that this check cannot read, are left out; Oracle `ROWNUM` wrappers are not read.",
            "The rows may be intentionally arbitrary: verify against the query before changing it."));
  }

  private static final class Group {
    final String sql;
    final List<Run> runs = new ArrayList<>();

    Group(String sql) {
      this.sql = sql;
    }

    /** One request's executions of the statement, with the first recorded call site as the example. */
    static final class Run {
      final String requestId;
      int executions;
      String callSite;

      Run(String requestId) {
        this.requestId = requestId;
      }

      void add(String site) {
        executions++;
        // The first non-null site is kept, and later different sites are ignored. A null site
        // leaves the slot open for the next execution.
        if (callSite == null) {
          callSite = site;
        }
      }
    }
  }

  /**
   * Counts the statements left out and says why, so the exclusion is stated rather than silent.
   */
  private static final class Tally {
    int unreadable;
    String firstReason;
    int setOperations;
    int prepared;

    void unreadable(String reason) {
      unreadable++;
      // Only the first reason is kept, however many statements were unreadable.
      if (firstReason == null) {
        firstReason = reason;
      }
    }

    String reason() {
      List<String> parts = new ArrayList<>();
      if (unreadable > 0) {
        parts.add(InsightText.counted(unreadable, "SELECT") + " could not be read and "
            + (unreadable == 1 ? "is" : "are") + " not counted, the first because: " + firstReason);
      }
      if (setOperations > 0) {
        parts.add(InsightText.counted(setOperations, "statement")
            + " with a UNION, INTERSECT, or EXCEPT "
            + (setOperations == 1 ? "is" : "are") + " not read.");
      }
      if (prepared > 0) {
        parts.add(InsightText.counted(prepared, "prepared Hibernate statement")
            + " that limits rows without an `ORDER BY` is not counted: Quarkus records a statement when it is prepared,"
            + " which does not show it ran.");
      }
      // Null means nothing was excluded, which the evaluation reports as no exclusion note.
      return parts.isEmpty() ? null : String.join(" ", parts);
    }
  }
}
