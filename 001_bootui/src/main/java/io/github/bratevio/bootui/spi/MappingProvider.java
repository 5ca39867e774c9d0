/*
 * Pairs an availability flag with the HTTP mapping list.
 */
package io.github.bratevio.bootui.spi;

import io.github.bratevio.bootui.core.dto.MappingDto;

import java.util.List;

/**
 * Provides normalized HTTP mapping inventory.
 */
public interface MappingProvider {
	boolean available();

	List<MappingDto> mappings();

	/**
	 * Defaults to the empty string, so implementations with no base path need not override it.
	 */
	default String basePath() {
		return "";
	}
}
