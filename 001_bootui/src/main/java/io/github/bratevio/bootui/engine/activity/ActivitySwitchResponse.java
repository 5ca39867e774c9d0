package io.github.bratevio.bootui.engine.activity;

import io.github.bratevio.bootui.core.dto.ActivitySwitchResult;

/**
 * What the switch decided: the status and body for the wire, the new settings
 * and the capture.
 */
public record ActivitySwitchResponse(int status, ActivitySwitchResult body,
        ActivityPersistenceSettings newSettings, ActivityCapture capture) {}
