package io.github.bratevio.bootui.engine.crac;

import com.tngtech.archunit.core.domain.JavaClasses;

import java.util.List;

/** Imports the classes of the given base packages for CRaC analysis. */
interface CracClassImporter {

	/**
	 * ClassFileCracImporter implements this by delegating to the shared ArchUnit importer.
	 */
	JavaClasses importPackages(List<String> basePackages);
}
