package io.github.bratevio.bootui.core.dto;

import java.util.List;

/** A page of the findings derived from one capture: deadlocks, contended locks and wait chains. */
public record ThreadAnalysisReport(String captureId, List<Finding> findings, PageDto page) {

    /** One finding: its kind, what it means, and the threads involved in order. */
    public record Finding(String kind, String message, List<Long> threadIds) {}
}
