package io.github.bratevio.bootui.engine.databaseadvisor;

import io.github.bratevio.bootui.engine.databaseadvisor.AbstractDriverRule.Outcome;
import io.github.bratevio.bootui.spi.DatabaseAdvisorEvidenceProvider.PoolSettings;

import java.util.Locale;
import java.util.Optional;

/**
 * Connection-pool checks that compare the pool to limits the database side declares: the server's idle-session
 * limit or its connection capacity.
 */
final class PoolServerCompatibility {

    /**
     * PostgreSQL reports this setting with a unit, which postgresMillis applies. MySQL reports a
     * bare count of seconds.
     */
    static final String POSTGRES_IDLE_SETTING = "idle_session_timeout";
    static final String MYSQL_IDLE_SETTING = "wait_timeout";

    /** Margin an idle timeout must stay below the server's idle limit to count as retiring connections in time. */
    static final long IDLE_RETIREMENT_HEADROOM_MS = 30_000L;

    /**
     * This class holds only static helpers and is never instantiated.
     */
    private PoolServerCompatibility() {}

    /** Whether this datasource talks to an engine the server-side GUCs and settings below describe. */
    static boolean applies(SchemaSnapshot schema) {
        // Only these engines have the idle and capacity settings read below. Every other dialect
        // is not applicable.
        return schema.dialect() == Dialect.POSTGRESQL || schema.dialect().isMySqlFamily();
    }

    /**
     * The HikariCP or Agroal pool attributed to this datasource, or the outcome that stands when there is none
     * (a gap when no pool is attributed, a skip when it is another implementation).
     */
    static Result<PoolSettings> pool(DatabaseAdvisorContext context, SchemaSnapshot schema) {
        PoolSettings pool = context.poolOf(schema.dataSourceName());
        if (pool == null) {
            return Result.unresolved(Outcome.gap("no HikariCP or Agroal connection pool could be attributed to"
                    + " this datasource, so its pool settings are not evaluated."));
        }
        // The names are compared exactly, so "hikaricp" would be skipped.
        if (!"HikariCP".equals(pool.implementation()) && !"Agroal".equals(pool.implementation())) {
            return Result.unresolved(
                    Outcome.skip("its connection pool is not HikariCP or Agroal, so its pool settings"
                            + " are not evaluated."));
        }
        return Result.of(pool);
    }

    static boolean agroal(PoolSettings pool) {
        return "Agroal".equals(pool.implementation());
    }

    /** The engine's own idle-session limit, as read from the server. */
    record IdleLimit(String setting, long millis) {}

    /**
     * The server's idle-session limit: PostgreSQL's {@code idle_session_timeout} or MySQL's
     * {@code wait_timeout}. A PostgreSQL limit of 0 (none) resolves to assessed; a PostgreSQL server below
     * version 14, which has no such setting, is skipped.
     */
    static Result<IdleLimit> idleLimit(SchemaSnapshot schema) {
        boolean postgres = schema.dialect() == Dialect.POSTGRESQL;
        // Any dialect other than PostgreSQL is read with the MySQL setting names, so applies() is
        // the gate before this.
        VendorFindingKind<ServerSetting> kind = postgres
                ? VendorFindingKinds.POSTGRES_SERVER_SETTINGS
                : VendorFindingKinds.MYSQL_SERVER_SETTINGS;
        String settingName = postgres ? POSTGRES_IDLE_SETTING : MYSQL_IDLE_SETTING;
        Result<Settings> settings = settings(schema, kind);
        if (settings.unresolved() != null) {
            return Result.unresolved(settings.unresolved());
        }
        Optional<ServerSetting> setting = settings.value().get(settingName);
        if (setting.isEmpty()) {
            // A PostgreSQL server of unknown version falls through to a gap, not a skip. Only a
            // known version below 14 is skipped.
            if (postgres && schema.version().known() && !schema.version().atLeast(14, 0)) {
                return Result.unresolved(Outcome.skip("this server version has no `" + settingName
                        + "` (PostgreSQL 14 or later), so it cannot close an idle session on its own."));
            }
            return Result.unresolved(
                    Outcome.gap("the server did not report `" + settingName + "`, so its idle-session limit"
                            + " is unknown."));
        }
        Long millis = postgres ? postgresMillis(setting.get()) : mysqlWaitTimeoutMillis(setting.get());
        // A MySQL wait_timeout of 0 is not read as "no limit", so it is a gap. Only PostgreSQL's 0
        // means none.
        if (millis == null || (!postgres && millis <= 0)) {
            return Result.unresolved(Outcome.gap("the server reported `" + settingName
                    + "` as a value that could not be read, so its idle-session limit is unknown."));
        }
        // Only PostgreSQL reaches here with 0: there is no idle limit, so nothing can be closed
        // and the rule is assessed.
        if (millis == 0) {
            return Result.unresolved(Outcome.assessed());
        }
        return Result.of(new IdleLimit(settingName, millis));
    }

