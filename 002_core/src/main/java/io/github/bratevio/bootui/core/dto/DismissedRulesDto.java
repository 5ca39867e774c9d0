/*
 * Wraps the dismissed rules as a list of strings.
 */
package io.github.bratevio.bootui.core.dto;

import java.util.List;

public record DismissedRulesDto(List<String> dismissed) {}
