package io.github.bratevio.bootui.spi;

import io.github.bratevio.bootui.core.ValueExposure;

/**
 * How header and configuration values are handled by the UI.
 */
public interface ExposurePolicy {
	ValueExposure valueExposure();

	/**
	 * Secret masking is a switch separate from the general value exposure.
	 */
	boolean maskSecrets();
}