    /** MySQL reports {@code wait_timeout} in whole seconds. */
    private static Long mysqlWaitTimeoutMillis(ServerSetting setting) {
        Long seconds = parseLong(setting.value());
        // Negative or non-numeric values are unreadable. For example, 28800 s becomes 28_800_000
        // ms.
        if (seconds == null || seconds < 0) {
            return null;
        }
        try {
            // Overflow yields null, which the caller reports as an unreadable value.
            return Math.multiplyExact(seconds, 1000L);
        } catch (ArithmeticException e) {
            return null;
        }
    }

    private static Long postgresMillis(ServerSetting setting) {
        // For example, "10" with unit "min" gives 600_000 ms.
        Long amount = parseLong(setting.value());
        if (amount == null || amount < 0) {
            return null;
        }
        // A null unit is treated as the empty string and lands in the default branch.
        long unit = switch (setting.unit() == null ? "" : setting.unit().toLowerCase(Locale.ROOT)) {
            case "ms" -> 1L;
            case "s" -> 1000L;
            case "min" -> 60_000L;
            case "h" -> 3_600_000L;
            case "d" -> 86_400_000L;
            // A zero amount yields 0 ms whatever the unit, so a disabled limit still reads as
            // none.
            default -> // an unknown unit can be read only when the amount is 0
                amount == 0 ? 0L : -1L;
        };
        if (unit < 0) {
            return null;
        }
        try {
            // Overflow yields null instead of a wrapped negative limit.
            return Math.multiplyExact(amount, unit);
        } catch (ArithmeticException e) {
            return null;
        }
    }

    /** Tri-state verdict shared by the idle-close analysis. */
    enum Tri {
        YES,
        NO,
        UNKNOWN
    }

    /**
     * Whether the pool can keep a connection idle until the server's idle limit closes it: NO when its
     * lifetime, keepalive or idle retirement stays below the limit, YES when none of them does, UNKNOWN
     * otherwise.
     */
    static Tri exposedToIdleClose(PoolSettings pool, long limitMillis) {
        Tri lifetime = belowLimit(pool.maxLifetimeMs(), limitMillis);
        Tri keepalive = belowLimit(pool.keepaliveTimeMs(), limitMillis);
        Tri idleTimeout = idleRetirementCovers(pool, limitMillis);
        // One protection that surely fires below the limit is enough for the connection to be
        // retired in time.
        if (lifetime == Tri.YES || keepalive == Tri.YES || idleTimeout == Tri.YES) {
            return Tri.NO;
        }
        // Exposure is asserted only when every protection is known not to fire. Any unreadable one
        // leaves it UNKNOWN.
        if (lifetime == Tri.NO && keepalive == Tri.NO && idleTimeout == Tri.NO) {
            return Tri.YES;
        }
        return Tri.UNKNOWN;
    }

    /** A lifetime or keepalive protects only when it is set (above 0) and below the limit. */
    private static Tri belowLimit(Long millis, long limitMillis) {
        // A null or negative value means the setting could not be read.
        if (millis == null || millis < 0) {
            return Tri.UNKNOWN;
        }
        // A value of 0 means disabled, so it never protects. For example, a maxLifetime of
        // 1_800_000 against a limit of 3_600_000 gives YES.
        return millis > 0 && millis < limitMillis ? Tri.YES : Tri.NO;
    }

