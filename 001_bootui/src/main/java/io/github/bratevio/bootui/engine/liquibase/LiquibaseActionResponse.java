/*
 * Pairs an HTTP status code with a Liquibase action result.
 */
package io.github.bratevio.bootui.engine.liquibase;

import io.github.bratevio.bootui.core.dto.LiquibaseActionResult;

public record LiquibaseActionResponse(int status, LiquibaseActionResult body) {
}
