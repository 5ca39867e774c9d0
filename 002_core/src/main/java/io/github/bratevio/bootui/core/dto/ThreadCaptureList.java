package io.github.bratevio.bootui.core.dto;

import java.util.List;

/** The retained thread captures, newest first, with the limits and state of thread analysis. */
public record ThreadCaptureList(
        boolean available,
        boolean held,
        long retainedBytes,
        int maxCaptures,
        long maxRetainedBytes,
        int observationSamples,
        int maxObservationSamples,
        long observationIntervalMillis,
        long captureDeadlineMillis,
        String activeObservationId,
        List<ThreadCaptureSummary> captures,
        PageDto page) {}
