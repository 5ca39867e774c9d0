/*
 * Keeps thread captures in memory under UUID keys, evicts the oldest to stay within count and byte
 * limits, expires them by TTL, and runs finite observations that take a short series of captures
 * on a one-thread scheduler. Every public entry point first calls readAccess, which enforces the
 * panel policy, clears evidence when exposure settings change and removes expired entries. Each
 * capture goes through collect, which runs admission checks, reserves capacity inside the reader's
 * acquire callback, and publishes only if the generation counter is unchanged. All shared state is
 * guarded by the instance monitor, and the JVM read itself runs outside that monitor.
 */
package io.github.bratevio.bootui.engine.threads;

import io.github.bratevio.bootui.core.dto.CapturedThreadDto;
import io.github.bratevio.bootui.core.dto.ThreadAnalysisReport;
import io.github.bratevio.bootui.core.dto.ThreadCaptureArtifact;
import io.github.bratevio.bootui.core.dto.ThreadCaptureList;
import io.github.bratevio.bootui.core.dto.ThreadCapturePage;
import io.github.bratevio.bootui.core.dto.ThreadCaptureSummary;
import io.github.bratevio.bootui.core.dto.ThreadDumpReport;
import io.github.bratevio.bootui.core.dto.ThreadLockReport;
import io.github.bratevio.bootui.core.dto.ThreadObservationReport;
import io.github.bratevio.bootui.engine.action.ActionBusyException;
import io.github.bratevio.bootui.engine.correlation.RunIdentity;
import io.github.bratevio.bootui.engine.support.BootUiThreads;
import io.github.bratevio.bootui.engine.support.PagedList;
import io.github.bratevio.bootui.spi.ExposurePolicy;
import io.github.bratevio.bootui.spi.LowFootprintSuspendable;
import io.github.bratevio.bootui.spi.McpPanelPolicy;
import io.github.bratevio.bootui.spi.MemoryOffloadable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/** Retained, expiring thread evidence and finite continuous observations. */
public final class ThreadAnalysisService implements MemoryOffloadable, LowFootprintSuspendable, AutoCloseable {
    private static final System.Logger LOG = System.getLogger(ThreadAnalysisService.class.getName());
    private static final String COMPONENT_ID = "thread-analysis";
    /**
     * Accepted values for the state filter; a row matches when its thread state equals the
     * upper-cased filter exactly.
     */
    private static final Set<String> STATES = Set.of(
            "NEW", "RUNNABLE", "BLOCKED", "WAITING", "TIMED_WAITING", "TERMINATED", "UNKNOWN");

    private final ThreadDumpService reader;
    private final ThreadCaptureSettings settings;
    private final RunIdentity run;
    private final ExposurePolicy exposure;
    private final McpPanelPolicy policy;
    private final BooleanSupplier globalHold;
    private final LongSupplier wallClock;
    private final LongSupplier nanoClock;
    private final Supplier<ScheduledExecutorService> schedulerFactory;

    /**
     * Insertion order is capture order, so iteration runs oldest first; reserve evicts from the
     * front and find(null) takes the last entry.
     */
    private final LinkedHashMap<String, Entry> captures = new LinkedHashMap<>();
    /**
     * Exposure mode and mask flag as seen by the previous readAccess; null until the first access,
     * so the first call never clears anything.
     */
    private String exposureFingerprint;
    /**
     * Incremented by dropEvidence; a capture records it when its read begins and is discarded at
     * publication if it has changed.
     */
    private long generation;
    /**
     * Sum of summary().retainedBytes() over the entries in captures, kept in step by collect and
     * remove.
     */
    private long retainedBytes;
    /**
     * Slots held by in-flight standalone captures plus the samples an observation has not yet
     * taken; each slot is counted as maxCaptureBytes in reservedBytes.
     */
    private int reservedCount;
    private long reservedBytes;
    /**
     * Only affects the held flag that list reports; captures and observations are not blocked by
     * it.
     */
    private boolean suspended;
    /**
     * Set once by close and never reset; after that readAccess rejects every call with 503.
     */
    private boolean closed;
    /**
     * The latest observation, kept after it stops so its report can still be read; only one
     * observation exists at a time.
     */
    private Observation observation;
    /**
     * Created for each observation in observe and shut down by stopObservation.
     */
    private ScheduledExecutorService scheduler;

    public ThreadAnalysisService(
            ThreadDumpService reader,
            ThreadCaptureSettings settings,
            RunIdentity run,
            ExposurePolicy exposure,
            McpPanelPolicy policy,
            BooleanSupplier globalHold) {
        this(
                reader,
                settings,
                run,
                exposure,
                policy,
                globalHold,
                System::currentTimeMillis,
                System::nanoTime,
                ThreadAnalysisService::newScheduler);
    }

