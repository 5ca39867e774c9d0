/*
 * Freezes a snapshot of an observation that is still running, so later samples do not change a
 * report already handed out.
 */
package io.github.bratevio.bootui.core.dto;

import java.util.List;

/** A finite observation of timed thread captures, and a page of its per-thread comparisons. */
public record ThreadObservationReport(
        String id,
        String status,
        long startedAt,
        Long completedAt,
        int requestedSamples,
        int completedSamples,
        int clearedSamples,
        List<String> captureIds,
        String message,
        List<ThreadComparisonDto> comparisons,
        PageDto page,
        int hiddenBootUiRows) {

    /**
     * List.copyOf also throws NullPointerException if captureIds is null or holds a null id.
     */
    public ThreadObservationReport {
        // The observation keeps adding to its list; the report keeps the ids of this moment.
        captureIds = List.copyOf(captureIds);
    }
}
