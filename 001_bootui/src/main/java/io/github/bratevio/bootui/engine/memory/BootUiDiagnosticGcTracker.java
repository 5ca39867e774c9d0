/*
 * Measures garbage-collection activity inside nested diagnostic windows and keeps apart the
 * explicit full GCs that land outside them. run and runThrowing bracket an action with begin and
 * end. Only the outermost begin takes a before sample and event, and the matching end passes them
 * with fresh ones to recordWindow, which adds counter deltas to saturating cumulative totals and
 * appends a bounded window. JMX notifications on the shared instance reach recordGcNotification,
 * which drops GCs absorbed by the open window, explained by a retained window, or already stored,
 * and keeps the rest in a second bounded deque. A counter that goes backwards resets all totals
 * and bumps the epoch, and snapshot reads them under the same lock.
 */
package io.github.bratevio.bootui.engine.memory;

import com.sun.management.GarbageCollectionNotificationInfo;
import com.sun.management.GcInfo;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.openmbean.CompositeData;

/**
 * Aggregates GC activity observed during BootUI-owned diagnostic windows and tracks explicit GCs
 * that happened outside of them. Cumulative totals start at zero.
 */
public final class BootUiDiagnosticGcTracker {

  /**
   * Cap shared by both deques: past 128 entries the oldest diagnostic window is discarded, and the
   * oldest external explicit GC is folded into the evicted counters.
   */
  private static final int MAX_RETAINED_WINDOWS = 128;

  /** Process-wide tracker attached to the JVM's GC notifications. */
  public static final BootUiDiagnosticGcTracker SHARED = createShared();

  /**
   * May yield null, in which case a window carries no counter deltas and only its event is
   * considered.
   */
  private final Supplier<MemoryContext.GcSample> sampleSupplier;
  private final Supplier<MemoryContext.GcEvent> eventSupplier;
  /**
   * Nesting depth of begin calls; sampling happens only on the 0 to 1 and 1 to 0 transitions.
   */
  private int activeDepth;
  /**
   * Null when no window is open or the supplier failed; isInActiveDiagnosticWindow then treats
   * every explicit GC as belonging to the open window.
   */
  private MemoryContext.GcSample activeBeforeSample;
  private MemoryContext.GcEvent activeBeforeEvent = MemoryContext.GcEvent.unavailable();
  /**
   * Incremented by each reset so snapshot consumers can tell that the totals restarted from zero.
   */
  private long epoch;
  private int recordedWindows;
  /**
   * Decides whether an empty explicit-GC result is reported as none or as unobserved; SHARED
   * starts false until a listener attaches or a notification arrives.
   */
  private boolean notificationsObserved;
  private long cumulativeGcTimeMillis;
  private long cumulativeGcCount;
  private final Map<String, Long> cumulativePerCollectorCounts = new HashMap<>();
  private MemoryContext.GcEvent latestEvent = MemoryContext.GcEvent.unavailable();
  /**
   * -1 means no event end time has been recorded in this epoch.
   */
  private long maxEndTimeMillis = -1L;

  /** Bounded, ordered diagnostic windows used to attribute explicit GC notifications. */
  private final Deque<DiagnosticWindow> diagnosticWindows = new ArrayDeque<>();

  /** Explicit GC notifications that did not fall inside a diagnostic window. */
  private final Deque<ExternalExplicitGcEvent> externalExplicitGcs = new ArrayDeque<>();

  /**
   * Running totals for explicit GCs evicted from the bounded deque, so counts and durations
   * survive eviction; the -1 maximum means nothing was evicted.
   */
  private long evictedExplicitGcCount;
  private long evictedExplicitGcMaxDurationMillis = -1L;
  private long evictedExplicitGcTotalDurationMillis;

  /**
   * With a null sample and an unavailable event, each window only increments recordedWindows,
   * since recordWindow has nothing to compare.
   */
  public BootUiDiagnosticGcTracker() {
    this(
        () -> null,
        MemoryContext.GcEvent::unavailable,
        /* notificationsObserved= */ true);
  }

  BootUiDiagnosticGcTracker(
      Supplier<MemoryContext.GcSample> sampleSupplier,
      Supplier<MemoryContext.GcEvent> eventSupplier) {
    this(sampleSupplier, eventSupplier, /* notificationsObserved= */ true);
  }