    /**
     * Package-private variant that takes injected clocks and a scheduler factory; the public
     * constructor passes system clocks and newScheduler.
     */
    ThreadAnalysisService(
            ThreadDumpService reader,
            ThreadCaptureSettings settings,
            RunIdentity run,
            ExposurePolicy exposure,
            McpPanelPolicy policy,
            BooleanSupplier globalHold,
            LongSupplier wallClock,
            LongSupplier nanoClock,
            Supplier<ScheduledExecutorService> schedulerFactory) {
        this.reader = reader;
        this.settings = settings;
        this.run = run;
        this.exposure = exposure;
        this.policy = policy;
        this.globalHold = globalHold;
        this.wallClock = wallClock;
        this.nanoClock = nanoClock;
        this.schedulerFactory = schedulerFactory;
    }

    /** Defensively acquires, normalizes, scores, and only then publishes one capture. */
    public ThreadCaptureSummary capture() {
        // Not synchronized, because collect takes the monitor only around its checks and its
        // publication, leaving the JVM read outside the lock.
        return collect(null).summary();
    }

    /** Expiry-filtered and bounded summary catalog; it never samples. */
    public synchronized ThreadCaptureList list(Integer limit) {
        readAccess();
        // Newest first by capture time, with ties broken by id so the order is stable; the offset
        // is fixed at 0, so the catalog returns only the first page.
        var result = PagedList.from(
                captures.values().stream()
                        .map(Entry::summary)
                        .sorted(Comparator.comparingLong(ThreadCaptureSummary::capturedAt)
                                .reversed()
                                .thenComparing(ThreadCaptureSummary::id))
                        .toList(),
                0,
                boundedLimit(limit));
        // The observation id is still reported after the observation stops, because the field
        // keeps the last session.
        return new ThreadCaptureList(
                reader.available(),
                held(),
                retainedBytes,
                settings.maxCaptures(),
                settings.maxRetainedBytes(),
                settings.observationSamples(),
                settings.maxObservationSamples(),
                settings.observationIntervalMillis(),
                settings.captureDeadlineMillis(),
                observation == null ? null : observation.id,
                result.items(),
                result.page());
    }

    /** Derives bounded findings and dependency chains from one retained capture. */
    public synchronized ThreadAnalysisReport analysis(String id, Integer offset, Integer limit) {
        readAccess();
        // Paging is validated before the lookup, so bad paging fails with 400 even when no capture
        // is retained.
        validatePage(offset, limit);
        Entry entry = find(id);
        return ThreadContentionAnalysis.analyze(entry.summary(), entry.rows(), offset, boundedLimit(limit));
    }

    /** Filters and paginates only the selected retained capture. */
    public synchronized ThreadCapturePage threads(
            String id,
            String query,
            String state,
            String sort,
            String direction,
            Integer offset,
            Integer limit) {
        return threads(id, query, state, sort, direction, offset, limit, true);
    }

    /** Variant that can exclude BootUI's own threads from the page and reports how many were hidden. */
    public synchronized ThreadCapturePage threads(
            String id,
            String query,
            String state,
            String sort,
            String direction,
            Integer offset,
            Integer limit,
            boolean includeBootUi) {
        readAccess();
        validatePage(offset, limit);
        // The 256-character cap is checked before any normalization, so it applies to the raw
        // query.
        if (query != null && query.length() > 256) {
            throw failure(400, "Thread filter is limited to 256 characters.");
        }
        // The state is upper-cased, so lowercase names such as "blocked" are accepted; an empty
        // result means no state filter.
        String normalizedState = PagedList.normalize(state).toUpperCase(Locale.ROOT);
        if (!normalizedState.isEmpty() && !STATES.contains(normalizedState)) {
            throw failure(400, "Unknown thread state.");
        }
        Entry entry = find(id);
        // An unknown sort key fails with 400 here, before the direction is checked.
        var comparator = comparator(sort);
        if (direction != null && !direction.equals("asc") && !direction.equals("desc")) {
            throw failure(400, "Thread sort direction must be asc or desc.");
        }
        // Only the primary key is reversed; the thread-id tie-break below is appended after
        // reversal, so equal rows stay in ascending id order.
        if ("desc".equals(direction)) {
            comparator = comparator.reversed();
        }
        var sorted = entry.rows().stream()
                .sorted(comparator.thenComparingLong(row -> row.thread().id()))
                .toList();
        String normalizedQuery = PagedList.normalize(query);
        // A row is kept when it passes the BootUI exclusion and the state filter and the query
        // matches its name, family, activity or any stack line.
        var result = PagedList.from(
                sorted,
                row -> (includeBootUi || !entry.snapshot().bootUiThreadIds().contains(row.thread().id()))
                        && (normalizedState.isEmpty() || row.thread().state().equals(normalizedState))
                        && (PagedList.contains(row.thread().name(), normalizedQuery)
                                || PagedList.contains(row.family(), normalizedQuery)
                                || PagedList.contains(row.activity(), normalizedQuery)
                                || row.thread().stackTrace().stream()
                                        .anyMatch(line -> PagedList.contains(line, normalizedQuery))),
                offset,
                boundedLimit(limit));
        // The hidden count is the total number of BootUI threads in the snapshot, not only those
        // that would have matched the other filters.
        return new ThreadCapturePage(
                entry.summary().id(),
                result.items(),
                result.page(),
                includeBootUi
                        ? 0
                        : entry.snapshot().bootUiThreadIds().size());
    }

