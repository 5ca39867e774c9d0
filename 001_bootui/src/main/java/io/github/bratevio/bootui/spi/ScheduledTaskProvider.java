package io.github.bratevio.bootui.spi;

import io.github.bratevio.bootui.core.dto.ScheduledTaskDto;

import java.util.List;

/**
 * Provides scheduled task diagnostics for the Schedule panel.
 */
public interface ScheduledTaskProvider {
	/**
	 * Availability is a flag separate from the task list.
	 */
	boolean available();

	List<ScheduledTaskDto> tasks();
}