    /**
     * Whether idle retirement closes every connection before the limit: only with {@code minimumIdle} 0 and an
     * idle timeout at least the headroom below the limit. A timeout of 0 disables retirement.
     */
    private static Tri idleRetirementCovers(PoolSettings pool, long limitMillis) {
        Long idleTimeout = pool.idleTimeoutMs();
        // This check comes before the unreadable checks so that an explicit 0 is always NO.
        if (idleTimeout != null && idleTimeout == 0) {
            return Tri.NO;
        }
        // An unreadable timeout with minimumIdle above 0 is still NO, because the kept connections
        // would not be retired anyway.
        if (pool.minimumIdle() < 0 || idleTimeout == null || idleTimeout < 0) {
            return pool.minimumIdle() > 0 ? Tri.NO : Tri.UNKNOWN;
        }
        if (pool.minimumIdle() > 0) {
            // The connections kept for minimumIdle are not retired for idleness.
            return Tri.NO;
        }
        // For example, with a limit of 600_000, a timeout of 569_999 gives YES and a timeout of
        // 570_000 gives NO.
        return idleTimeout < limitMillis - IDLE_RETIREMENT_HEADROOM_MS ? Tri.YES : Tri.NO;
    }

    /** The server's usable connections and how they were computed. */
    record Capacity(long usable, String explanation) {}

    /**
     * The connections the server admits: {@code max_connections}, less {@code superuser_reserved_connections}
     * and, from PostgreSQL 16, {@code reserved_connections}; MySQL and its compatibles have no reserve here.
     */
    static Result<Capacity> capacity(SchemaSnapshot schema) {
        boolean postgres = schema.dialect() == Dialect.POSTGRESQL;
        Result<Settings> settingsResult =
                settings(schema,
                        postgres
                                ? VendorFindingKinds.POSTGRES_SERVER_SETTINGS
                                : VendorFindingKinds.MYSQL_SERVER_SETTINGS);
        if (settingsResult.unresolved() != null) {
            return Result.unresolved(settingsResult.unresolved());
        }
        Long maxConnections = number(settingsResult.value(), "max_connections");
        if (maxConnections == null || maxConnections <= 0) {
            return Result.unresolved(Outcome.gap(
                    "the server did not report a usable `max_connections`, so its connection capacity is unknown."));
        }
        // MySQL and its compatibles use max_connections as is.
        if (!postgres) {
            return Result.of(new Capacity(maxConnections, "max_connections " + maxConnections));
        }
        Long superuserReserved = number(settingsResult.value(), "superuser_reserved_connections");
        if (superuserReserved == null || superuserReserved < 0) {
            return Result.unresolved(Outcome.gap("the server did not report `superuser_reserved_connections`,"
                    + " so its usable connections are unknown."));
        }
        long roleReserved = 0L;
        // A present but unreadable reserved_connections is a gap, never a silent 0.
        if (settingsResult.value().get("reserved_connections").isPresent()) {
            Long value = number(settingsResult.value(), "reserved_connections");
            if (value == null || value < 0) {
                return Result.unresolved(Outcome.gap("the server reported `reserved_connections` as a value"
                        + " that could not be read, so its usable connections are unknown."));
            }
            roleReserved = value;
        } else if (!schema.version().known() || schema.version().atLeast(16, 0)) {
            // A server from 16 on, or of unknown version, may have a role reserve; without the setting the
            // usable connections are unknown. A server below 16 has none.
            return Result.unresolved(Outcome.gap("the server did not report `reserved_connections`, so its"
                    + " usable connections are unknown."));
        }
        // For example, 100 - 3 - 0 = 97. The result can be 0 or negative when the reserves take
        // everything, and then any pool exceeds it.
        long usable = (maxConnections - superuserReserved) - roleReserved;
        String explanation = "max_connections " + maxConnections + " - superuser_reserved_connections "
                + superuserReserved
                + ((roleReserved > 0 || schema.version().atLeast(16, 0))
                        ? " - reserved_connections " + roleReserved
                        : "");
        return Result.of(new Capacity(usable, explanation));
    }