    /** Resolves one BootUI-local observation inside its explicitly selected capture. */
    public synchronized CapturedThreadDto thread(String observationId) {
        readAccess();
        // The capture is chosen from the first 36 characters of the observation id, so "<uuid>:42"
        // looks up capture <uuid> and then the row with that exact id.
        return detail(find(captureId(observationId)), observationId);
    }

    /** Finds every captured observation contending for one exact lock identity. */
    public synchronized ThreadLockReport lock(String id, String lockId, Integer offset, Integer limit) {
        readAccess();
        validatePage(offset, limit);
        Entry entry = find(id);
        // lockId is the observation id of a row in capture id; detail fails with 404 if that row
        // is not in this capture.
        CapturedThreadDto selected = detail(entry, lockId);
        if (selected.thread().lockName() == null) {
            throw failure(404, "No waiting-lock evidence exists for this observation.");
        }
        // Thread id to row, used to resolve the lock owner's row and passed to
        // ThreadContentionAnalysis.wait.
        Map<Long, CapturedThreadDto> rowsByThread = new LinkedHashMap<>();
        entry.rows().forEach(row -> rowsByThread.put(row.thread().id(), row));
        var result = PagedList.from(
                entry.rows().stream()
                        .filter(row -> {
                            // If the snapshot records a waiting lock for the selected thread, rows
                            // match when they wait on the same lock identity; otherwise only the
                            // selected row matches. In both cases the lock owner id must also be
                            // equal, where null equals null.
                            String selectedLock =
                                    entry.snapshot().waitingLocks().get(selected.thread().id());
                            String rowLock =
                                    entry.snapshot().waitingLocks().get(row.thread().id());
                            return (selectedLock == null
                                            ? row.observationId().equals(selected.observationId())
                                            : selectedLock.equals(rowLock))
                                    && Objects.equals(
                                            row.thread().lockOwnerId(), selected.thread().lockOwnerId());
                        })
                        .map(row -> ThreadContentionAnalysis.wait(row, rowsByThread))
                        .toList(),
                offset,
                boundedLimit(limit));
        // The owner row is null when the owner's thread id is not among the captured rows.
        return new ThreadLockReport(
                entry.summary().id(),
                lockId,
                selected.thread().lockName(),
                selected.activity(),
                rowsByThread.get(selected.thread().lockOwnerId()),
                result.items(),
                result.page(),
                List.of(
                        "Capture-scoped identity/owner matches only; identity hashes may collide.",
                        "A missing owner is unknown evidence, not proof of garbage collection."));
    }

    /** Versioned portable artifact of one retained capture. */
    public synchronized ThreadCaptureArtifact export(String id) {
        readAccess();
        // Exporting counts as an action, so a read-only panel rejects it with 403.
        actionAccess();
        Entry entry = find(id);
        return new ThreadCaptureArtifact("bootui-thread-capture", 1, entry.summary(), entry.rows());
    }

    /** Clears retained evidence and releases all capture-derived memory. */
    public synchronized long clear() {
        readAccess();
        actionAccess();
        // Returns the number of captures removed, not bytes.
        return offloadRetainedData();
    }

    /** Starts a finite observation with the configured bounds. */
    public synchronized ThreadObservationReport observe() {
        return observe(null, null);
    }

    /** Starts a finite observation after complete request validation and memory admission. */
    public synchronized ThreadObservationReport observe(Integer requestedSamples, Long requestedIntervalMillis) {
        return observe(requestedSamples, requestedIntervalMillis, true);
    }

