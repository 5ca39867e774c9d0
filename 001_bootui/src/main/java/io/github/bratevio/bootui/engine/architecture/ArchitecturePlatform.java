/*
 * Names the target platform, which rules read from the context to decide how they judge code.
 */
package io.github.bratevio.bootui.engine.architecture;

public enum ArchitecturePlatform {
    SPRING,
    QUARKUS
}
