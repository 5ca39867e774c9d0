/*
 * Callback that receives a failure message together with its cause.
 */
package io.github.bratevio.bootui.engine.mcp;

@FunctionalInterface
public interface McpFailureReporter {
    void report(String message, Throwable cause);
}
