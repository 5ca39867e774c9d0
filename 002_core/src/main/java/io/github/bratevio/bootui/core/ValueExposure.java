package io.github.bratevio.bootui.core;

/**
 * How much of a property's value a panel reveals, from {@link #MASKED} to {@link #FULL}.
 */
public enum ValueExposure {
	/**
	 * Secret-bearing values are replaced by the mask.
	 */
	MASKED,
	/**
	 * Only metadata about values is revealed.
	 */
	METADATA_ONLY,
	/**
	 * No filtering: values are returned unmasked.
	 */
	FULL
}
