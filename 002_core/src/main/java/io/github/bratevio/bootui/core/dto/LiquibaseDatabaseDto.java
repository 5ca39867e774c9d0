/*
 * One database's change sets with applied, pending and total counts, plus whether update is
 * enabled and, if not, why.
 */
package io.github.bratevio.bootui.core.dto;

import java.util.List;

public record LiquibaseDatabaseDto(
        String name,
        int applied,
        int pending,
        int total,
        List<LiquibaseChangeSetDto> changeSets,
        boolean updateEnabled,
        String updateDisabledReason) {}
