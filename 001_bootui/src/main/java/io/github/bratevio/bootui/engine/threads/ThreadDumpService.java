/*
 * Captures the JVM's threads for analysis. acquire claims the single-flight slot, runs the
 * caller's hook and then read. read fetches thread ids and infos from the ThreadMXBean and turns
 * each info into a ThreadDto plus a row with family, activity and truncation flags. It also
 * gathers state counts, waiting locks, CPU readings and a memory estimate, then adds the
 * deadlocked ids and marks the report COMPLETE or PARTIAL. The settings bound thread count, stack
 * depth, owned locks and time; the exposure policy decides whether frames are read.
 */
package io.github.bratevio.bootui.engine.threads;

import io.github.bratevio.bootui.core.ValueExposure;
import io.github.bratevio.bootui.core.dto.ThreadDto;
import io.github.bratevio.bootui.core.dto.ThreadDumpReport;
import io.github.bratevio.bootui.engine.action.SingleFlightAction;
import io.github.bratevio.bootui.spi.ExposurePolicy;

import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Reads this JVM's threads through its {@link ThreadMXBean}, within the limits of the capture
 * settings. One read runs at a time; a read requested meanwhile is refused as busy.
 *
 * <p>Under {@link ValueExposure#METADATA_ONLY} stack frames are not read, so such stacks are never
 * compared. A thread whose name starts with {@code bootui-} is marked as BootUI's own.
 */
public final class ThreadDumpService {

    /**
     * Matches the names that a BootUiThreads factory gives when its prefix starts with bootui-.
     */
    private static final String BOOTUI_THREAD_PREFIX = "bootui-";

    private final ThreadMXBean threads;
    private final ThreadCaptureSettings settings;
    private final ExposurePolicy exposure;
    /**
     * The slot belongs to this instance, so two services do not exclude each other.
     */
    private final SingleFlightAction singleFlight = new SingleFlightAction();

    public ThreadDumpService(ThreadCaptureSettings settings, ExposurePolicy exposure) {
        // Null when the platform cannot supply one, which available reports.
        this.threads = threadMXBean();
        this.settings = settings;
        this.exposure = exposure;
    }

    /** Whether this JVM offers a ThreadMXBean to read. */
    public boolean available() {
        return threads != null;
    }

    /** Runs {@code beforeRead} on the calling thread, then reads every thread. */
    ThreadSnapshot acquire(Runnable beforeRead) {
        // The hook runs only once the slot is claimed, so a refused call never runs it.
        return singleFlight.run("threads.capture", () -> {
            beforeRead.run();
            return read();
        });
    }

    private ThreadSnapshot read() {
        long startedNanos = System.nanoTime();
        long capturedAt = System.currentTimeMillis();
        // Example: a deadline of 250 ms adds 250,000,000 ns to the start time.
        long deadlineNanos = startedNanos + settings.captureDeadlineMillis() * 1_000_000L;
        long[] allIds = threads.getAllThreadIds();
        Arrays.sort(allIds);
        // Ids are sorted first, so when more threads exist than maxThreads allows, the lowest ids
        // are kept and the capture is marked partial.
        long[] ids = Arrays.copyOf(allIds, Math.min(allIds.length, settings.maxThreads()));
        boolean monitors = threads.isObjectMonitorUsageSupported();
        // Owned synchronizers are read, and deadlocks among them searched, only when the settings
        // ask for it and the JVM supports it.
        boolean synchronizers = settings.includeSynchronizers() && threads.isSynchronizerUsageSupported();
        boolean frames = exposure.valueExposure() != ValueExposure.METADATA_ONLY;
        // One frame beyond the limit is read, so a cut stack can be told from one of exactly that depth.
        ThreadInfo[] infos = threads.getThreadInfo(ids, monitors, synchronizers, frames ? settings.maxStackDepth() + 1 : 0);
        boolean cpuEnabled = threads.isThreadCpuTimeSupported() && threads.isThreadCpuTimeEnabled();
        boolean complete = ids.length == allIds.length;

        List<ThreadSnapshot.Row> rows = new ArrayList<>();
        Set<Long> bootUiThreadIds = new HashSet<>();
        Map<Long, String> waitingLocks = new HashMap<>();
        Map<Long, ThreadSnapshot.CpuReading> cpu = new HashMap<>();
        Map<String, Integer> stateCounts = new LinkedHashMap<>();
        long retainedBytes = 0;
        for (ThreadInfo info : infos) {
            // A thread that ended after the id list was read has no info.
            if (info == null) {
                continue;
            }
            long id = info.getThreadId();
            // CPU times past the capture deadline are not read, and the capture is then partial.
            long cpuNanos = -1;
            if (cpuEnabled && System.nanoTime() < deadlineNanos) {
                cpuNanos = threads.getThreadCpuTime(id);
            } else if (cpuEnabled) {
                complete = false;
            }
            // Each reading pairs the CPU time with the moment it was taken.
            cpu.put(id, new ThreadSnapshot.CpuReading(cpuNanos, System.nanoTime()));
            StackTraceElement[] stack = info.getStackTrace();
            // The extra frame is dropped here; under METADATA_ONLY the stack is empty and is never
            // flagged as cut.
            List<String> stackTrace = Stream.of(stack).limit(settings.maxStackDepth()).map(String::valueOf).toList();
            List<String> ownedLocks = Stream.concat(Stream.of(info.getLockedMonitors()), Stream.of(info.getLockedSynchronizers()))
                    .map(LockInfo::toString)
                    .toList();
            // A lock owner id below 0 means no owner and becomes null; a CPU time of -1 becomes
            // null, and any other value is cut from nanoseconds to whole milliseconds.
            ThreadDto thread = new ThreadDto(
                    id,
                    info.getThreadName(),
                    info.getThreadState().name(),
                    stackTrace,
                    info.getLockName(),
                    info.getLockOwnerId() < 0 ? null : info.getLockOwnerId(),
                    cpuNanos < 0 ? null : cpuNanos / 1_000_000L);
            if (info.getLockName() != null) {
                waitingLocks.put(id, info.getLockName());
            }
            if (info.getThreadName() != null && info.getThreadName().startsWith(BOOTUI_THREAD_PREFIX)) {
                bootUiThreadIds.add(id);
            }
            stateCounts.merge(thread.state(), 1, Integer::sum);
            // The owned-locks flag is true only when both monitors and synchronizers were read and
            // the limit cut off no owned lock.
            ThreadSnapshot.Row row = new ThreadSnapshot.Row(
                    thread,
                    family(thread.name()),
                    activity(thread),
                    stack.length > settings.maxStackDepth(),
                    monitors && synchronizers && ownedLocks.size() <= settings.maxOwnedLocks(),
                    ownedLocks.stream().limit(settings.maxOwnedLocks()).toList());
            rows.add(row);
            retainedBytes += retainedBytes(row);
        }
        // Monitors and synchronizers are searched together when synchronizers were read, otherwise
        // only monitors; a null result means no deadlock.
        long[] deadlocked = synchronizers ? threads.findDeadlockedThreads() : threads.findMonitorDeadlockedThreads();
        List<Long> deadlockedIds = deadlocked == null ? List.of() : Arrays.stream(deadlocked).sorted().boxed().toList();
        ThreadDumpReport report = new ThreadDumpReport(
                capturedAt, complete ? "COMPLETE" : "PARTIAL", stateCounts, !deadlockedIds.isEmpty(), deadlockedIds);
        return new ThreadSnapshot(report, List.copyOf(rows), Set.copyOf(bootUiThreadIds), Map.copyOf(waitingLocks),
                Map.copyOf(cpu), System.currentTimeMillis(), System.nanoTime() - startedNanos, retainedBytes);
    }

    /** The thread's name without its trailing number, so the threads of one pool share a family. */
    private static String family(String name) {
        // Strips trailing separators and digits: "http-nio-8080-exec-12" becomes
        // "http-nio-8080-exec", "worker#3" becomes "worker", and a name made only of digits
        // becomes empty.
        return name == null ? "" : name.replaceFirst("[-_#. ]*\\d+$", "");
    }

    private static String activity(ThreadDto thread) {
        // Checked before the state switch, so a BLOCKED thread with a known owner reads
        // LOCK_ACQUISITION, a WAITING thread without an owner reads WAITING, and NEW or TERMINATED
        // reads OTHER.
        if (ThreadContentionAnalysis.acquiring(thread)) {
            return "LOCK_ACQUISITION";
        }
        return switch (thread.state()) {
            case "RUNNABLE" -> "RUNNING";
            case "BLOCKED", "WAITING", "TIMED_WAITING" -> "WAITING";
            default -> "OTHER";
        };
    }

    /** An estimate of the memory the row holds: a fixed overhead, and two bytes a character. */
    private static long retainedBytes(ThreadSnapshot.Row row) {
        ThreadDto thread = row.thread();
        long characters = Stream.of(List.of(String.valueOf(thread.name()), String.valueOf(thread.lockName()),
                        row.family(), row.activity()), thread.stackTrace(), row.ownedLocks())
                .flatMap(List::stream)
                .mapToLong(String::length)
                .sum();
        // Example: a thread named "main" with no lock (counted as the four letters of "null"),
        // family "main", activity "RUNNING" and two 30-character frames has 79 characters, so 256
        // + 158 + 96 = 510 bytes.
        return 256 + 2 * characters + 48L * (thread.stackTrace().size() + row.ownedLocks().size());
    }

    private static ThreadMXBean threadMXBean() {
        try {
            return ManagementFactory.getThreadMXBean();
        } catch (RuntimeException | LinkageError unavailable) {
            // A failing platform call leaves the service unavailable rather than failing its
            // construction.
            return null;
        }
    }
}
