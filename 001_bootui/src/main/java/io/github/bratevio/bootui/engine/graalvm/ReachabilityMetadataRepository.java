package io.github.bratevio.bootui.engine.graalvm;

/**
 * Source of per-JAR GraalVM native-image reachability metadata.
 */
public interface ReachabilityMetadataRepository {

	/**
	 * Looks up metadata for one artifact identified by its coordinates.
	 */
	ReachabilityMetadataIndex fetch(Coordinates coordinates);
}
