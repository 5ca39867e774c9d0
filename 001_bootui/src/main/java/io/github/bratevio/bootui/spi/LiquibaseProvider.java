package io.github.bratevio.bootui.spi;

import io.github.bratevio.bootui.core.dto.LiquibaseActionResult;

import java.util.List;

/**
 * Provides the Liquibase report and, for adapters that support it, the update operation of the
 * Liquibase panel.
 */
public interface LiquibaseProvider {
	boolean available();

	List<LiquibaseDatabaseSnapshot> databases();

	List<LiquibaseTarget> targets();

	/**
	 * May throw any checked exception, so callers must catch Exception rather than specific types.
	 */
	LiquibaseActionResult update(String target) throws Exception;
}
