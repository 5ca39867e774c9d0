/*
 * One configuration property: its name, a value of any type, and the name of its source.
 */
package io.github.bratevio.bootui.spi;

public record ConfigEntry(String name, Object value, String source) {
}
