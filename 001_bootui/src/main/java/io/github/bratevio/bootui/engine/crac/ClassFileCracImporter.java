/*
 * Supplies CRaC analysis with classes by passing the base package list unchanged to the shared
 * ArchUnit import helper and returning its JavaClasses.
 */
package io.github.bratevio.bootui.engine.crac;

import com.tngtech.archunit.core.domain.JavaClasses;

import io.github.bratevio.bootui.engine.archunit.ArchUnitClassImports;

import java.util.List;

/** Delegates to the shared ArchUnit importer. */
final class ClassFileCracImporter implements CracClassImporter {

	@Override
	public JavaClasses importPackages(List<String> basePackages) {
		return ArchUnitClassImports.importPackages(basePackages);
	}
}
