package io.github.bratevio.bootui.engine.telemetry;

/// AI usage telemetry settings: whether telemetry is enabled, the retention bounds for recent chats
/// and the token series, and whether the content-capture banner is shown.
public record AiUsageSettings(
        boolean telemetryEnabled, int maxRecentChats, int tokenSeriesMinutes, boolean showContentCaptureBanner) {}
