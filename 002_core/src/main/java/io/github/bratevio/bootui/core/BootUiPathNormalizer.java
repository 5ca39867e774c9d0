/*
 * Turns a configured API path into one canonical form, so that differently written paths compare
 * equal.
 */
package io.github.bratevio.bootui.core;

/**
 * Normal form of the API path BootUI is served under.
 */
public final class BootUiPathNormalizer {

	private static final String DEFAULT_API_PATH = "/bootui/api";

	private BootUiPathNormalizer() {
	}

	/**
	 * The path trimmed, with one leading slash, no repeated or trailing slashes; a null or blank path
	 * gives {@code /bootui/api}. A normalized path is returned unchanged.
	 */
	public static String normalizeApiPath(String apiPath) {
		if (apiPath == null || apiPath.isBlank()) {
			return DEFAULT_API_PATH;
		}
		// Example: " bootui//api/ " trims to "bootui//api/", gets a slash in front, collapses to
		// "/bootui/api/", and then loses its trailing slash.
		String path = ("/" + apiPath.trim()).replaceAll("/{2,}", "/");
		// Checking length > 1 keeps the root: "/" becomes "//", collapses to "/" and is returned
		// as it is.
		return path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
	}

}
