package io.github.bratevio.bootui.engine.web;

/**
 * The strategy a {@link CorrelationEvent} was matched with. Ordered from the most reliable (an
 * identifier the request carried itself) to the weakest (timestamp overlap), so a consumer can prefer
 * a stronger match over a weaker one with a plain {@code ordinal()} comparison.
 */
public enum CorrelationTier {

	/** The request carried a request/correlation id header. */
	REQUEST_ID,

	/** No inbound id, but a propagation header was stamped downstream and echoed back. */
	PROPAGATED,

	/** In-process events stitched by the inbound request's own trace id. */
	TRACE_ID,

	/** In-process events executed on the serving thread during the inbound request window. */
	SERVING_THREAD,

	/** Time-window overlap fallback. */
	TIME_WINDOW;

	/**
	 * {@code true} when this tier is weaker (higher ordinal) than {@code other}; a tier is
	 * never weaker than itself, and {@code null} is treated as "nothing yet".
	 */
	boolean weakerThan(CorrelationTier other) {
		// A null other always counts as weaker, so any first match replaces "nothing yet"; equal
		// tiers return false, so an existing match of the same strength is kept.
		return other == null || ordinal() > other.ordinal();
	}
}
