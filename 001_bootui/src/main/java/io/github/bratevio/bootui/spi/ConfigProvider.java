/*
 * Config panel data comes back as independent lists of active profiles, source names, flat
 * entries, per-profile sources and property suggestions, plus one override source name.
 */
package io.github.bratevio.bootui.spi;

import io.github.bratevio.bootui.core.dto.ConfigPropertySuggestionDto;

import java.util.List;

/**
 * Provides configuration diagnostics for the Config panel.
 */
public interface ConfigProvider {
	List<String> activeProfiles();

	List<String> sources();

	List<ConfigEntry> entries();

	String overrideSourceName();

	List<ProfileSource> profileSources();

	List<ConfigPropertySuggestionDto> suggestions();
}
