/*
 * Immutable description of a CRaC check. withSeverity returns a copy in which only the severity
 * differs, so a definition can be re-graded without changing the original.
 */
package io.github.bratevio.bootui.engine.crac;

/** Definition of a CRaC check. */
record CracCheckDefinition(String id, String name, CracCategory category, String severity,
		String description, String recommendation, String learnMoreUrl) {

	CracCheckDefinition withSeverity(String newSeverity) {
		return new CracCheckDefinition(id, name, category, newSeverity, description, recommendation, learnMoreUrl);
	}
}
