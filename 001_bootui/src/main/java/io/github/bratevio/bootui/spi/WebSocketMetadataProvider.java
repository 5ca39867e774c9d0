package io.github.bratevio.bootui.spi;

/**
 * Provides optional host-framework WebSocket programming-model metadata.
 */
public interface WebSocketMetadataProvider {
	/**
	 * Programming-model metadata only, not live session records.
	 */
	WebSocketTopologySnapshot topology();
}
