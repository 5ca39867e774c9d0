package io.github.bratevio.bootui.engine.telemetry;

import java.util.function.BooleanSupplier;

/// Contributes canonical `bootui.*` attributes and events at the span call site.
public interface SpanEnricher {

    /// Whether call-site enrichment should run. Defaults to off.
    default boolean enabled() {
        return false;
    }

    /// Called for a SQL statement; the supplier tells whether an N+1 pattern is suspected.
    default void onSqlStatement(BooleanSupplier nPlusOneSuspected) {}

    /**
     * Called with an exception's type name. The default does nothing.
     */
    default void onException(String exceptionType) {}

    /**
     * Keeps every default: enabled() returns false and the callbacks do nothing.
     */
    SpanEnricher NO_OP = new SpanEnricher() {};
}
