package io.github.bratevio.bootui.core.dto;

/**
 * Activity persistence option for the Activity Monitor API.
 */
public record ActivityPersistenceOptionDto(
        boolean active, boolean dataSourceAvailable, String tableName) {}