    /** Starts a finite observation whose report can exclude BootUI-local rows. */
    public synchronized ThreadObservationReport observe(
            Integer requestedSamples, Long requestedIntervalMillis, boolean includeBootUi) {
        readAccess();
        actionAccess();
        // Rejects the request when the ThreadMXBean is unavailable, before any bounds are checked.
        retainedAdmission();
        int samples = requestedSamples == null ? settings.observationSamples() : requestedSamples;
        long intervalMillis =
                requestedIntervalMillis == null ? settings.observationIntervalMillis() : requestedIntervalMillis;
        // Example: 5 samples at 5000 ms with an 8000 ms capture deadline gives 5000 × 4 + 8000 =
        // 28000, which is accepted; at 6000 ms it gives 32000, which exceeds 30000 and is
        // rejected.
        if (samples < 2
                || samples > 5
                || samples > settings.maxCaptures()
                || intervalMillis < 1_000
                || intervalMillis > 30_000
                || intervalMillis * (samples - 1L) + settings.captureDeadlineMillis() > 30_000) {
            throw failure(
                    400,
                    "Observation requires 2 to 5 samples, at least 1000 ms apart, with the "
                            + "final capture deadline within 30 seconds.");
        }
        // Every sample is reserved at the full per-capture maximum, plus the session overhead,
        // before the first sample is taken.
        long reservation = samples * settings.maxCaptureBytes() + ThreadCaptureSettings.SESSION_BYTES;
        if (reservation > settings.maxRetainedBytes()) {
            throw failure(400, "Observation exceeds the configured retained-byte reservation.");
        }
        // A cancelled observation whose read is still in flight blocks a new one until that read
        // finishes.
        if (observation != null && (observation.running() || observation.inFlight)) {
            throw failure(409, "A thread observation is already running.");
        }
        // Reserves before the new session replaces the old one, so the stopped session's captures
        // can be evicted to make room; the Observation constructor sets remainingReservations to
        // the same count.
        reserve(samples);
        observation = new Observation(
                UUID.randomUUID().toString(),
                wallClock.getAsLong(),
                nanoClock.getAsLong(),
                samples,
                intervalMillis);
        try {
            // A fresh scheduler is made for each observation, and the first sample runs with no
            // delay.
            scheduler = schedulerFactory.get();
            schedule(observation, 0);
        } catch (RuntimeException e) {
            LOG.log(System.Logger.Level.DEBUG, "Could not schedule thread observation", e);
            // Stopping releases the reserved slots and shuts down the scheduler before the 503 is
            // thrown.
            stopObservation("FAILED", "Thread observation could not be scheduled.");
            throw failure(503, "Thread observation could not be scheduled.");
        }
        // The initial report is the first page of up to 200 comparison rows.
        return report(observation, 0, 200, includeBootUi);
    }

    public synchronized ThreadObservationReport observation(String id, Integer offset, Integer limit) {
        return observation(id, offset, limit, true);
    }

    public synchronized ThreadObservationReport observation(
            String id, Integer offset, Integer limit, boolean includeBootUi) {
        readAccess();
        validatePage(offset, limit);
        // A null id means the current observation; a non-null id must be a well-formed UUID.
        if (id != null) {
            validateId(id);
        }
        // Only the latest observation is kept, so the id of an earlier session yields 404.
        if (observation == null || (id != null && !id.equals(observation.id))) {
            throw failure(404, "No matching thread observation is retained.");
        }
        return report(observation, offset, boundedLimit(limit), includeBootUi);
    }

    /** Stops scheduling further samples for the matching observation. */
    public synchronized ThreadObservationReport cancel(String id) {
        return cancel(id, true);
    }

    /** Cancels with the matching BootUI-local visibility semantics. */
    public synchronized ThreadObservationReport cancel(String id, boolean includeBootUi) {
        readAccess();
        actionAccess();
        validateId(id);
        if (observation == null || !id.equals(observation.id)) {
            throw failure(404, "No matching thread observation is retained.");
        }
        // If a tick is mid-read, the status becomes CANCEL_REQUESTED, and the tick's finally block
        // turns it into CANCELLED when the read returns.
        stopObservation(
                observation.inFlight ? "CANCEL_REQUESTED" : "CANCELLED",
                "No further samples will be published; an in-flight JVM read may still finish.");
        return report(observation, 0, 200, includeBootUi);
    }

