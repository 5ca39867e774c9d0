/*
 * One CRaC check has a definition and evaluates a CracContext into a finding. Its evidence kind is
 * bytecode unless the check overrides it.
 */
package io.github.bratevio.bootui.engine.crac;

import io.github.bratevio.bootui.core.dto.CracFindingDto;

/** One CRaC analyzer check. */
interface CracCheck {

	CracCheckDefinition definition();

	CracFindingDto evaluate(CracContext context);

	default Evidence evidence() {
		return Evidence.BYTECODE;
	}

	enum Evidence {
		BYTECODE,
		RUNTIME,
		BOTH
	}
}
