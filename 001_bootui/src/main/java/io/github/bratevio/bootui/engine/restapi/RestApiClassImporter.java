package io.github.bratevio.bootui.engine.restapi;

import com.tngtech.archunit.core.domain.JavaClasses;

import java.util.List;

/**
 * Loads the classes of the given base packages for rule analysis.
 */
interface RestApiClassImporter {
    JavaClasses importPackages(List<String> basePackages);
}