    /**
     * Runs in three phases: checks under the lock, the JVM read through reader.acquire, then
     * publication under the lock. A null session means a standalone capture; otherwise the sample
     * belongs to that observation.
     */
    private Entry collect(Observation session) {
        // Fails fast on policy, read-only or availability problems before the reader is touched.
        synchronized (this) {
            readAccess();
            actionAccess();
            retainedAdmission();
        }
        // Records whether this call holds a reservation and which generation was current when the
        // read began.
        CaptureClaim claim = new CaptureClaim();
        ThreadSnapshot snapshot;
        try {
            // The callback repeats the checks inside acquire and, for a standalone capture,
            // reserves one slot; observation samples already hold slots reserved by observe.
            snapshot = reader.acquire(() -> {
                synchronized (this) {
                    readAccess();
                    actionAccess();
                    retainedAdmission();
                    if (session != null && (observation != session || !session.running())) {
                        throw failure(409, "Thread observation is no longer running.");
                    }
                    if (session == null) {
                        reserve(1);
                        claim.reserved = true;
                    }
                    claim.generation = generation;
                }
            });
        } catch (ActionBusyException | ThreadAnalysisException e) {
            releaseClaim(claim);
            throw e;
        } catch (RuntimeException e) {
            releaseClaim(claim);
            LOG.log(System.Logger.Level.DEBUG, "Explicit thread capture failed", e);
            throw failure(503, "Thread information could not be captured.");
        }
        synchronized (this) {
            try {
                readAccess();
                actionAccess();
                retainedAdmission();
                if (session != null && (observation != session || !session.running())) {
                    throw failure(409, "Thread observation was stopped before publication.");
                }
                // The 30-second soft deadline is measured on the nano clock from the session
                // start.
                if (session != null && nanoClock.getAsLong() - session.startedNanos > 30L * 1_000_000_000L) {
                    stopObservation("FAILED", "Observation soft deadline reached before publication.");
                    throw failure(409, "Observation soft deadline reached before publication.");
                }
                // The evidence was dropped during the read. For an observation the sample counts
                // as completed and cleared and returns null without publishing; a standalone
                // capture fails with 409.
                if (claim.generation != generation) {
                    if (session != null) {
                        session.completed++;
                        session.cleared++;
                        consumeSessionReservation(session);
                        return null;
                    }
                    throw failure(409, "Capture invalidated by a policy, lifecycle, or memory change.");
                }
                // Row observation ids take the form "<capture id>:<thread id>", which captureId
                // parses back.
                String id = UUID.randomUUID().toString();
                var rows = snapshot.threads().stream()
                        .map(row -> new CapturedThreadDto(
                                id + ":" + row.thread().id(),
                                row.thread(),
                                row.family(),
                                row.activity(),
                                row.stackTruncated(),
                                row.ownershipComplete(),
                                row.ownedLocks()))
                        .toList();
                long capturedBytes = snapshot.retainedBytes();
                // An oversized snapshot is rejected with nothing published; the finally block
                // still releases the claim.
                if (capturedBytes > settings.maxCaptureBytes()) {
                    throw failure(409, "Capture and analysis metadata exceed the per-capture retained limit.");
                }
                ThreadDumpReport report = snapshot.report();
                // expiresAt is wall clock plus TTL, whereas readAccess expires entries by
                // nano-clock age since retainedAtNanos.
                var summary = new ThreadCaptureSummary(
                        id,
                        run.toDto(),
                        report.capturedAt(),
                        snapshot.completedAt(),
                        wallClock.getAsLong() + settings.ttlMillis(),
                        snapshot.durationNanos() / 1_000_000L,
                        capturedBytes,
                        report.quality(),
                        report.stateCounts(),
                        report.deadlockDetected(),
                        report.deadlockedThreadIds());
                Entry entry = new Entry(summary, snapshot, rows, nanoClock.getAsLong());
                captures.put(id, entry);
                retainedBytes += capturedBytes;
                if (session != null) {
                    session.captureIds.add(id);
                    session.completed++;
                    // The sample's bytes are now counted in retainedBytes, so one of the session's
                    // reserved slots is given back.
                    consumeSessionReservation(session);
                }
                return entry;
            } finally {
                // Releases a standalone capture's reservation whatever the outcome; if the capture
                // was published, its real size is already in retainedBytes.
                releaseClaim(claim);
            }
        }
    }

    /**
     * Synchronized because it is also called from the catch blocks outside the monitor; the
     * reserved flag makes a second call a no-op.
     */
    private synchronized void releaseClaim(CaptureClaim claim) {
        if (claim.reserved) {
            reservedCount--;
            reservedBytes -= settings.maxCaptureBytes();
            claim.reserved = false;
        }
    }

    /**
     * Works out how far adding count slots would go past the count and byte limits, always
     * including the session overhead, then marks the oldest entries for eviction until both
     * excesses are at most zero. The running observation's own captures are skipped. If that is
     * not enough, it throws without removing anything. Example: a limit of 10, with 9 retained and
     * 1 reserved, asking for 1 gives overCount 1, so the oldest evictable entry is removed.
     */
    private void reserve(int count) {
        long bytes = count * settings.maxCaptureBytes();
        int overCount = captures.size() + reservedCount + count - settings.maxCaptures();
        long overBytes = retainedBytes + reservedBytes + bytes + ThreadCaptureSettings.SESSION_BYTES - settings.maxRetainedBytes();
        var doomed = new ArrayList<String>();
        for (var candidate : captures.entrySet()) {
            if (overCount <= 0 && overBytes <= 0) {
                break;
            }
            // A long observation must not consume its own evidence merely to make room for its
            // next sample; count reservations below still enforce the global limits.
            if (observation != null
                    && observation.running()
                    && observation.captureIds.contains(candidate.getKey())) {
                continue;
            }
            doomed.add(candidate.getKey());
            overCount--;
            overBytes -= candidate.getValue().summary().retainedBytes();
        }
        if (overCount > 0 || overBytes > 0) {
            throw failure(409, "Thread capture capacity is reserved by active acquisitions or an observation.");
        }
        doomed.forEach(this::remove);
        reservedCount += count;
        reservedBytes += bytes;
    }

