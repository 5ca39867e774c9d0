package io.github.bratevio.bootui.core.dto;

import java.util.List;

/** A page of captured Copilot events for one session. */
public record CopilotEventListDto(String sessionId, int total, int returned, List<CopilotActivityEvent> events) {}
