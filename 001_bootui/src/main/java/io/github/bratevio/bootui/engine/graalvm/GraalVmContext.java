package io.github.bratevio.bootui.engine.graalvm;

import com.tngtech.archunit.core.domain.JavaClasses;

import java.util.List;

/** Shared analysis input for every {@link GraalVmCheck}. */
record GraalVmContext(JavaClasses classes, List<String> basePackages) {

	GraalVmContext {
		// Copies the list so later caller changes cannot leak in. A null list or null element
		// throws NullPointerException.
		basePackages = List.copyOf(basePackages);
	}
}
