/*
 * Two eras an MCP exchange can be tagged with: legacy or modern.
 */
package io.github.bratevio.bootui.engine.mcp;

public enum McpEra {
    LEGACY,
    MODERN
}
