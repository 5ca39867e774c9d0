package io.github.bratevio.bootui.spi;

import java.util.List;
import java.util.Optional;

/**
 * Provides the Flyway report and, for adapters that support it, migrate/clean operations.
 */
public interface FlywayProvider {
	boolean available();

	List<FlywayDatabaseSnapshot> report();

	/** Reason migrate/clean actions are unavailable, or empty when actions are enabled. */
	Optional<String> actionsBlockedReason();

	List<String> actionTargets();

	/**
	 * Clean can be blocked per target, on top of the provider-wide block from
	 * actionsBlockedReason().
	 */
	Optional<String> cleanDisabledReason(String target);

	FlywayMigrateOutcome migrate(String target);

	FlywayCleanOutcome clean(String target);
}
