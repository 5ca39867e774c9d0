/*
 * Carries the message of a refused thread-analysis request together with an HTTP status code,
 * which is read back through status().
 */
package io.github.bratevio.bootui.engine.threads;

/** A refused thread-analysis request, with the HTTP status that fits it (400, 403, 404, 409 or 503). */
public final class ThreadAnalysisException extends RuntimeException {
    private final int status;

    public ThreadAnalysisException(int status, String message) {
        super(message);
        this.status = status;
    }

    public int status() {
        return status;
    }
}
