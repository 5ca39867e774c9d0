package io.github.bratevio.bootui.spi;

import java.util.List;

/**
 * Provides optional runtime WebSocket session records.
 */
public interface WebSocketSessionProvider {
	List<WebSocketSessionSnapshot> sessions();

	default List<WebSocketSubscriptionSnapshot> subscriptions() {
		// Providers without subscription tracking keep this empty default.
		return List.of();
	}

	/**
	 * Remove retained session records. Does nothing by default.
	 */
	default void clearRetainedSessions() {
	}
}
