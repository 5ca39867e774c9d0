package io.github.bratevio.bootui.core.dto;

/**
 * A snapshot of a Dev Service container's recent logs.
 *
 * @param id      the container id the logs were read from
 * @param logs    the log text
 * @param truncated {@code true} when {@code logs} hit the bound and is a tail, not the full history
 * @param maxBytes the bound that applied
 */
public record DevServiceLogReport(String id, String logs, boolean truncated, int maxBytes) {}
