package io.github.bratevio.bootui.engine.telemetry;

/// Span-kind-independent `bootui.*` attributes that any tracer may attach.
public final class BootUiSpanAttributes {

    /**
     * Holds only attribute-key constants and cannot be instantiated. Every key uses the bootui.
     * prefix.
     */
    private BootUiSpanAttributes() {}

    /// Marks an enriched span.
    public static final String ENRICHED = "bootui.enriched";

    /// Service identity.
    public static final String SERVICE = "bootui.service";

    /// Instance identity.
    public static final String INSTANCE = "bootui.instance";

    /// Number of SQL statements attributed to the span.
    public static final String SQL_QUERIES = "bootui.sql.queries";

    /// N+1 SQL query indicator.
    public static final String SQL_N_PLUS_ONE = "bootui.sql.n_plus_one";

    /// Number of exception events recorded on the span.
    public static final String EXCEPTIONS = "bootui.exceptions";

    /// Exception event type.
    public static final String EXCEPTION_TYPE = "bootui.exception.type";
}
