package io.github.bratevio.bootui.spi;

/**
 * Supplies the Quarkus security snapshot.
 */
public interface QuarkusSecuritySnapshotProvider {
	/**
	 * Supplies the whole security snapshot in one call.
	 */
	QuarkusSecuritySnapshot snapshot();
}
