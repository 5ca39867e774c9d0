package io.github.bratevio.bootui.engine.journal;

/**
 * The type-specific data carried by a journal event.
 *
 * <p>Every payload exposes an {@link #estimatedBytes()} heuristic, a rough per-entry byte
 * estimate used for memory accounting.
 */
public interface RuntimeEventPayload {

    /**
     * Estimated retained bytes. Heuristic by design.
     *
     * @return the estimated size in bytes
     */
    int estimatedBytes();

    /**
     * Estimated retained bytes, optionally taking a {@link JournalDictionary} into account.
     * The default ignores the dictionary.
     *
     * @param dictionary the dictionary, or {@code null} for the plain estimate
     * @return the estimated size in bytes
     */
    default int estimatedBytes(JournalDictionary dictionary) {
        // SqlPayload overrides this form so that strings routed through the dictionary are counted
        // differently.
        return estimatedBytes();
    }

    /**
     * Returns an equivalent payload with its strings routed through the given
     * {@link JournalDictionary}. The default returns the payload unchanged.
     *
     * @param dictionary the dictionary
     * @return the interned payload
     */
    default RuntimeEventPayload interned(JournalDictionary dictionary) {
        // Payloads that hold no strings to share keep this default.
        return this;
    }
}
