package io.github.bratevio.bootui.engine.graalvm;

import com.tngtech.archunit.core.domain.JavaClasses;

import io.github.bratevio.bootui.engine.archunit.ArchUnitClassImports;

import java.util.List;

/** Default importer backed by the shared ArchUnit class-file import helper. */
final class ClassFileGraalVmImporter implements GraalVmClassImporter {

	@Override
	public JavaClasses importPackages(List<String> basePackages) {
		// Reuses the shared helper so GraalVM checks import classes the same way as other ArchUnit
		// analyses.
		return ArchUnitClassImports.importPackages(basePackages);
	}
}
