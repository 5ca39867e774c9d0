/*
 * Default importer that hands every package list straight to the shared ArchUnitClassImports
 * helper and returns its class set unchanged.
 */
package io.github.bratevio.bootui.engine.architecture;

import com.tngtech.archunit.core.domain.JavaClasses;

import io.github.bratevio.bootui.engine.archunit.ArchUnitClassImports;

import java.util.List;

final class ClassFileArchitectureImporter implements ArchitectureClassImporter {

    @Override
    public JavaClasses importPackages(List<String> basePackages) {
        return ArchUnitClassImports.importPackages(basePackages);
    }
}
