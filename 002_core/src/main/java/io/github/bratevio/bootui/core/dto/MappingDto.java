/*
 * One request mapping: method, pattern, handler, and the produced and consumed media types.
 */
package io.github.bratevio.bootui.core.dto;

public record MappingDto(
        String method, String pattern, String handler, String produces, String consumes) {}
