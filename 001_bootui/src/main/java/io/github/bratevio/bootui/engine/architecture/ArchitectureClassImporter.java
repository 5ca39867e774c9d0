/*
 * Defines how compiled classes under a list of base packages are loaded into one ArchUnit class
 * set.
 */
package io.github.bratevio.bootui.engine.architecture;

import com.tngtech.archunit.core.domain.JavaClasses;

import java.util.List;

interface ArchitectureClassImporter {

    JavaClasses importPackages(List<String> basePackages);
}
