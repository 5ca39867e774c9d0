/*
 * Loads the classes under the given base packages as ArchUnit JavaClasses by handing the package
 * list to ArchUnitClassImports.
 */
package io.github.bratevio.bootui.engine.restapi;

import com.tngtech.archunit.core.domain.JavaClasses;

import io.github.bratevio.bootui.engine.archunit.ArchUnitClassImports;

import java.util.List;

final class ClassFileRestApiImporter implements RestApiClassImporter {
    @Override
    public JavaClasses importPackages(List<String> basePackages) {
        return ArchUnitClassImports.importPackages(basePackages);
    }
}
