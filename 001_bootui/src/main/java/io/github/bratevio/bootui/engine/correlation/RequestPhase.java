package io.github.bratevio.bootui.engine.correlation;

/** Request activity phase. */
public enum RequestPhase {
	/**
	 * Reordering these constants changes their ordinal() and compareTo results.
	 */
	FILTERS,
	HANDLER,
	RESPONSE
}
