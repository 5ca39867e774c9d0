package io.github.bratevio.bootui.engine.web;

/**
 * Pure classification of a request as "slow". A non-positive threshold disables slow marking entirely;
 * otherwise a request is slow when its duration is at or above the threshold.
 */
public final class RequestSlowThreshold {

	/** Default slow-request threshold, in milliseconds. */
	public static final long DEFAULT_MILLIS = 1000L;

	private RequestSlowThreshold() {
	}

	/**
	 * {@code true} when the duration crosses the slow threshold. Disabled (always {@code false}) when the
	 * threshold is not positive or the duration is unknown.
	 */
	public static boolean isSlow(Long durationMs, long thresholdMs) {
		// The threshold check comes first, so zero or negative disables marking even for a known
		// duration; with 1000 ms, exactly 1000 counts as slow.
		return thresholdMs > 0 && durationMs != null && durationMs >= thresholdMs;
	}

	/** {@code true} when the status is a server failure (5xx) or the request crossed the slow threshold. */
	public static boolean isFailedOrSlow(int status, Long durationMs, long thresholdMs) {
		// A 5xx counts even when the duration is unknown or the threshold is disabled.
		return status >= 500 || isSlow(durationMs, thresholdMs);
	}
}
