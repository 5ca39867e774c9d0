package io.github.bratevio.bootui.engine.activity;

import java.util.List;

/**
 * The long-term activity store, a pluggable persistence backend.
 *
 * <p>The primary contract is {@link #appendBatch(List)}. The single-entry
 * {@link #append(StoredActivityEntry)} is a convenience that delegates to it.
 */
public interface ActivityStore extends AutoCloseable {

    /** Persists one entry. Prefer {@link #appendBatch} on the hot path. */
    default void append(StoredActivityEntry entry) {
        // List.of rejects a null element, so a null entry throws NullPointerException here and
        // never reaches appendBatch.
        appendBatch(List.of(entry));
    }

    /** Persists a batch of entries. */
    void appendBatch(List<StoredActivityEntry> entries);

    /** Queries a page of entries under the supplied filter. */
    ActivityPage query(ActivityQuery query);

    /**
     * Reclaims the instance's entries older than the threshold. Does nothing by
     * default.
     */
    default void prune(String instanceId, long olderThanEpochMillis) {}

    /** Releases any resources the backend holds. */
    @Override
    default void close() {
        // Stateless backends have nothing to release.
    }
}
