package io.github.bratevio.bootui.engine.flyway;

import io.github.bratevio.bootui.core.dto.FlywayActionResult;

/**
 * Response wrapper for Flyway actions.
 *
 * @param status status code of the action
 * @param body   result payload
 */
public record FlywayActionResponse(int status, FlywayActionResult body) {

}
