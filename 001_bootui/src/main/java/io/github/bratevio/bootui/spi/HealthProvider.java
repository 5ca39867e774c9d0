package io.github.bratevio.bootui.spi;

import io.github.bratevio.bootui.core.dto.HealthNodeDto;

/**
 * Live health tree.
 */
public interface HealthProvider {
	/** Current health tree. */
	HealthNodeDto readRoot();
}
