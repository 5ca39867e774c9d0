package io.github.bratevio.bootui.spi;

import io.github.bratevio.bootui.core.dto.LoggerDto;
import io.github.bratevio.bootui.core.dto.LoggersReport;

/**
 * Live logger levels.
 */
public interface LoggerProvider {
	/**
	 * Availability is reported apart from the logger list and level changes.
	 */
	boolean available();

	/** Current logger list. */
	LoggersReport rawLoggers();

	/**
	 * Changes the configured level for {@code loggerName}.
	 */
	LoggerDto setLevel(String loggerName, String level);
}
