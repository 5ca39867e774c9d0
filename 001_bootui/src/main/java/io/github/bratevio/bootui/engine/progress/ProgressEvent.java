package io.github.bratevio.bootui.engine.progress;

/**
 * One long-running-operation progress sample with a short human-readable message.
 *
 * @param progress progress reached so far
 * @param total total the progress is measured against, or {@code null} when unknown
 */
public record ProgressEvent(double progress, Double total, String message) {}
