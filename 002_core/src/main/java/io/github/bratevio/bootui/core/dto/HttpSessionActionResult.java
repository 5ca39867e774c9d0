/*
 * Session action outcome: status, message, session key and the number of attributes affected.
 */
package io.github.bratevio.bootui.core.dto;

public record HttpSessionActionResult(
        String status, String message, String sessionKey, int affectedAttributes) {}
