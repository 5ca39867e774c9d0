package io.github.bratevio.bootui.core.dto;

import java.util.List;

/** A versioned, portable export of one retained capture. */
public record ThreadCaptureArtifact(
        String format, int version, ThreadCaptureSummary summary, List<CapturedThreadDto> threads) {}
