package io.github.bratevio.bootui.engine.graalvm;

import io.github.bratevio.bootui.core.dto.GraalVmFindingDto;

/** A single declarative source-analysis check for GraalVM native-image readiness. */
interface GraalVmCheck {

	GraalVmCheckDefinition definition();

	/**
	 * Produces one finding for this check from the shared context.
	 */
	GraalVmFindingDto evaluate(GraalVmContext context);
}
