package io.github.bratevio.bootui.core.dto;

/**
 * Description of an MCP tool and the state of the panel it belongs to.
 */
public record McpToolInfo(
        String name,
        String description,
        String panel,
        boolean action,
        boolean panelEnabled,
        boolean panelReadOnly) {}
