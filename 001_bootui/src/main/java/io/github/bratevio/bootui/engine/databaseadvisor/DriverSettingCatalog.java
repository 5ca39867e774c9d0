package io.github.bratevio.bootui.engine.databaseadvisor;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * The catalog backing {@code DB-DRIVER-*}: the canonical names of the
 * driver-level settings the rules read, driver recognition, the expansion and
 * override markers per driver and shared value parsers.
 */
public final class DriverSettingCatalog {

	// ---- Canonical setting names ----

	public static final String RE_WRITE_BATCHED_INSERTS = "reWriteBatchedInserts";

	public static final String REWRITE_BATCHED_STATEMENTS = "rewriteBatchedStatements";

	public static final String USE_AFFECTED_ROWS = "useAffectedRows";

	public static final String AUTO_RECONNECT = "autoReconnect";

	public static final String AUTO_RECONNECT_FOR_POOLS = "autoReconnectForPools";

	public static final String CACHE_PREP_STMTS = "cachePrepStmts";

	public static final String PREP_STMT_CACHE_SIZE = "prepStmtCacheSize";

	public static final String PREP_STMT_CACHE_SQL_LIMIT = "prepStmtCacheSqlLimit";

	public static final String PREFER_QUERY_MODE = "preferQueryMode";

	public static final String PREPARED_STATEMENT_CACHE_QUERIES = "preparedStatementCacheQueries";

	public static final String PREPARED_STATEMENT_CACHE_SIZE_MIB = "preparedStatementCacheSizeMiB";

	public static final String AUTOSAVE = "autosave";

	public static final String LOG_UNCLOSED_CONNECTIONS = "logUnclosedConnections";

	public static final String PROFILE_SQL = "profileSQL";

	public static final String LOG_SLOW_QUERIES = "logSlowQueries";

	public static final String GATHER_PERF_METRICS = "gatherPerfMetrics";

	public static final String USE_USAGE_ADVISOR = "useUsageAdvisor";

	public static final String TRACE_PROTOCOL = "traceProtocol";

	public static final String ENABLE_PACKET_DEBUG = "enablePacketDebug";

	public static final String AUTO_GENERATE_TESTCASE_SCRIPT = "autoGenerateTestcaseScript";

	public static final String EXPLAIN_SLOW_QUERIES = "explainSlowQueries";

	public static final String SOCKET_TIMEOUT = "socketTimeout";

	/** The application-name driver property as spelled in the collected driver properties. */
	public static final String APPLICATION_NAME = "ApplicationName";

	/** pgjdbc's default application name. */
	public static final String PGJDBC_DEFAULT_APPLICATION_NAME = "PostgreSQL JDBC Driver";

	/** The MySQL Connector/J diagnostic settings. */
	static final List<String> MYSQL_DIAGNOSTIC_SETTINGS = List.of(PROFILE_SQL, LOG_SLOW_QUERIES, GATHER_PERF_METRICS,
			USE_USAGE_ADVISOR, TRACE_PROTOCOL, ENABLE_PACKET_DEBUG, AUTO_GENERATE_TESTCASE_SCRIPT, EXPLAIN_SLOW_QUERIES);

	/**
	 * Settings whose presence means the effective configuration may come from a
	 * service definition, a configuration bundle or a transform class rather than
	 * from the visible properties alone.
	 */
	public static final String SERVICE = "service";

	public static final String USE_CONFIGS = "useConfigs";

	public static final String PROPERTIES_TRANSFORM = "propertiesTransform";

	/** Every setting name of the catalog. */
	public static final Set<String> NAMES = Set.copyOf(Stream.concat(Stream.of(RE_WRITE_BATCHED_INSERTS,
			REWRITE_BATCHED_STATEMENTS, USE_AFFECTED_ROWS, AUTO_RECONNECT, AUTO_RECONNECT_FOR_POOLS, SERVICE,
			USE_CONFIGS, PROPERTIES_TRANSFORM, CACHE_PREP_STMTS, PREP_STMT_CACHE_SIZE, PREP_STMT_CACHE_SQL_LIMIT,
			PREFER_QUERY_MODE, PREPARED_STATEMENT_CACHE_QUERIES, PREPARED_STATEMENT_CACHE_SIZE_MIB, AUTOSAVE,
			LOG_UNCLOSED_CONNECTIONS, SOCKET_TIMEOUT, APPLICATION_NAME),
			MYSQL_DIAGNOSTIC_SETTINGS.stream()).toList());