  BootUiDiagnosticGcTracker(
      Supplier<MemoryContext.GcSample> sampleSupplier,
      Supplier<MemoryContext.GcEvent> eventSupplier,
      boolean notificationsObserved) {
    this.sampleSupplier = Objects.requireNonNull(sampleSupplier, "sampleSupplier");
    this.eventSupplier = Objects.requireNonNull(eventSupplier, "eventSupplier");
    this.notificationsObserved = notificationsObserved;
  }

  /**
   * Reads real counters through MemoryCollector and starts unobserved, so an explicit-GC count of
   * zero stays "unobserved" unless a listener attaches.
   */
  private static BootUiDiagnosticGcTracker createShared() {
    BootUiDiagnosticGcTracker tracker =
        new BootUiDiagnosticGcTracker(
            MemoryCollector::currentGcSample,
            () -> MemoryCollector.readLastGcEvent().asGcEvent(),
            /* notificationsObserved= */ false);
    tracker.attachJvmNotificationListeners();
    return tracker;
  }

  private void attachJvmNotificationListeners() {
    try {
      int observedCollectors = 0;
      for (GarbageCollectorMXBean bean : ManagementFactory.getGarbageCollectorMXBeans()) {
        if (bean instanceof NotificationEmitter emitter) {
          try {
            // Registered with no filter or handback, so onJmxNotification must filter by
            // notification type itself.
            emitter.addNotificationListener(this::onJmxNotification, null, null);
            observedCollectors++;
          } catch (RuntimeException ignored) {
            // Skip a collector that refuses the listener; the others are still observed.
          }
        }
      }
      // Marked observed only if at least one collector accepted the listener.
      if (observedCollectors > 0) {
        setNotificationsObserved(true);
      }
    } catch (RuntimeException | LinkageError ignored) {
      // Notifications then stay marked as unobserved.
    }
  }

  /**
   * Runs on the JMX notification thread; recordGcNotification is synchronized, so it serialises
   * with windows opening and closing. Notifications that are not GC notifications or carry no
   * GcInfo are ignored.
   */
  private void onJmxNotification(Notification notification, Object handback) {
    try {
      if (notification == null
          || !GarbageCollectionNotificationInfo.GARBAGE_COLLECTION_NOTIFICATION.equals(
              notification.getType())
          || !(notification.getUserData() instanceof CompositeData data)) {
        return;
      }
      GarbageCollectionNotificationInfo info =
          GarbageCollectionNotificationInfo.from(data);
      GcInfo gcInfo = info.getGcInfo();
      if (gcInfo != null) {
        recordGcNotification(
            info.getGcName(),
            gcInfo.getId(),
            info.getGcAction(),
            info.getGcCause(),
            gcInfo.getEndTime(),
            gcInfo.getDuration());
      }
    } catch (RuntimeException | LinkageError ignored) {
      // Observation is best-effort.
    }
  }

  /** Marks whether this tracker is receiving GC notifications. */
  public synchronized void setNotificationsObserved(boolean notificationsObserved) {
    this.notificationsObserved = notificationsObserved;
  }

  /**
   * end runs in finally so the depth returns to its previous value even if the action throws; a
   * nested call joins the outer window instead of opening one.
   */
  public void run(Runnable action) {
    begin();
    try {
      action.run();
    } finally {
      end();
    }
  }

  public <E extends Exception> void runThrowing(ThrowingRunnable<E> action) throws E {
    begin();
    try {
      action.run();
    } finally {
      end();
    }
  }

