/*
 * Outcome of a DevTools action: action name, status and message.
 */
package io.github.bratevio.bootui.core.dto;

public record DevToolsActionResult(String action, String status, String message) {}
