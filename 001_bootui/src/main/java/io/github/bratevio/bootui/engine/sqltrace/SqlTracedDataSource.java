package io.github.bratevio.bootui.engine.sqltrace;

/**
 * Marker interface for traced data sources.
 */
public interface SqlTracedDataSource {
}