  /** Records a known before/after pair directly; package-private so tests can inject samples. */
  synchronized void recordWindow(
      MemoryContext.GcSample before,
      MemoryContext.GcSample after,
      MemoryContext.GcEvent beforeEvent,
      MemoryContext.GcEvent afterEvent) {
    // Counts every closed window, including ones whose samples were missing.
    recordedWindows++;
    // Without both samples only the events can show a GC: a new available after-event becomes the
    // latest and is kept in a window with no ranges and -1 uptimes, so matches can still use its
    // id or end time.
    if (before == null || after == null) {
      if (afterEvent != null && afterEvent.available() && !afterEvent.sameEvent(beforeEvent)) {
        latestEvent = afterEvent;
        if (afterEvent.endTimeMillis() > maxEndTimeMillis) {
          maxEndTimeMillis = afterEvent.endTimeMillis();
        }
        appendDiagnosticWindow(new DiagnosticWindow(Map.of(), -1L, -1L, afterEvent));
      }
      return;
    }
    // Checked before any delta so a restarted counter never feeds a negative or inflated value
    // into the totals.
    if (hasCounterDiscontinuity(before, after)) {
      // A counter went backwards: start a new epoch instead of recording a negative delta.
      resetInternal();
      return;
    }
    // An unknown (negative) before value clamps the delta to zero; e.g. 120 ms before and 150 ms
    // after adds 30 ms.
    long gcTimeDelta =
        before.gcTimeMillis() >= 0L && after.gcTimeMillis() >= before.gcTimeMillis()
            ? after.gcTimeMillis() - before.gcTimeMillis()
            : 0L;
    long gcCountDelta =
        before.gcCount() >= 0L && after.gcCount() >= before.gcCount()
            ? after.gcCount() - before.gcCount()
            : 0L;

    cumulativeGcTimeMillis = saturateAdd(cumulativeGcTimeMillis, gcTimeDelta);
    cumulativeGcCount = saturateAdd(cumulativeGcCount, gcCountDelta);

    // Only collectors present in both samples with known, non-decreasing counts contribute; counts
    // 7 then 9 add 2 and store the id range (7, 9], covering GC ids 8 and 9.
    boolean perCollectorAdvanced = false;
    Map<String, LongRange> collectorRanges = new HashMap<>();
    for (Map.Entry<String, Long> entry : after.perCollectorCounts().entrySet()) {
      Long previous = before.perCollectorCounts().get(entry.getKey());
      Long current = entry.getValue();
      if (previous == null || previous < 0L || current == null || current < previous) {
        continue;
      }
      long delta = current - previous;
      if (delta > 0L) {
        perCollectorAdvanced = true;
        collectorRanges.put(entry.getKey(), new LongRange(previous, current));
        cumulativePerCollectorCounts.merge(entry.getKey(), delta, BootUiDiagnosticGcTracker::saturateAdd);
      }
    }

    // The window claims the after-event only if it is new relative to the before-event, so a
    // window with no GC does not take credit for an older collection.
    MemoryContext.GcEvent windowEvent = MemoryContext.GcEvent.unavailable();
    if (afterEvent != null
        && afterEvent.available()
        && isNewDiagnosticEvent(
            beforeEvent,
            afterEvent,
            gcTimeDelta > 0L || gcCountDelta > 0L || perCollectorAdvanced)) {
      latestEvent = afterEvent;
      windowEvent = afterEvent;
      if (afterEvent.endTimeMillis() > maxEndTimeMillis) {
        maxEndTimeMillis = afterEvent.endTimeMillis();
      }
    }
    // Appending also removes any stored external explicit GC that this window's ranges or event
    // now explain.
    appendDiagnosticWindow(
        new DiagnosticWindow(
            Map.copyOf(collectorRanges),
            before.uptimeMillis(),
            after.uptimeMillis(),
            windowEvent));
  }

  /**
   * Any call marks notifications observed, even for a GC that is then ignored; only GCs that
   * GcCollectorKinds.isExternalExplicitFullGc accepts are kept.
   */
  public synchronized void recordGcNotification(
      String collector, long gcId, String action, String cause, long endTimeMillis, long durationMillis) {
    notificationsObserved = true;
    if (!GcCollectorKinds.isExternalExplicitFullGc(collector, action, cause)) {
      return;
    }
    // A GC attributed to the still-open window is left for that window to absorb when end records
    // it.
    if (activeDepth > 0 && isInActiveDiagnosticWindow(collector, gcId, endTimeMillis)) {
      return; // Belongs to the diagnostic window that is currently open.
    }
    ExternalExplicitGcEvent event =
        new ExternalExplicitGcEvent(collector, gcId, endTimeMillis, Math.max(0L, durationMillis));
    for (DiagnosticWindow window : diagnosticWindows) {
      if (window.matches(event)) {
        return;
      }
    }
    // Duplicates are recognised by collector plus GC id, or by end time when an id is missing.
    for (ExternalExplicitGcEvent existing : externalExplicitGcs) {
      if (existing.sameNotification(event)) {
        return;
      }
    }
    // e.g. with 128 stored, the 129th event evicts the oldest, raising evictedExplicitGcCount to 1
    // and adding its duration to the evicted totals.
    while (externalExplicitGcs.size() >= MAX_RETAINED_WINDOWS) {
      ExternalExplicitGcEvent evicted = externalExplicitGcs.removeFirst();
      evictedExplicitGcCount = saturateAdd(evictedExplicitGcCount, 1L);
      evictedExplicitGcMaxDurationMillis =
          Math.max(evictedExplicitGcMaxDurationMillis, evicted.durationMillis());
      evictedExplicitGcTotalDurationMillis =
          saturateAdd(evictedExplicitGcTotalDurationMillis, evicted.durationMillis());
    }
    externalExplicitGcs.addLast(event);
  }