    /**
     * Gives back one slot only while the session still holds some, so extra calls after the count
     * reaches zero do nothing.
     */
    private void consumeSessionReservation(Observation session) {
        if (session.remainingReservations > 0) {
            session.remainingReservations--;
            reservedCount--;
            reservedBytes -= settings.maxCaptureBytes();
        }
    }

    /**
     * Runs on the scheduler thread: state is checked under the lock, the read runs outside it, and
     * the next sample is scheduled under the lock again.
     */
    private void tick(Observation session) {
        synchronized (this) {
            if (!session.running() || observation != session) {
                return;
            }
            if (nanoClock.getAsLong() - session.startedNanos > 30L * 1_000_000_000L) {
                stopObservation("FAILED", "Observation soft deadline reached.");
                return;
            }
            // Tells cancel and observe that a JVM read is under way for this session.
            session.inFlight = true;
        }
        try {
            collect(session);
        } catch (ActionBusyException e) {
            synchronized (this) {
                if (session.running()) {
                    stopObservation("FAILED", "A scheduled sample was busy; no catch-up burst was started.");
                }
            }
        } catch (ThreadAnalysisException e) {
            synchronized (this) {
                if (session.running()) {
                    stopObservation("FAILED", e.getMessage());
                }
            }
        } catch (RuntimeException e) {
            LOG.log(System.Logger.Level.DEBUG, "Thread observation failed", e);
            synchronized (this) {
                if (session.running()) {
                    stopObservation("FAILED", "Thread observation failed.");
                }
            }
        } finally {
            // Always clears inFlight and completes a pending cancel, even when collect threw.
            synchronized (this) {
                session.inFlight = false;
                if (session.status.equals("CANCEL_REQUESTED")) {
                    session.status = "CANCELLED";
                }
            }
        }
        synchronized (this) {
            if (!session.running()) {
                return;
            }
            // completed counts samples that were published as well as samples discarded by a
            // generation change.
            if (session.completed >= session.requestedSamples) {
                stopObservation("COMPLETED", session.cleared > 0 ? "Completed with cleared evidence." : null);
                return;
            }
            // Sample n is due at start + n × interval. Example: with a 2000 ms interval, after 2
            // samples the next is due at 4 s; if the work ran until 4.1 s the delay is negative
            // and the observation fails.
            long nextNanos = session.startedNanos
                    + session.completed * session.intervalMillis * 1_000_000L;
            long delayNanos = nextNanos - nanoClock.getAsLong();
            if (delayNanos < 0) {
                // An overdue sample means the fixed cadence cannot be met; stop rather than burst.
                stopObservation("FAILED", "A scheduled sample was missed; no catch-up burst was started.");
                return;
            }
            try {
                schedule(session, delayNanos);
            } catch (RuntimeException e) {
                LOG.log(System.Logger.Level.DEBUG, "Could not schedule next thread sample", e);
                stopObservation("FAILED", "The next thread sample could not be scheduled.");
            }
        }
    }

    /**
     * The future is stored so stopObservation can cancel the pending tick.
     */
    private void schedule(Observation session, long delayNanos) {
        session.future = scheduler.schedule(() -> tick(session), delayNanos, TimeUnit.NANOSECONDS);
    }

    /**
     * Builds samples only from capture ids that are still retained, so evicted or expired captures
     * are skipped. The comparison is computed over all of them, and BootUI rows are filtered out
     * afterwards.
     */
    private ThreadObservationReport report(
            Observation session, Integer offset, Integer limit, boolean includeBootUi) {
        var samples = session.captureIds.stream()
                .map(captures::get)
                .filter(Objects::nonNull)
                .map(entry -> new ThreadComparison.Sample(entry.snapshot(), entry.rows()))
                .toList();
        Set<String> bootUiRowIds = samples.stream()
                .flatMap(sample -> sample.rows().stream()
                        .filter(row -> sample.snapshot().bootUiThreadIds().contains(row.thread().id()))
                        .map(CapturedThreadDto::observationId))
                .collect(Collectors.toSet());
        var comparisons = ThreadComparison.compare(samples);
        // Counts comparison rows whose observation id belongs to a BootUI thread in any sample.
        int excluded = includeBootUi
                ? 0
                : (int) comparisons.stream()
                        .filter(row -> bootUiRowIds.contains(row.observationId()))
                        .count();
        var result = PagedList.from(
                comparisons,
                row -> includeBootUi || !bootUiRowIds.contains(row.observationId()),
                offset,
                limit);
        return new ThreadObservationReport(
                session.id,
                session.status,
                session.startedAt,
                session.completedAt,
                session.requestedSamples,
                session.completed,
                session.cleared,
                session.captureIds,
                session.message,
                result.items(),
                result.page(),
                excluded);
    }

