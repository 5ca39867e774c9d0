package io.github.bratevio.bootui.spi;

/**
 * Per-panel enablement and read-only policy for MCP tools, with the reason for each restriction.
 */
public interface McpPanelPolicy {
	/**
	 * Enablement and read-only are checked separately, each with its own reason.
	 */
	boolean isEnabled(String panelId);

	String disabledReason(String panelId);

	boolean isReadOnly(String panelId);

	String readOnlyReason(String panelId);
}
