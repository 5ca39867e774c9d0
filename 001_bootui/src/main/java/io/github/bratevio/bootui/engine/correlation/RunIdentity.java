/*
 * Identifies one engine run by id and start time, converts it to a RunDto, and exposes a
 * process-wide instance id fixed when the class is initialized.
 */
package io.github.bratevio.bootui.engine.correlation;

import io.github.bratevio.bootui.core.dto.RunDto;

/** One run of the engine: its id and when it started. */
public record RunIdentity(String id, long startedAtEpochMillis) {

	/** Issued once, so it names this process for as long as it runs. */
	private static final String INSTANCE_ID = RequestIds.next();

	/** The id of this process's engine instance, the same on every call. */
	public static String instanceId() {
		return INSTANCE_ID;
	}

	public RunDto toDto() {
		return new RunDto(id, startedAtEpochMillis);
	}
}
