package io.github.bratevio.bootui.core.dto;

/**
 * The outcome of a Dev Service restart request.
 *
 * @param id      the restarted container id
 * @param status  the outcome status
 * @param message a human-readable outcome
 */
public record DevServiceRestartResult(String id, String status, String message) {}
