package io.github.bratevio.bootui.engine.github;

import java.util.List;

/**
 * Configuration used by the GitHub dashboard integration.
 */
public record GitHubDashboardConfig(
		boolean apiEnabled,
		List<String> allowedApiHosts) {
}
