package io.github.bratevio.bootui.engine.github;

import io.github.bratevio.bootui.core.dto.GitHubDashboardReport;

/** Refreshes the dashboard from GitHub for a resolved local repository. */
public interface GitHubClient {

	/**
	 * Takes a repository already resolved from the local checkout.
	 */
	GitHubDashboardReport refresh(GitHubRepositoryDetector.Repository repository);
}
