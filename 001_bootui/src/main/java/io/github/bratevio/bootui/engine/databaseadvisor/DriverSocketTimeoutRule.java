/*
 * Reports a pgjdbc or MySQL Connector/J datasource whose socketTimeout is absent or not positive.
 * assess first lets PgJdbc.pgjdbcOrConnectorJ end the check, then reads the setting through
 * SettingReading. Any configured value is converted to milliseconds by
 * DriverSettingCatalog.socketTimeoutMillis. A positive timeout passes and an unparsable value
 * becomes an unresolved outcome. An absent or non-positive value adds one finding keyed by the
 * datasource name and property.
 */
package io.github.bratevio.bootui.engine.databaseadvisor;

/**
 * {@code DB-DRIVER-008}: a datasource using pgjdbc (which counts the property in
 * seconds) or MySQL Connector/J (which counts it in milliseconds) whose
 * {@code socketTimeout} is absent or not positive, so a thread can block on a
 * dead socket forever. MariaDB Connector/J is not evaluated.
 */
final class DriverSocketTimeoutRule extends AbstractDriverRule {

	DriverSocketTimeoutRule() {
		super(
				new DatabaseAdvisorRuleDefinition(
						"DB-DRIVER-008",
						"JDBC driver has no socket timeout",
						DatabaseAdvisorCategory.DRIVER,
						"LOW",
						"Detects a datasource using MySQL Connector/J or the PostgreSQL JDBC driver (pgjdbc) whose driver property socketTimeout is absent or 0 in the JDBC URL and the pool's driver properties. The default of both drivers is 0, which means no timeout, so a thread can wait indefinitely on a connection that was silently dropped. pgjdbc counts the value in seconds and Connector/J in milliseconds. Only the configured driver property is judged: settings supplied through other driver mechanisms (a service or configuration file, a data-source class) are not visible, and the JDBC network-timeout state of a live connection is not read. MariaDB Connector/J is not evaluated.",
						"Evaluate a socketTimeout in the JDBC URL or in the pool's data-source properties that is longer than your slowest legitimate statement (pgjdbc: seconds; Connector/J: milliseconds), so a dead connection fails instead of blocking, and measure.",
						"https://jdbc.postgresql.org/documentation/use/"),
				"No datasource using MySQL Connector/J or the PostgreSQL JDBC driver (pgjdbc) was detected.");
	}

	@Override
	Outcome assess(DatabaseAdvisorContext context, SchemaSnapshot dataSource, DatabaseFindings findings) {
		DriverEvidence driver = dataSource.driver();
		// A non-null result ends the assessment with that outcome; only null lets the rule judge
		// the setting.
		Outcome notApplicable = PgJdbc.pgjdbcOrConnectorJ(dataSource, driver);
		if (notApplicable != null) {
			return notApplicable;
		}
		String property = DriverSettingCatalog.SOCKET_TIMEOUT;
		SettingReading reading = SettingReading.of(driver, property);
		// An unresolved reading is returned unchanged, so no finding is given when the reading
		// itself is in doubt.
		if (reading.unresolved() != null) {
			return reading.unresolved();
		}
		// The unit only shapes the messages; conversion happens in socketTimeoutMillis, so "30"
		// becomes 30000 ms under pgjdbc and 30 ms under Connector/J.
		String unit = driver.driver() == DriverSettingCatalog.Driver.PGJDBC ? "seconds" : "milliseconds";
		String scenario;
		if (reading.configured() == null) {
			scenario = "is not configured in the JDBC URL or pool properties";
		} else {
			Long timeout = DriverSettingCatalog.socketTimeoutMillis(driver.driver(), reading.configured().value());
			// null covers unparsable, non-finite and overlong values, plus negative values of a
			// non-pgjdbc driver; all of these become an unreadable, unresolved outcome instead of
			// a finding.
			if (timeout == null) {
				return reading.unreadable(property, "an integer number of " + unit).unresolved();
			}
			// A negative pgjdbc value stays negative after the multiplication (for example "-5"
			// gives -5000), so it fails this test and is reported.
			if (timeout > 0) {
				return Outcome.assessed();
			}
			// The raw value is parsed again with asInteger so the message shows it in the driver's
			// own unit. A Connector/J "0.5" truncates to 0 and reads "is 0".
			scenario = "is " + DriverSettingCatalog.asInteger(driver.driver(), reading.configured().value())
					+ " in the " + reading.configured().label();
		}
		findings.add("Datasource `" + dataSource.dataSourceName() + "`: `" + property + "` " + scenario
				+ " (0 means no timeout; unit: " + unit
				+ "), so a dropped connection can block a thread forever. Evidence: configured.",
				settingIdentity(dataSource.dataSourceName(), property));
		return Outcome.assessed();
	}

}
