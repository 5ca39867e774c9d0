package io.github.bratevio.bootui.engine.databaseadvisor;

/**
 * Shared gate for the rules that read the PostgreSQL JDBC driver's own settings.
 */
final class PgJdbc {

    private PgJdbc() {}

    /// Null when a PostgreSQL datasource or pool runs pgjdbc; otherwise why the rule does not evaluate.
    static AbstractDriverRule.Outcome applicability(SchemaSnapshot schema, DriverEvidence driver) {
        // Either a PostgreSQL dialect or a driver identified as pgjdbc brings the schema into
        // scope. A pgjdbc pool on another dialect is therefore still evaluated.
        boolean pgjdbc = driver != null && driver.driver() == DriverSettingCatalog.Driver.PGJDBC;
        if (schema.dialect() != Dialect.POSTGRESQL && !pgjdbc) {
            return AbstractDriverRule.Outcome.notApplicable();
        }
        // A non-null outcome stops evaluation here, before driver.driver() is read below.
        AbstractDriverRule.Outcome unidentified = AbstractDriverRule.driverUnidentified(driver);
        if (unidentified != null) {
            return unidentified;
        }
        return driver.driver() == DriverSettingCatalog.Driver.PGJDBC
                ? null : AbstractDriverRule.Outcome.skip("uses the driver `"
                        + DatabaseAdvisorRuleSupport.detail(driver.driverName())
                        + "`, not the PostgreSQL JDBC driver (pgjdbc); not evaluated.");
    }

    /// Uses the pgjdbc gate for PostgreSQL or a pgjdbc pool, and the Connector/J gate otherwise.
    static AbstractDriverRule.Outcome pgjdbcOrConnectorJ(SchemaSnapshot schema, DriverEvidence driver) {
        // This is the same test as the first gate in applicability, so each schema goes through
        // exactly one of the two gates.
        boolean pgjdbc = driver != null && driver.driver() == DriverSettingCatalog.Driver.PGJDBC;
        return schema.dialect() != Dialect.POSTGRESQL && !pgjdbc
                ? MySqlConnectorJ.applicability(schema, driver) : applicability(schema, driver);
    }
}
