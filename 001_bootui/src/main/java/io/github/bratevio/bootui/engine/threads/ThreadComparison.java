/*
 * Groups thread rows from an ordered list of samples into per-thread tracks, and turns each track
 * into a ThreadComparisonDto describing stack repetition, state changes and CPU use over the
 * observed span. compare() walks the samples in order and extends a thread's track only while the
 * thread appears in consecutive samples. Each Track then summarizes its rows in dto() and scores
 * its longest supported-contention run in acquisitionStreak(). Results are ranked by that streak,
 * then CPU delta, then thread id and first observation time.
 */
package io.github.bratevio.bootui.engine.threads;

import io.github.bratevio.bootui.core.dto.CapturedThreadDto;
import io.github.bratevio.bootui.core.dto.ThreadComparisonDto;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class ThreadComparison {

    private ThreadComparison() {}

    static List<ThreadComparisonDto> compare(List<Sample> samples) {
        // tracks maps each thread id to its open track, while fragments keeps every track ever
        // started, including ones later replaced in the map.
        Map<Long, Track> tracks = new HashMap<>();
        List<Track> fragments = new ArrayList<>();
        for (int sampleIndex = 0; sampleIndex < samples.size(); sampleIndex++) {
            Sample sample = samples.get(sampleIndex);
            for (CapturedThreadDto row : sample.rows()) {
                Track track = tracks.get(row.thread().id());
                // A thread missing from the previous sample starts a new fragment. For example, a
                // thread seen in samples 0, 1 and 3 yields two entries, covering samples 0–1 and
                // sample 3. A second row with the same id in one sample also starts a new
                // fragment, because lastIndex then equals sampleIndex.
                if (track == null || track.lastIndex != sampleIndex - 1) {
                    track = new Track();
                    tracks.put(row.thread().id(), track);
                    fragments.add(track);
                }
                track.lastIndex = sampleIndex;
                track.rows.add(row);
                track.times.add(sample.snapshot().report().capturedAt());
                // The reading is null when the snapshot has no CPU entry for the thread, and dto()
                // treats a null reading as CPU time being unavailable.
                ThreadSnapshot.CpuReading reading = sample.snapshot().cpu().get(row.thread().id());
                track.readings.add(reading);
            }
        }
        // Sorts by longest acquisition streak descending, then by CPU delta descending, with an
        // unknown delta ranked as −1 so it falls after any measured one. Thread id and first
        // observation time, both ascending, then give ties a fixed order.
        return fragments.stream()
                .map(track -> new Ranked(track.dto(), track.acquisitionStreak()))
                .sorted(Comparator.comparingInt(Ranked::acquisitionStreak)
                        .reversed()
                        .thenComparing(
                                Comparator.comparingLong((Ranked ranked) -> ranked.report().cpuDeltaNanos() == null
                                                ? -1
                                                : ranked.report().cpuDeltaNanos())
                                        .reversed())
                        .thenComparingLong(ranked -> ranked.report().threadId())
                        .thenComparingLong(ranked -> ranked.report().firstObservedAt()))
                .map(Ranked::report)
                .toList();
    }

    record Sample(ThreadSnapshot snapshot, List<CapturedThreadDto> rows) {}

    private record Ranked(ThreadComparisonDto report, int acquisitionStreak) {}

    private static final class Track {
        private int lastIndex = -1;
        private final List<CapturedThreadDto> rows = new ArrayList<>();
        private final List<Long> times = new ArrayList<>();
        private final List<ThreadSnapshot.CpuReading> readings = new ArrayList<>();

        /**
         * Gives the longest run of consecutive rows accepted by
         * ThreadContentionAnalysis.supported: a pattern of yes, yes, no, yes gives 2.
         */
        private int acquisitionStreak() {
            int current = 0;
            int best = 0;
            for (CapturedThreadDto row : rows) {
                current = ThreadContentionAnalysis.supported(row) ? current + 1 : 0;
                best = Math.max(best, current);
            }
            return best;
        }

        private ThreadComparisonDto dto() {
            CapturedThreadDto last = rows.get(rows.size() - 1);
            List<?> lastStack = last.thread().stackTrace();
            boolean comparableStack = ThreadSnapshot.hasComparableStack(last);
            int sameLatest = 0;
            int current = 0;
            int longest = 0;
            int stateChanges = 0;
            String previousState = null;
            for (CapturedThreadDto row : rows) {
                // sameLatest counts every row whose stack equals the last row's, and longest is
                // its longest unbroken run: stacks A, B, A, A with A last give 3 and 2. When the
                // last stack is not comparable, both stay 0.
                if (comparableStack && lastStack.equals(row.thread().stackTrace())) {
                    sameLatest++;
                    current++;
                    longest = Math.max(longest, current);
                } else {
                    current = 0;
                }
                // Counts transitions between neighbouring rows: states RUNNABLE, BLOCKED, BLOCKED,
                // RUNNABLE give 2 changes.
                if (previousState != null && !previousState.equals(row.thread().state())) {
                    stateChanges++;
                }
                previousState = row.thread().state();
            }
            String unavailableReason = null;
            Long cpuDeltaNanos = null;
            Long wallDeltaNanos = null;
            // Every reading must be present and non-negative. Each one must also not fall behind
            // the previous one in CPU time, while its read time strictly advances. The first
            // failure sets the reason and stops the check.
            if (readings.size() >= 2) {
                for (int i = 0; i < readings.size(); i++) {
                    ThreadSnapshot.CpuReading before = i == 0 ? null : readings.get(i - 1);
                    ThreadSnapshot.CpuReading after = readings.get(i);
                    if (after == null || after.cpuNanos() < 0) {
                        unavailableReason = "Thread CPU time is unsupported, disabled, or unavailable.";
                        break;
                    }
                    if (before != null
                            && (after.cpuNanos() < before.cpuNanos() || after.readAtNanos() <= before.readAtNanos())) {
                        unavailableReason =
                                "CPU counters reset or the reading interval is invalid; identity is uncertain.";
                        break;
                    }
                }
                // Deltas span only the first and last readings. Because read times strictly
                // increase, the wall delta is then positive, which the percentage divides by.
                if (unavailableReason == null) {
                    cpuDeltaNanos = readings.get(readings.size() - 1).cpuNanos()
                            - readings.get(0).cpuNanos();
                    wallDeltaNanos = readings.get(readings.size() - 1).readAtNanos()
                            - readings.get(0).readAtNanos();
                }
            } else {
                // A single observation has no interval, so CPU time stays unknown.
                unavailableReason = "At least two consecutive eligible observations are required.";
            }
            String notice = !comparableStack
                    ? "Stack comparison is unavailable; hidden, masked, or absent frames are not fingerprinted."
                    : "The last visible stack occurred in " + sameLatest
                            + " observations, with a longest consecutive observed streak of " + longest
                            + ". This does not prove a continuous hang or busy loop.";
            // The CPU percentage is 100 × CPU delta / wall delta; for example, 50,000,000 ns over
            // 200,000,000 ns gives 25.0. It stays null whenever CPU time is unavailable.
            return new ThreadComparisonDto(
                    last.observationId(),
                    last.thread().id(),
                    last.thread().name(),
                    rows.size(),
                    sameLatest,
                    longest,
                    stateChanges,
                    times.get(0),
                    times.get(times.size() - 1),
                    cpuDeltaNanos,
                    wallDeltaNanos,
                    cpuDeltaNanos == null ? null : 100.0d * cpuDeltaNanos / wallDeltaNanos,
                    unavailableReason,
                    notice);
        }
    }
}
