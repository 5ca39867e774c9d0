package io.github.bratevio.bootui.engine.activity;

/**
 * A failure of an {@link ActivityStore}.
 */
public class ActivityStoreException extends RuntimeException {

    /**
     * This is the only constructor, so every store failure carries both a message and a cause.
     */
    public ActivityStoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
