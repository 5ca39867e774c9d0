/*
 * Reports whether Docker Compose and Testcontainers are present, which services were found, any
 * warnings, and a timestamp for the snapshot.
 */
package io.github.bratevio.bootui.spi;

import io.github.bratevio.bootui.core.dto.DevServiceDto;

import java.util.List;

/**
 * Docker Compose and Testcontainers evidence.
 */
public interface DevServicesProvider {
	boolean dockerComposePresent();

	boolean testcontainersPresent();

	long snapshotTimestamp();

	List<DevServiceDto> services();

	List<String> warnings();
}