  /**
   * Prefers the GC id against the collector's before count (count 12, id 13 is inside), then the
   * end time against the before uptime; when neither can be compared it returns true.
   */
  private boolean isInActiveDiagnosticWindow(String collector, long gcId, long endTimeMillis) {
    if (activeBeforeSample == null) {
      return true;
    }
    Long previous = activeBeforeSample.perCollectorCounts().get(collector);
    if (previous != null && previous >= 0L && gcId >= 0L) {
      return gcId > previous;
    }
    if (activeBeforeSample.uptimeMillis() >= 0L && endTimeMillis >= 0L) {
      return endTimeMillis > activeBeforeSample.uptimeMillis();
    }
    return true;
  }

  /** Number of windows recorded so far. */
  public synchronized int recordedWindows() {
    return recordedWindows;
  }

  /**
   * The per-collector map is copied so later updates do not leak into the returned snapshot.
   */
  synchronized Snapshot snapshot() {
    return new Snapshot(
        epoch,
        cumulativeGcTimeMillis,
        cumulativeGcCount,
        Map.copyOf(cumulativePerCollectorCounts),
        latestEvent,
        maxEndTimeMillis,
        explicitGcSnapshot());
  }

  synchronized void reset() {
    resetInternal();
  }

  /**
   * Once a window is discarded, later notifications it would have explained can no longer be
   * matched and may be stored as external.
   */
  private void appendDiagnosticWindow(DiagnosticWindow window) {
    while (diagnosticWindows.size() >= MAX_RETAINED_WINDOWS) {
      diagnosticWindows.removeFirst(); // Their deltas are already aggregated.
    }
    diagnosticWindows.addLast(window);
    externalExplicitGcs.removeIf(window::matches);
  }

  /**
   * Combines evicted and retained events, e.g. 3 evicted plus 2 retained gives 5; lastCollector
   * comes from the newest retained event and is null when all were evicted.
   */
  private MemoryContext.ExplicitGcData explicitGcSnapshot() {
    long count = saturateAdd(evictedExplicitGcCount, externalExplicitGcs.size());
    if (count <= 0L) {
      return notificationsObserved
          ? MemoryContext.ExplicitGcData.none()
          : MemoryContext.ExplicitGcData.unobserved();
    }
    long maxDuration = evictedExplicitGcMaxDurationMillis;
    long totalDuration = evictedExplicitGcTotalDurationMillis;
    String lastCollector = null;
    for (ExternalExplicitGcEvent event : externalExplicitGcs) {
      maxDuration = Math.max(maxDuration, event.durationMillis());
      totalDuration = saturateAdd(totalDuration, event.durationMillis());
      lastCollector = event.collector();
    }
    return new MemoryContext.ExplicitGcData(
        count, maxDuration, totalDuration, lastCollector, /* available= */ true);
  }

  /**
   * Only the outermost call samples, so the window spans from the first begin to the last end.
   */
  private synchronized void begin() {
    if (activeDepth++ == 0) {
      activeBeforeSample = safeSample();
      activeBeforeEvent = safeEvent();
    }
  }

  /**
   * Active state is cleared before recordWindow so a window opened afterwards starts from fresh
   * samples.
   */
  private synchronized void end() {
    if (--activeDepth == 0) {
      MemoryContext.GcSample before = activeBeforeSample;
      MemoryContext.GcEvent beforeEvent = activeBeforeEvent;
      activeBeforeSample = null;
      activeBeforeEvent = MemoryContext.GcEvent.unavailable();
      recordWindow(before, safeSample(), beforeEvent, safeEvent());
    }
  }

