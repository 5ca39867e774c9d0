/*
 * Pairs an availability flag with the list of bean summaries it exposes.
 */
package io.github.bratevio.bootui.spi;

import io.github.bratevio.bootui.core.dto.BeanSummary;

import java.util.List;

/**
 * Provides the bean inventory.
 */
public interface BeanProvider {
	boolean available();

	List<BeanSummary> beans();
}