	/** Upper bound on the length of a collected value. */
	public static final int MAX_VALUE_LENGTH = 64;

	/**
	 * Must stay declared after NAMES, because static fields initialize in order and
	 * canonicalByLowerCase() reads NAMES; moved above it, NAMES would still be null and class
	 * loading would fail.
	 */
	private static final Map<String, String> CANONICAL_BY_LOWER_CASE = canonicalByLowerCase();

	private DriverSettingCatalog() {
	}

	/** A JDBC driver recognized from the driver's own name. */
	enum Driver {
		/** The PostgreSQL JDBC driver (driver name {@code PostgreSQL JDBC Driver}). */
		PGJDBC,
		/** MySQL Connector/J. */
		MYSQL_CONNECTOR_J,
		/** MariaDB Connector/J. */
		MARIADB_CONNECTOR_J,
		/** Any other driver: none of the driver-specific facts may be asserted. */
		UNKNOWN;

		/**
		 * Recognize the driver from its reported name, case-insensitively: the
		 * pgjdbc name is compared exactly, the others by the substrings
		 * {@code mariadb} and {@code mysql connector}.
		 */
		static Driver of(String driverName) {
			if (driverName == null) {
				return UNKNOWN;
			}
			// Surrounding blanks and case are ignored, so " PostgreSQL JDBC DRIVER " is still
			// PGJDBC; any other text makes the pgjdbc match fail.
			String normalized = driverName.trim().toLowerCase(Locale.ROOT);
			if (normalized.equals("postgresql jdbc driver")) {
				return PGJDBC;
			}
			// MariaDB is tested before MySQL, so a name containing both "mariadb" and "mysql
			// connector" is recognized as MARIADB_CONNECTOR_J.
			if (normalized.contains("mariadb")) {
				return MARIADB_CONNECTOR_J;
			}
			if (normalized.contains("mysql connector")) {
				return MYSQL_CONNECTOR_J;
			}
			return UNKNOWN;
		}
	}

	/**
	 * Which value counts when a setting is named both in the JDBC URL and as a
	 * driver property.
	 */
	enum Precedence {
		/** The JDBC URL value wins. */
		URL_WINS,
		/** No precedence is assumed. */
		UNDEFINED
	}

	/**
	 * Per-driver expansion markers: settings that can pull configuration from
	 * outside the visible properties.
	 */
	static Set<String> expansionMarkers(Driver driver) {
		// The switch has no default, so adding a Driver constant fails to compile until it gets
		// its markers here.
		return switch (driver) {
			case PGJDBC -> Set.of(SERVICE);
			case MYSQL_CONNECTOR_J, MARIADB_CONNECTOR_J -> Set.of(USE_CONFIGS, PROPERTIES_TRANSFORM);
			case UNKNOWN -> Set.of();
		};
	}

	/**
	 * Per-driver override markers: settings that can override any configured
	 * value.
	 */
	static Set<String> overrideMarkers(Driver driver) {
		return switch (driver) {
			case PGJDBC, UNKNOWN -> Set.of();
			case MYSQL_CONNECTOR_J, MARIADB_CONNECTOR_J -> Set.of(PROPERTIES_TRANSFORM);
		};
	}

	/** The precedence per driver: only pgjdbc is treated as {@code URL_WINS}. */
	static Precedence precedence(Driver driver) {
		return driver == Driver.PGJDBC ? Precedence.URL_WINS : Precedence.UNDEFINED;
	}

	/**
	 * Canonical spelling of a setting name by case-insensitive match.
	 *
	 * @return the catalog's canonical spelling, or {@code null} when the name is
	 *     not part of the vocabulary
	 */
	static String canonical(String name) {
		// The lookup key is lower-cased with Locale.ROOT, the same way the map keys were built, so
		// a locale such as Turkish cannot break the match on an "I".
		return name == null ? null : CANONICAL_BY_LOWER_CASE.get(name.toLowerCase(Locale.ROOT));
	}

