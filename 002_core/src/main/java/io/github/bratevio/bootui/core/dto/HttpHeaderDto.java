/*
 * One header with all its values and a flag marking them as masked.
 */
package io.github.bratevio.bootui.core.dto;

import java.util.List;

public record HttpHeaderDto(String name, List<String> values, boolean masked) {}