  /**
   * Leaves recordedWindows and notificationsObserved untouched; everything else returns to its
   * initial value.
   */
  private void resetInternal() {
    epoch++;
    cumulativeGcTimeMillis = 0L;
    cumulativeGcCount = 0L;
    cumulativePerCollectorCounts.clear();
    latestEvent = MemoryContext.GcEvent.unavailable();
    maxEndTimeMillis = -1L;
    diagnosticWindows.clear();
    externalExplicitGcs.clear();
    evictedExplicitGcCount = 0L;
    evictedExplicitGcMaxDurationMillis = -1L;
    evictedExplicitGcTotalDurationMillis = 0L;
  }

  /**
   * Compares by id first, then by end time or collector name, and only without either falls back
   * to whether counters moved; e.g. both ending at 500 ms on the same collector is not new.
   */
  private static boolean isNewDiagnosticEvent(
      MemoryContext.GcEvent previous, MemoryContext.GcEvent current, boolean countersAdvanced) {
    if (previous == null || !previous.available()) {
      return true;
    }
    if (current.id() >= 0L && previous.id() >= 0L) {
      return !current.sameEvent(previous);
    }
    if (current.endTimeMillis() >= 0L && previous.endTimeMillis() >= 0L) {
      return current.endTimeMillis() > previous.endTimeMillis()
          || !Objects.equals(current.collectorName(), previous.collectorName());
    }
    // Without ids or end times, fall back to whether the counters moved.
    return countersAdvanced;
  }

  /**
   * Negative values mean unknown and are skipped; differing non-empty collector sets also count as
   * a break, since deltas across them would be meaningless.
   */
  static boolean hasCounterDiscontinuity(
      MemoryContext.GcSample before, MemoryContext.GcSample after) {
    if (before.uptimeMillis() >= 0L
        && after.uptimeMillis() >= 0L
        && after.uptimeMillis() < before.uptimeMillis()) {
      // A backwards uptime means a new measurement epoch, not a negative interval.
      return true;
    }
    if (before.gcTimeMillis() >= 0L
        && after.gcTimeMillis() >= 0L
        && after.gcTimeMillis() < before.gcTimeMillis()) {
      return true;
    }
    if (before.gcCount() >= 0L
        && after.gcCount() >= 0L
        && after.gcCount() < before.gcCount()) {
      return true;
    }
    // Samples with different collector sets cannot be compared.
    if (!before.perCollectorCounts().isEmpty()
        && !after.perCollectorCounts().isEmpty()
        && !before.perCollectorCounts().keySet().equals(after.perCollectorCounts().keySet())) {
      return true;
    }
    for (Map.Entry<String, Long> entry : after.perCollectorCounts().entrySet()) {
      Long previous = before.perCollectorCounts().get(entry.getKey());
      if (previous != null
          && previous >= 0L
          && entry.getValue() != null
          && entry.getValue() >= 0L
          && entry.getValue() < previous) {
        return true;
      }
    }
    return false;
  }

  /**
   * Ignores a non-positive second, replaces a non-positive first (saturateAdd(-1, 5) is 5), and
   * caps at Long.MAX_VALUE instead of overflowing.
   */
  static long saturateAdd(long first, long second) {
    if (second <= 0L) {
      return first;
    }
    if (first <= 0L) {
      return second;
    }
    return first > Long.MAX_VALUE - second ? Long.MAX_VALUE : first + second;
  }

  /**
   * A null result turns the window into an event-only window in recordWindow.
   */
  private MemoryContext.GcSample safeSample() {
    try {
      return sampleSupplier.get();
    } catch (RuntimeException | LinkageError ignored) {
      // Diagnostics must never make a scan fail.
      return null;
    }
  }

  private MemoryContext.GcEvent safeEvent() {
    try {
      MemoryContext.GcEvent event = eventSupplier.get();
      return event != null ? event : MemoryContext.GcEvent.unavailable();
    } catch (RuntimeException | LinkageError ignored) {
      return MemoryContext.GcEvent.unavailable();
    }
  }

