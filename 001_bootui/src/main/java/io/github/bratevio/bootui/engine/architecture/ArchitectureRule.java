/*
 * A single architecture check pairs fixed metadata from definition with an evaluation of a context
 * that yields a result.
 */
package io.github.bratevio.bootui.engine.architecture;

import io.github.bratevio.bootui.core.dto.ArchitectureRuleResultDto;

interface ArchitectureRule {

    ArchitectureRuleDefinition definition();

    ArchitectureRuleResultDto evaluate(ArchitectureContext context);

}
