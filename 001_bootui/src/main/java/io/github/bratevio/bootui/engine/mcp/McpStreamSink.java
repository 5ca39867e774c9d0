package io.github.bratevio.bootui.engine.mcp;

import io.github.bratevio.bootui.engine.progress.ProgressEvent;

import java.io.IOException;

/**
 * Frame-level output for a streamed response.
 */
public interface McpStreamSink {

    /** Sends one progress event for the given token. */
    void progress(McpProgressToken token, ProgressEvent event) throws IOException;

    /** Sends a keep-alive frame. */
    void heartbeat() throws IOException;

    /** Writes the completion event. */
    void complete(McpDispatchOutcome outcome) throws IOException;

    /** Ends the stream. */
    void close();
}
