/*
 * Groups the config entries that one named source contributes for one profile.
 */
package io.github.bratevio.bootui.spi;

import java.util.List;

public record ProfileSource(String sourceName, String profile, List<ConfigEntry> entries) {
}
