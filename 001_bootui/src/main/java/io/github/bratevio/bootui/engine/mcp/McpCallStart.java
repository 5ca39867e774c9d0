package io.github.bratevio.bootui.engine.mcp;

/** Whether opening a call produces a finished outcome or an open streaming call. */
public sealed interface McpCallStart permits McpCallStart.Immediate, McpCallStart.Stream {

    /** A finished outcome. */
    record Immediate(McpDispatchOutcome outcome) implements McpCallStart {}

    /**
     * An open call whose outcome is not available yet.
     */
    record Stream(McpStreamingCall call) implements McpCallStart {}
}
