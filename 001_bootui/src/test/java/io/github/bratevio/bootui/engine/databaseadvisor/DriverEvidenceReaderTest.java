package io.github.bratevio.bootui.engine.databaseadvisor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class DriverEvidenceReaderTest {

    private static final String PGJDBC = "PostgreSQL JDBC Driver";
    private static final String MYSQL = "MySQL Connector/J";

    @Test
    void readsUrlAndPoolSettingsOfPostgresAndMysql() {
        DriverEvidence postgres = DriverEvidenceReader.read(PGJDBC, "42.7.4",
                "jdbc:postgresql://db:5432/pets?socketTimeout=30&APPLICATIONNAME=pets&ssl=true",
                Map.of("socketTimeout", "60", "reWriteBatchedInserts", "true"));
        // pgjdbc lets the URL win; the irregular spelling of ApplicationName leaves no settled value.
        assertEquals(new DriverSetting("30", DriverSetting.Source.URL, DriverSetting.State.KNOWN),
                postgres.settings().get("socketTimeout"));
        assertEquals(new DriverSetting("true", DriverSetting.Source.POOL, DriverSetting.State.KNOWN),
                postgres.settings().get("reWriteBatchedInserts"));
        assertTrue(postgres.settings().get("ApplicationName").conflicting());
        assertFalse(postgres.settings().containsKey("ssl"));
        assertEquals(30_000L, DriverSettingCatalog.socketTimeoutMillis(postgres.driver(), "30"));

        DriverEvidence mysql = DriverEvidenceReader.read(MYSQL, "8.4.0",
                "jdbc:mysql://db:3306/pets?rewriteBatchedStatements=true&socketTimeout=5000",
                Map.of("socketTimeout", "9000", "propertiesTransform", "com.acme.Transform"));
        // Connector/J defines no precedence, so a differing pool value conflicts with the URL.
        assertTrue(mysql.settings().get("socketTimeout").conflicting());
        assertEquals("true", mysql.settings().get("rewriteBatchedStatements").value());
        // A pool propertiesTransform may override every configured value.
        assertTrue(mysql.overrideConfigured());
        assertTrue(mysql.expansionConfigured());
        assertEquals(Boolean.TRUE, DriverSettingCatalog.asBoolean(mysql.driver(), "yes"));
        assertFalse(postgres.overrideConfigured());
    }

    @Test
    void urlParsingKeepsHostScopedGroupsAndRefusesOtherSchemes() {
        JdbcUrlSettings.Parsed parsed = JdbcUrlSettings.parseDetailed(
                "jdbc:mysql://address=(host=db)(socketTimeout=100)/pets?autoReconnect=yes&autoReconnect=no",
                DriverSettingCatalog.NAMES);
        assertEquals(Map.of("socketTimeout", "100"), parsed.hostScoped());
        assertEquals(Map.of("autoReconnect", "no"), parsed.values());
        assertEquals(JdbcUrlSettings.Parsed.EMPTY, JdbcUrlSettings.parseDetailed("mysql://db?autoReconnect=true",
                Set.of("autoReconnect")));
        assertEquals("x".repeat(64), DriverSettingCatalog.allowListed(Map.of("SOCKETTIMEOUT", "x".repeat(100)))
                .get("SOCKETTIMEOUT"));
        assertNull(DriverSettingCatalog.asInteger(DriverSettingCatalog.Driver.PGJDBC, "1.5"));
    }
}