    /**
     * Does nothing unless the observation is running. It releases every remaining slot and cancels
     * the pending tick without interrupting one that is already executing. Shutting down the
     * scheduler also drops delayed tasks, because of the policy set in newScheduler.
     */
    private void stopObservation(String status, String message) {
        if (observation == null || !observation.running()) {
            return;
        }
        observation.status = status;
        observation.message = message;
        observation.completedAt = wallClock.getAsLong();
        while (observation.remainingReservations > 0) {
            consumeSessionReservation(observation);
        }
        if (observation.future != null) {
            observation.future.cancel(false);
            observation.future = null;
        }
        if (scheduler != null) {
            scheduler.shutdown();
            scheduler = null;
        }
    }

    /**
     * The order matters. A disabled panel stops the observation, drops evidence and throws 403. A
     * changed exposure clears evidence and carries on. Read-only mode stops the observation but
     * still allows reads. Finally, expired entries are removed, except those of a running
     * observation.
     */
    private void readAccess() {
        if (closed) {
            throw failure(503, "Thread analysis is closed.");
        }
        if (!policy.isEnabled("threads")) {
            stopObservation("POLICY_STOPPED", "Threads panel was disabled.");
            dropEvidence();
            throw failure(403, policy.disabledReason("threads"));
        }
        // Combines the value-exposure mode name with the mask flag, so a change in either one
        // clears retained evidence.
        String fingerprint = exposure.valueExposure().name() + ":" + exposure.maskSecrets();
        if (exposureFingerprint != null && !exposureFingerprint.equals(fingerprint)) {
            stopObservation("POLICY_STOPPED", "Exposure policy changed; previous evidence was cleared.");
            dropEvidence();
        }
        exposureFingerprint = fingerprint;
        if (policy.isReadOnly("threads")) {
            stopObservation("POLICY_STOPPED", "Threads became read-only.");
        }
        long now = nanoClock.getAsLong();
        // Expired keys are collected into a list first, so the map is not modified while it is
        // being streamed.
        captures.entrySet().stream()
                .filter(entry -> observation == null
                        || !observation.running()
                        || !observation.captureIds.contains(entry.getKey()))
                .filter(entry -> now - entry.getValue().retainedAtNanos() >= settings.ttlMillis() * 1_000_000L)
                .map(Map.Entry::getKey)
                .toList()
                .forEach(this::remove);
    }

    private void actionAccess() {
        if (policy.isReadOnly("threads")) {
            throw failure(403, policy.readOnlyReason("threads"));
        }
    }

    /**
     * Every capture path calls this, so a JVM without a ThreadMXBean gets 503 instead of an empty
     * capture.
     */
    private void retainedAdmission() {
        if (!reader.available()) {
            throw failure(503, "ThreadMXBean is not available on this JVM.");
        }
    }

    /**
     * Reported by list only; it never blocks a capture.
     */
    private boolean held() {
        return suspended || globalHold.getAsBoolean();
    }

    /**
     * A null id selects the newest capture, the last in insertion order. An unknown id gives 409
     * and does not trigger a new capture.
     */
    private Entry find(String id) {
        if (id == null) {
            return captures.values().stream()
                    .reduce((first, second) -> second)
                    .orElseThrow(() -> failure(404, "No retained thread capture. Capture explicitly first."));
        }
        validateId(id);
        Entry entry = captures.get(id);
        if (entry == null) {
            throw failure(409, "Thread capture is not retained; it may be expired or cleared. No recapture was started.");
        }
        return entry;
    }

    /**
     * Validates the observation id format before scanning the capture's rows.
     */
    private static CapturedThreadDto detail(Entry entry, String observationId) {
        captureId(observationId);
        return entry.rows().stream()
                .filter(row -> row.observationId().equals(observationId))
                .findFirst()
                .orElseThrow(() -> failure(404, "Thread observation is not in this capture."));
    }

    private static String captureId(String observationId) {
        // The accepted form is 36 UUID characters, a colon, and a positive decimal thread id of up
        // to 19 digits; validateId then checks the exact UUID layout.
        if (observationId == null
                || observationId.length() > 64
                || !observationId.matches("[0-9a-f-]{36}:[1-9][0-9]{0,18}")) {
            throw failure(400, "Invalid captured thread observation ID.");
        }
        String id = observationId.substring(0, 36);
        validateId(id);
        return id;
    }

    private static void validateId(String id) {
        // Only lowercase hex is accepted, which is the form UUID.toString produces.
        if (id == null || !id.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")) {
            throw failure(400, "Invalid thread capture or observation ID.");
        }
    }

    /**
     * A null offset or limit passes; a limit must be between 1 and 1000.
     */
    private static void validatePage(Integer offset, Integer limit) {
        if ((offset != null && offset < 0)
                || (limit != null && (limit < 1 || limit > 1000))) {
            throw failure(400, "Thread analysis offset must be nonnegative and limit must be between 1 and 1000.");
        }
    }

