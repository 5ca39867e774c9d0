package io.github.bratevio.bootui.engine.graalvm;

import com.tngtech.archunit.core.domain.JavaClasses;

import java.util.List;

/** Imports application classes for source-level GraalVM readiness analysis. */
interface GraalVmClassImporter {

	/**
	 * Seam for supplying imported classes; the default reads class files through ArchUnit.
	 */
	JavaClasses importPackages(List<String> basePackages);
}
