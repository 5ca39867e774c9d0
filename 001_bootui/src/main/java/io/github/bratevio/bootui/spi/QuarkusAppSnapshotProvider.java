package io.github.bratevio.bootui.spi;

/**
 * Optional provider of Quarkus application-model evidence.
 */
public interface QuarkusAppSnapshotProvider {
	/**
	 * Returns the application-model snapshot; the provider itself is optional.
	 */
	QuarkusAppSnapshot snapshot();
}
