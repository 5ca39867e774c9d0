/*
 * Names the detecting provider by id, reports whether it is available, and lists the
 * fault-tolerance policies it found.
 */
package io.github.bratevio.bootui.spi;

import io.github.bratevio.bootui.core.dto.FaultTolerancePolicyDto;

import java.util.List;

/**
 * Service Resilience fault-tolerance policy detection.
 */
public interface FaultTolerancePolicyProvider {
	String providerId();

	boolean available();

	List<FaultTolerancePolicyDto> policies();
}
