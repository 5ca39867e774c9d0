package io.github.bratevio.bootui.spi;

/**
 * Runtime WebSocket subscription identity.
 */
public record WebSocketSubscriptionSnapshot(String rawId, String rawSessionId, String endpointId, String destination,
		long subscribedAt) {
}
