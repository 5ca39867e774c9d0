package io.github.bratevio.bootui.spi;

/**
 * Point-in-time connection-pool counts.
 */
public record ConnectionPoolSnapshot(long timestamp, int active, int idle, int total, int pending) {
}
