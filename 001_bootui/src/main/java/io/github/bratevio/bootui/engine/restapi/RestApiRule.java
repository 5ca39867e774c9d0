package io.github.bratevio.bootui.engine.restapi;

import io.github.bratevio.bootui.core.dto.RestApiRuleResultDto;

/**
 * One check: a fixed definition plus its evaluation against a context.
 */
interface RestApiRule {
    RestApiRuleDefinition definition();

    RestApiRuleResultDto evaluate(RestApiContext context);
}