    /** How the pool's maximum size stands against the server's usable connections. */
    enum Share {
        EXCEEDS,
        FITS
    }

    record Fit(Share share, int maximumPoolSize, Capacity capacity) {}

    /**
     * The pool's maximum size against the server's usable connections, or the outcome that stands when either
     * cannot be read; not applicable outside PostgreSQL and the MySQL family.
     */
    static Result<Fit> fit(DatabaseAdvisorContext context, SchemaSnapshot schema) {
        if (!applies(schema)) {
            return Result.unresolved(Outcome.notApplicable());
        }
        Result<PoolSettings> pool = pool(context, schema);
        if (pool.unresolved() != null) {
            return Result.unresolved(pool.unresolved());
        }
        int maximumPoolSize = pool.value().maximumPoolSize();
        // A size of 0 or less is taken as unreadable.
        if (maximumPoolSize <= 0) {
            return Result.unresolved(
                    Outcome.gap("the pool's maximum size could not be read, so it is not evaluated."));
        }
        Result<Capacity> capacity = capacity(schema);
        if (capacity.unresolved() != null) {
            return Result.unresolved(capacity.unresolved());
        }
        return Result.of(new Fit(share(maximumPoolSize, capacity.value().usable()), maximumPoolSize,
                capacity.value()));
    }

    /** A pool sized exactly to the usable connections fits; only a larger one exceeds. */
    static Share share(int maximumPoolSize, long usable) {
        // For example, with 97 usable connections, a pool of 97 fits and a pool of 98 exceeds.
        return maximumPoolSize > usable ? Share.EXCEEDS : Share.FITS;
    }

    private record Settings(VendorAugmentation<ServerSetting> augmentation) {
        Optional<ServerSetting> get(String name) {
            // When a setting name appears twice, the first finding wins.
            return augmentation.findings().stream()
                    .filter(setting -> name.equals(setting.name()))
                    .findFirst();
        }
    }

    private static Result<Settings> settings(SchemaSnapshot schema, VendorFindingKind<ServerSetting> kind) {
        VendorAugmentation<ServerSetting> augmentation = schema.vendorFindings().augmentation(kind);
        if (!augmentation.available()) {
            return Result.unresolved(Outcome.gap(augmentation.reason()));
        }
        // A truncated read is refused whole, because a setting missing from it would otherwise
        // look like one the server never reported.
        if (augmentation.truncated()) {
            return Result.unresolved(Outcome.gap("the server settings read was truncated, so a setting"
                    + " may be missing from it."));
        }
        return Result.of(new Settings(augmentation));
    }

    private static Long number(Settings settings, String name) {
        // An absent setting and an unparseable value both give null.
        return settings.get(name).map(setting -> parseLong(setting.value())).orElse(null);
    }

    private static Long parseLong(String value) {
        if (value == null) {
            return null;
        }
        try {
            // Surrounding whitespace is trimmed before parsing.
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A limit rendered the way operators read it: the largest unit that divides it exactly. */
    static String duration(long millis) {
        if (millis == 0) {
            return "0";
        }
        // For example, 5_400_000 gives "90 min", 90_000 gives "90 s" and 1500 gives "1500 ms".
        if (millis % 3_600_000L == 0) {
            return (millis / 3_600_000L) + " h";
        }
        if (millis % 60_000L == 0) {
            return (millis / 60_000L) + " min";
        }
        if (millis % 1000L == 0) {
            return (millis / 1000L) + " s";
        }
        return millis + " ms";
    }

    /** Either a value or the outcome that stands for the rule when there is none. */
    record Result<T>(T value, Outcome unresolved) {
        /**
         * Callers test unresolved() first. value() is meaningful only when it is null.
         */
        static <T> Result<T> of(T value) {
            return new Result<>(value, null);
        }

        static <T> Result<T> unresolved(Outcome outcome) {
            return new Result<>(null, outcome);
        }
    }
}
