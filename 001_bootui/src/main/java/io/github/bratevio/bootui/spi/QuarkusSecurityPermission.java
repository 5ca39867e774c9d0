/*
 * One Quarkus HTTP permission entry: the paths, policy and methods it covers, and the requests it
 * applies to.
 */
package io.github.bratevio.bootui.spi;

import java.util.Locale;

public record QuarkusSecurityPermission(String name, String paths, String policy, String methods, boolean shared,
		String appliesTo, boolean knownPolicy) {
	public QuarkusSecurityPermission {
		// Trims and lower-cases with Locale.ROOT, so " ALL " becomes "all"; null stays null.
		if (appliesTo != null) appliesTo = appliesTo.trim().toLowerCase(Locale.ROOT);
	}

	public QuarkusSecurityPermission(String name, String paths, String policy, String methods) {
		// Not shared and applies to "all"; a policy of "admin" gives knownPolicy false.
		this(name, paths, policy, methods, false, "all", "permit".equals(policy) || "deny".equals(policy) || "authenticated".equals(policy));
	}
}
