package io.github.bratevio.bootui.engine.activity;

/**
 * Handle to the live activity capture.
 */
public interface ActivityCapture extends AutoCloseable {

    /** Stops the capture; unlike {@link AutoCloseable#close()} it throws no checked exception. */
    @Override
    void close();
}
