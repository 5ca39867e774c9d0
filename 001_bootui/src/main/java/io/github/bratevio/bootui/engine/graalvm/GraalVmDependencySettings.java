package io.github.bratevio.bootui.engine.graalvm;

/**
 * Settings controlling GraalVM native-image dependency-metadata enrichment.
 *
 * @param repositoryLookupEnabled whether to call the reachability-metadata repository at
 *                                all
 * @param maxRepositoryLookups    maximum number of repository lookups
 */
public record GraalVmDependencySettings(boolean repositoryLookupEnabled, int maxRepositoryLookups) {
}
