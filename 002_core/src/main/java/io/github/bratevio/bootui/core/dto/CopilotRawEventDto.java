/*
 * A raw event as its session id, event id and JSON text.
 */
package io.github.bratevio.bootui.core.dto;

public record CopilotRawEventDto(String sessionId, String eventId, String json) {}
