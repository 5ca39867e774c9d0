/*
 * Descriptive metadata for one GraalVM check: identity, category, severity, advice.
 */
package io.github.bratevio.bootui.engine.graalvm;

record GraalVmCheckDefinition(
		String id,
		String name,
		GraalVmCategory category,
		String severity,
		String description,
		String recommendation,
		String learnMoreUrl) {
}
