/*
 * Contract for every reactive rule: static reporting metadata, plus evaluation of one context into
 * a result.
 */
package io.github.bratevio.bootui.engine.reactivesecurity;

import io.github.bratevio.bootui.core.dto.SecurityRuleResultDto;

/** One reactive Spring Security rule. */
interface ReactiveSecurityRule {

    ReactiveSecurityRuleDefinition definition();

    SecurityRuleResultDto evaluate(ReactiveSecurityContext context);
}
