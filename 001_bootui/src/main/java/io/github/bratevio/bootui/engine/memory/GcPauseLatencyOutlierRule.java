/*
 * Defines a memory rule that judges only the latest GC pause duration, read from the context's
 * runtime snapshot. Evaluation returns one of three outcomes, checked in order: skipped when the
 * reading is negative, pass below the threshold, and otherwise a violation that names the
 * collector when one is known. The class itself holds no state beyond its constant, and the
 * metadata handed to the parent constructor describes the rule.
 */
package io.github.bratevio.bootui.engine.memory;

import io.github.bratevio.bootui.core.dto.MemoryRuleResultDto;

final class GcPauseLatencyOutlierRule extends AbstractMemoryRule {

  /**
   * This is an inclusive bound: a pause of exactly 1000 ms is reported, while 999 ms passes.
   */
  private static final long PAUSE_THRESHOLD_MILLIS = 1_000L;

  GcPauseLatencyOutlierRule() {
    super(
        new MemoryRuleDefinition(
            "MEM-GC-006",
            "Most recent GC pause was an outlier",
            MemoryCategory.GC_CONFIGURATION,
            "MEDIUM",
            "Reads the duration of the single most recent garbage collection via"
                + " com.sun.management.GarbageCollectorMXBean.getLastGcInfo() and flags when that one pause"
                + " exceeds 1000 ms. This complements the lifetime and recent GC-overhead-ratio checks"
                + " (MEM-GC-002/MEM-GC-003): a JVM can stay well under those ratio thresholds on average"
                + " while still hiding one catastrophic outlier pause, and a single long stop-the-world"
                + " pause can itself cause a request-latency spike or health-check timeout even when"
                + " overall GC overhead looks healthy. This is a single-sample reading taken fresh on"
                + " every scan, not a cross-scan trend.",
            "Capture GC logs (-Xlog:gc*:file=gc.log:time,level,tags) around the outlier and check the"
                + " reported cause; consider a lower-pause-target collector (G1's -XX:MaxGCPauseMillis,"
                + " ZGC, or Shenandoah) or reduce the allocation/promotion rate that triggered the long"
                + " pause.",
            "https://docs.oracle.com/en/java/javase/21/docs/api/java.management/java/lang/management/GarbageCollectorMXBean.html"));
  }

  @Override
  MemoryRuleResultDto evaluateRule(MemoryContext context) {
    long pauseMillis = context.runtime().lastGcPauseMillis();
    // Any negative reading is treated as no data, so the rule skips instead of judging. This check
    // must run first, or a negative value would fall into the pass branch.
    if (pauseMillis < 0L) {
      return skipped(
          "The most recent GC pause duration is not available (requires a HotSpot JVM and at least"
              + " one collection since JVM start).");
    }
    if (pauseMillis < PAUSE_THRESHOLD_MILLIS) {
      return pass();
    }
    String collectorName = context.runtime().lastGcPauseCollectorName();
    // A null or blank name gives an empty suffix, so a 1500 ms pause reads "took 1500 ms, a
    // single-pause..." with no collector in parentheses.
    String collectorNote =
        collectorName == null || collectorName.isBlank() ? "" : " (" + collectorName + ")";
    return violation(
        "The most recent GC pause took "
            + pauseMillis
            + " ms"
            + collectorNote
            + ", a single-pause outlier at or above the 1000 ms threshold; this can cause a latency"
            + " spike independent of average GC overhead.");
  }
}
