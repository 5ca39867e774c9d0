package io.github.bratevio.bootui.core.dto;

import java.util.List;

/** Snapshot of the activation gate returned to the UI. */
public record ActivationStatus(
        boolean enabled, boolean localhostOnly, String reason, List<String> warnings) {}
