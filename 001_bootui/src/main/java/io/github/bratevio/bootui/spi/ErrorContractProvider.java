/*
 * Lists error-handler descriptors behind an availability flag. By default no unavailable reason is
 * given, because the default returns null.
 */
package io.github.bratevio.bootui.spi;

import java.util.List;

/**
 * Application-owned error-handler evidence.
 */
public interface ErrorContractProvider {
	boolean available();

	default String unavailableReason() {
		return null;
	}

	List<ErrorHandlerDescriptor> handlers();
}
