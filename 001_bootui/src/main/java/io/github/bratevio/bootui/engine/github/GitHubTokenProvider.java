package io.github.bratevio.bootui.engine.github;

import java.time.Duration;

/** Resolves the GitHub token BootUI may use. */
public interface GitHubTokenProvider {

	Token token(Duration commandTimeout);

	/**
	 * Pairs the token value with a label naming its source.
	 */
	record Token(String value, String source) {
	}
}
