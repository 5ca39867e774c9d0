package io.github.bratevio.bootui.engine.progress;

/**
 * A consumer of long-running-operation progress.
 */
@FunctionalInterface
public interface ProgressListener {

    /** Records one progress sample. */
    void onProgress(ProgressEvent event);
}
