/*
 * Pool counts at one timestamp: active, idle, total and pending connections.
 */
package io.github.bratevio.bootui.core.dto;

public record HikariPoolSnapshotDto(long timestamp, int active, int idle, int total, int pending) {}