  @FunctionalInterface
  public interface ThrowingRunnable<E extends Exception> {
    void run() throws E;
  }

  /**
   * Half-open GC id range (previousExclusive, currentInclusive], e.g. (7, 9] contains 8 and 9 but
   * not 7.
   */
  private record LongRange(long previousExclusive, long currentInclusive) {
    boolean contains(long value) {
      return value > previousExclusive && value <= currentInclusive;
    }
  }

  /** One recorded diagnostic window, used to decide whether an explicit GC happened inside it. */
  private record DiagnosticWindow(
      Map<String, LongRange> collectorRanges,
      long beforeUptimeMillis,
      long afterUptimeMillis,
      MemoryContext.GcEvent afterEvent) {

    /**
     * Tries id ranges first, then the window's after-event on the same collector by id or end
     * time; if that event cannot be compared, it falls to a time-span check that applies only to
     * range-less windows and id-less notifications.
     */
    boolean matches(ExternalExplicitGcEvent notification) {
      LongRange range = collectorRanges.get(notification.collector());
      if (range != null && notification.gcId() >= 0L) {
        return range.contains(notification.gcId());
      }
      if (afterEvent != null
          && afterEvent.available()
          && Objects.equals(afterEvent.collectorName(), notification.collector())) {
        if (afterEvent.id() >= 0L && notification.gcId() >= 0L) {
          return afterEvent.id() == notification.gcId();
        }
        if (afterEvent.endTimeMillis() >= 0L && notification.endTimeMillis() >= 0L) {
          return afterEvent.endTimeMillis() == notification.endTimeMillis();
        }
      }
      return collectorRanges.isEmpty()
          && notification.gcId() < 0L
          && beforeUptimeMillis >= 0L
          && afterUptimeMillis >= beforeUptimeMillis
          && notification.endTimeMillis() >= beforeUptimeMillis
          && notification.endTimeMillis() <= afterUptimeMillis;
    }
  }

  private record ExternalExplicitGcEvent(
      String collector, long gcId, long endTimeMillis, long durationMillis) {

    /**
     * When either side lacks an id, a matching non-negative end time is required; two unknown end
     * times never match.
     */
    boolean sameNotification(ExternalExplicitGcEvent other) {
      if (!Objects.equals(collector, other.collector())) {
        return false;
      }
      if (gcId >= 0L && other.gcId() >= 0L) {
        return gcId == other.gcId();
      }
      // Without a GC id, fall back to the end timestamp.
      return endTimeMillis >= 0L && endTimeMillis == other.endTimeMillis();
    }
  }

  /** Immutable view of the tracker's cumulative state. */
  record Snapshot(
      long epoch,
      long gcTimeMillis,
      long gcCount,
      Map<String, Long> perCollectorCounts,
      MemoryContext.GcEvent latestEvent,
      long maxEndTimeMillis,
      MemoryContext.ExplicitGcData explicitGc) {

    /**
     * Convenience form that defaults the explicit-GC data to none.
     */
    Snapshot(
        long epoch,
        long gcTimeMillis,
        long gcCount,
        Map<String, Long> perCollectorCounts,
        MemoryContext.GcEvent latestEvent,
        long maxEndTimeMillis) {
      this(
          epoch,
          gcTimeMillis,
          gcCount,
          perCollectorCounts,
          latestEvent,
          maxEndTimeMillis,
          MemoryContext.ExplicitGcData.none());
    }

    /**
     * Replaces nulls with empty or unavailable values and copies the map, so readers never see
     * null or a mutable map.
     */
    Snapshot {
      perCollectorCounts =
          perCollectorCounts == null ? Map.of() : Map.copyOf(perCollectorCounts);
      latestEvent = latestEvent == null ? MemoryContext.GcEvent.unavailable() : latestEvent;
      explicitGc =
          explicitGc == null ? MemoryContext.ExplicitGcData.none() : explicitGc;
    }

    /**
     * Epoch 0 and -1 end time match a tracker that has recorded nothing.
     */
    static Snapshot empty() {
      return new Snapshot(
          0L,
          0L,
          0L,
          Map.of(),
          MemoryContext.GcEvent.unavailable(),
          -1L,
          MemoryContext.ExplicitGcData.none());
    }
  }
}