    /**
     * An absent limit defaults to 200.
     */
    private static int boundedLimit(Integer limit) {
        validatePage(null, limit);
        return limit == null ? 200 : limit;
    }

    private static Comparator<CapturedThreadDto> comparator(String sort) {
        // Sorting defaults to thread id. Name sorting ignores case and puts null names last; CPU
        // sorting puts unknown CPU times last.
        String value = sort == null ? "id" : sort;
        return switch (value) {
            case "id" -> Comparator.comparingLong(row -> row.thread().id());
            case "name" -> Comparator.comparing(row -> row.thread().name(), Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER));
            case "state" -> Comparator.comparing(row -> row.thread().state());
            case "family" -> Comparator.comparing(CapturedThreadDto::family);
            case "activity" -> Comparator.comparing(CapturedThreadDto::activity);
            case "cpu" -> Comparator.comparing(
                    row -> row.thread().cpuTimeMillis(), Comparator.nullsLast(Comparator.naturalOrder()));
            default -> throw failure(400, "Unknown thread sort. Use id, name, state, family, activity, or cpu.");
        };
    }

    /**
     * Keeps retainedBytes in step with the map and counts the removal as cleared when the capture
     * belonged to the observation.
     */
    private void remove(String id) {
        Entry removed = captures.remove(id);
        if (removed != null) {
            retainedBytes -= removed.summary().retainedBytes();
            if (observation != null && observation.captureIds.remove(id)) {
                observation.cleared++;
            }
        }
    }

    /**
     * The generation is bumped even when nothing is retained, so any read already in flight is
     * invalidated at publication.
     */
    private long dropEvidence() {
        generation++;
        long cleared = captures.size();
        List.copyOf(captures.keySet()).forEach(this::remove);
        return cleared;
    }

    @Override
    public synchronized long offloadRetainedData() {
        return dropEvidence();
    }

    @Override
    public String offloadId() {
        return COMPONENT_ID;
    }

    @Override
    public String offloadLabel() {
        return "Thread analysis captures";
    }

    @Override
    public String suspendId() {
        return COMPONENT_ID;
    }

    @Override
    public String suspendLabel() {
        return "Pre-existing thread observations";
    }

    @Override
    public synchronized void suspendForLowFootprint() {
        // Resuming only clears this flag; stopped observations and dropped captures are not
        // restored.
        suspended = true;
        stopObservation("POLICY_STOPPED", "Low-footprint mode stopped the finite observation.");
        dropEvidence();
    }

    @Override
    public synchronized void resumeFromLowFootprint() {
        suspended = false;
    }

    @Override
    public synchronized void close() {
        // Permanent: after this, readAccess rejects every call, and the observation and evidence
        // are released.
        closed = true;
        stopObservation("CANCELLED", "Application context closed.");
        dropEvidence();
    }

    /**
     * One daemon thread per observation. Cancelled ticks are removed from the queue, and delayed
     * tasks are not run after shutdown, so no tick fires after stopObservation.
     */
    private static ScheduledExecutorService newScheduler() {
        var executor = new ScheduledThreadPoolExecutor(
                1, BootUiThreads.daemonFactory("bootui-thread-observation-", BootUiThreads.ENGINE_LOADER));
        executor.setRemoveOnCancelPolicy(true);
        executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        return executor;
    }

    private static ThreadAnalysisException failure(int status, String message) {
        return new ThreadAnalysisException(status, message);
    }

    /**
     * retainedAtNanos is the nano-clock time of publication and drives TTL expiry in readAccess.
     */
    private record Entry(ThreadCaptureSummary summary, ThreadSnapshot snapshot, List<CapturedThreadDto> rows, long retainedAtNanos) {}

    /**
     * Carries the state of one standalone capture between the acquire callback, publication and
     * release.
     */
    private static final class CaptureClaim {
        private long generation;
        private boolean reserved;
    }

    /**
     * Mutable session state guarded by the service's monitor; remainingReservations starts equal
     * to requestedSamples, matching what observe reserved.
     */
    private static final class Observation {
        private final String id;
        private final long startedAt;
        private final long startedNanos;
        private final int requestedSamples;
        private final long intervalMillis;
        private final List<String> captureIds = new ArrayList<>();
        private String status = "RUNNING";
        private Long completedAt;
        private String message;
        private int completed;
        private int cleared;
        private int remainingReservations;
        private boolean inFlight;
        private ScheduledFuture<?> future;

        private Observation(String id, long startedAt, long startedNanos, int requestedSamples, long intervalMillis) {
            this.id = id;
            this.startedAt = startedAt;
            this.startedNanos = startedNanos;
            this.requestedSamples = requestedSamples;
            this.intervalMillis = intervalMillis;
            this.remainingReservations = requestedSamples;
        }

        /**
         * Every other status counts as stopped, including CANCEL_REQUESTED while a read is still
         * finishing.
         */
        private boolean running() {
            return status.equals("RUNNING");
        }
    }
}
