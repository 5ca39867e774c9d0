package io.github.bratevio.bootui.spi;

import java.util.List;
import java.util.Map;

/**
 * Runtime Database Advisor evidence: each named data source's connection pool settings and driver
 * properties, plus the Hibernate JDBC batching posture.
 */
public interface DatabaseAdvisorEvidenceProvider {
	List<DataSourceConfiguration> dataSourceConfigurations();

	Map<String, JdbcBatching> jdbcBatching();

	/**
	 * Entity-to-data-source binding. Default empty so implementers need not override it.
	 */
	default Map<String, String> entityDataSources() {
		// Default empty, so an implementer without binding info reports no entity bound.
		return Map.of();
	}

	/**
	 * One data source's connection-pool sizing plus its JDBC driver properties. A {@code null}
	 * {@code driverProperties} becomes an empty map, and the map is copied unmodifiable.
	 *
	 * <p>{@code driverPropertiesKnown} distinguishes "driver posture observed" ({@code true}, possibly
	 * with an empty map) from "not assessed" ({@code false}). The three-argument constructor defaults it
	 * to {@code pool != null}.
	 */
	record DataSourceConfiguration(String dataSourceName, PoolSettings pool,
			Map<String, String> driverProperties, boolean driverPropertiesKnown) {
		public DataSourceConfiguration {
			// Map.copyOf snapshots the caller's map, so later changes to it do not leak in, and it
			// rejects null keys or values.
			driverProperties = driverProperties == null ? Map.of() : Map.copyOf(driverProperties);
		}

		public DataSourceConfiguration(String dataSourceName, PoolSettings pool, Map<String, String> driverProperties) {
			// A present pool marks driver properties as observed; a null pool marks them not
			// assessed, even when the map is non-empty.
			this(dataSourceName, pool, driverProperties, pool != null);
		}
	}

	/**
	 * Effective pool sizing settings.
	 */
	record PoolSettings(String implementation, int maximumPoolSize, int minimumIdle, Long idleTimeoutMs,
			Long maxLifetimeMs, Long keepaliveTimeMs, Long connectionTimeoutMs) {
	}

	/** Hibernate JDBC batching posture. */
	record JdbcBatching(Status status, int batchSize) {
		public enum Status {
			ENABLED, DISABLED, UNKNOWN
		}

		public static JdbcBatching enabled(int batchSize) {
			return new JdbcBatching(Status.ENABLED, batchSize);
		}

		public static JdbcBatching disabled() {
			// Disabled and unknown both carry batch size 0, so check status, not batchSize, to
			// tell them apart.
			return new JdbcBatching(Status.DISABLED, 0);
		}

		public static JdbcBatching unknown() {
			return new JdbcBatching(Status.UNKNOWN, 0);
		}
	}
}
