package io.github.bratevio.bootui.engine.databaseadvisor;

import io.github.bratevio.bootui.core.dto.DatabaseAdvisorRuleResultDto;

/**
 * One advisor check: a fixed definition plus an evaluation over a whole context.
 */
interface DatabaseAdvisorRule {

    DatabaseAdvisorRuleDefinition definition();

    DatabaseAdvisorRuleResultDto evaluate(DatabaseAdvisorContext context);

    /** Whether this rule's findings can be compared with another scan's; true by default. */
    default boolean comparableAcrossScans() {
        return true;
    }

    /** Whether this rule reads the application's mapping declarations; false by default. */
    default boolean readsMappings() {
        return false;
    }
}
