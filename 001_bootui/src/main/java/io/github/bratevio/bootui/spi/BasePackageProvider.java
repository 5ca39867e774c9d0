package io.github.bratevio.bootui.spi;

import java.util.List;

/**
 * Supplies the application's base packages.
 */
@FunctionalInterface
public interface BasePackageProvider {
	/**
	 * The single abstract method lets a lambda serve as this provider.
	 */
	List<String> basePackages();
}