	/**
	 * Project a raw driver-property map onto the catalog: only string keys naming
	 * a catalog setting (in any case) with a non-null value survive, with their
	 * values converted to strings and bounded to {@link #MAX_VALUE_LENGTH}.
	 */
	public static Map<String, String> allowListed(Map<?, ?> properties) {
		if (properties == null || properties.isEmpty()) {
			return Map.of();
		}
		Map<String, String> filtered = new LinkedHashMap<>();
		for (Map.Entry<?, ?> entry : properties.entrySet()) {
			try {
				// Non-string keys, which a Properties object can hold, are dropped rather than
				// converted.
				if (!(entry.getKey() instanceof String key)) {
					continue;
				}
				String canonicalName = canonical(key);
				if (canonicalName != null && entry.getValue() != null) {
					// The key keeps the spelling it was given, and canonicalName only decides
					// membership. Two spellings of the same setting, such as "socketTimeout" and
					// "SOCKETTIMEOUT", therefore both survive.
					filtered.put(key, bounded(String.valueOf(entry.getValue())));
				}
			} catch (RuntimeException ignored) {
				// An entry that cannot be read is skipped.
			}
		}
		// The result is an unmodifiable copy; an empty or null input yields an empty map.
		return Map.copyOf(filtered);
	}

	/** Truncate a value to at most {@link #MAX_VALUE_LENGTH} characters. */
	static String bounded(String value) {
		// A 100-character value keeps its first 64 characters; a value of 64 or fewer characters
		// is returned unchanged.
		return value.length() <= MAX_VALUE_LENGTH ? value : value.substring(0, MAX_VALUE_LENGTH);
	}

	/**
	 * Read a boolean setting, case-insensitively: for pgjdbc only {@code true}
	 * is true and anything else false; Connector/J also accepts {@code yes} and
	 * {@code no}; other drivers accept {@code true} and {@code false}. An
	 * unmatched value yields {@code null}.
	 */
	static Boolean asBoolean(Driver driver, String rawValue) {
		if (rawValue == null) {
			return null;
		}
		String value = rawValue.toLowerCase(Locale.ROOT);
		if (driver == Driver.PGJDBC) {
			// For pgjdbc a non-null value never yields null: "TRUE" gives true, while "yes" or "1"
			// give false.
			return value.equals(Boolean.TRUE.toString());
		}
		// Only MySQL Connector/J accepts yes and no. MariaDB and unknown drivers accept only true
		// or false and get null for anything else.
		boolean connectorJ = driver == Driver.MYSQL_CONNECTOR_J;
		if (value.equals(Boolean.TRUE.toString()) || (connectorJ && value.equals("yes"))) {
			return Boolean.TRUE;
		}
		if (value.equals(Boolean.FALSE.toString()) || (connectorJ && value.equals("no"))) {
			return Boolean.FALSE;
		}
		return null;
	}

	/**
	 * Read an integer setting: pgjdbc parses strict integers, other drivers parse
	 * a number and truncate it. Values of {@link #MAX_VALUE_LENGTH} characters or
	 * more, non-finite and unparsable values yield {@code null}.
	 */
	static Integer asInteger(Driver driver, String rawValue) {
		// A value cut by bounded() is exactly MAX_VALUE_LENGTH long, so a truncated value is never
		// parsed as a number.
		if (rawValue == null || rawValue.length() >= MAX_VALUE_LENGTH) {
			return null;
		}
		try {
			if (driver == Driver.PGJDBC) {
				// Strict parsing: "1.5", " 5" and values beyond the int range yield null.
				return Integer.parseInt(rawValue);
			}
			double reading = Double.parseDouble(rawValue);
			// The cast truncates toward zero and saturates, so "1.9" gives 1, "-0.5" gives 0 and
			// "1e10" gives Integer.MAX_VALUE.
			return Double.isNaN(reading) || Double.isInfinite(reading) ? null : (int) reading;
		} catch (NumberFormatException ignored) {
			return null;
		}
	}

	/**
	 * The socketTimeout value in milliseconds: pgjdbc counts seconds, other
	 * drivers milliseconds. A negative value of a non-pgjdbc driver yields
	 * {@code null}.
	 */
	static Long socketTimeoutMillis(Driver driver, String rawValue) {
		Integer integer = asInteger(driver, rawValue);
		// Negative pgjdbc values are passed on, so "-1" gives -1000.
		if (integer == null || (driver != Driver.PGJDBC && integer < 0)) {
			return null;
		}
		// Multiplying by a long keeps large values exact: 30 seconds gives 30000, and
		// Integer.MAX_VALUE seconds does not overflow.
		return driver == Driver.PGJDBC ? integer * 1000L : integer.longValue();
	}

	/**
	 * If two names differed only by case, the later one would silently replace the earlier one
	 * here.
	 */
	private static Map<String, String> canonicalByLowerCase() {
		Map<String, String> names = new HashMap<>();
		for (String canonicalName : NAMES) {
			names.put(canonicalName.toLowerCase(Locale.ROOT), canonicalName);
		}
		return Map.copyOf(names);
	}

}
