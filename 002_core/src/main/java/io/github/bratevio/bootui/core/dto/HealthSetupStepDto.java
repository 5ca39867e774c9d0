package io.github.bratevio.bootui.core.dto;

import java.util.List;

/**
 * A single step of the Health Indicators setup walkthrough, with copyable snippets.
 */
public record HealthSetupStepDto(String title, String description, List<String> snippets) {}
