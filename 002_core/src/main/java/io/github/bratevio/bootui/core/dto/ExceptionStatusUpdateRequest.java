package io.github.bratevio.bootui.core.dto;

/** Request body for updating an exception's triage status. */
public record ExceptionStatusUpdateRequest(String status) {}
