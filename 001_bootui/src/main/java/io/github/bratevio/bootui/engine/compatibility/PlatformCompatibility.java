/*
 * Turns detected Spring or Quarkus version strings into compatibility findings, each carrying an
 * id, severity, message and suggested action. Both checks parse versions through version, which
 * yields the major and minor numbers or null. They pass raw strings through display before putting
 * them in messages. Each returns an immutable list with at most one finding, or an empty list when
 * the platform sits inside the supported range.
 */
package io.github.bratevio.bootui.engine.compatibility;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Compatibility findings for the Spring and Quarkus platforms BootUI runs on. */
public final class PlatformCompatibility {

	/**
	 * Matches a major and minor number with an optional suffix after a dot, hyphen or plus:
	 * "4.0.1-SNAPSHOT" gives 4 and 0, while a bare "4" does not match.
	 */
	private static final Pattern VERSION = Pattern.compile("^(\\d+)\\.(\\d+)(?:[.\\-+].*)?$");

	private PlatformCompatibility() {
	}

	public enum Severity {
		ERROR, WARNING, INFO
	}

	public record Finding(String id, Severity severity, String message, String action) {

		/**
		 * Joins id, message and action into one line and leaves out the severity.
		 */
		public String diagnostic() {
			return id + ": " + message + " " + action;
		}
	}

	public static List<Finding> spring(String bootVersion, String frameworkVersion, boolean boot4ApiPresent) {
		List<Finding> findings = new ArrayList<>();
		int[] boot = version(bootVersion);
		int[] framework = version(frameworkVersion);
		// A missing Boot 4 API is an error even when both versions parse as supported. An unparsed
		// version only drops out of the comparison, so unknown versions with the API present fall
		// through to the INFO case.
		if (!boot4ApiPresent || (boot != null && boot[0] < 4)
				|| (framework != null && framework[0] < 7)) {
			findings.add(new Finding("BOOTUI-COMPAT-001", Severity.ERROR,
					"BootUI requires Spring Boot 4 and Spring Framework 7 APIs. Detected Spring Boot "
							+ display(bootVersion) + " and Spring Framework " + display(frameworkVersion) + ".",
					"Use a supported Spring Boot 4 platform or remove the BootUI starter; disabling BootUI does not repair incompatible transitive framework dependencies."));
		} else if ((boot != null && boot[0] > 4) || (framework != null && framework[0] > 7)) {
			findings.add(new Finding("BOOTUI-COMPAT-002", Severity.WARNING,
					"This Spring generation is outside BootUI's declared Spring Boot 4 / Spring Framework 7 target.",
					"Verify compatibility before relying on BootUI diagnostics."));
		} else if (boot == null || framework == null) {
			findings.add(new Finding("BOOTUI-COMPAT-003", Severity.INFO,
					"Spring version metadata is unavailable or unrecognized; required Boot 4 API presence was checked.",
					"Unknown metadata is not evidence of incompatibility."));
		}
		return List.copyOf(findings);
	}

	public static List<Finding> quarkus(String quarkusVersion) {
		int[] version = version(quarkusVersion);
		if (version == null) {
			return List.of(new Finding("BOOTUI-COMPAT-011", Severity.INFO,
					"Quarkus version metadata is unavailable or unrecognized.",
					"Unknown metadata is not evidence of incompatibility."));
		}
		// "3.32.1" fails on its minor number and "2.99" fails on its major number, so both are
		// errors.
		if (version[0] < 3 || (version[0] == 3 && version[1] < 33)) {
			return List.of(new Finding("BOOTUI-COMPAT-010", Severity.ERROR,
					"BootUI requires Quarkus 3.33 or later in the Quarkus 3 line. Detected Quarkus "
							+ display(quarkusVersion) + ".",
					"Upgrade the Quarkus platform or remove the BootUI extension."));
		}
		if (version[0] > 3) {
			return List.of(new Finding("BOOTUI-COMPAT-012", Severity.WARNING,
					"This Quarkus generation is outside BootUI's declared Quarkus 3 target.",
					"Verify compatibility before relying on BootUI diagnostics."));
		}
		return List.of();
	}

	/**
	 * Returns null for null input, a non-matching string, or digits too large for an int, so
	 * callers treat the version as unknown.
	 */
	private static int[] version(String value) {
		Matcher matcher = value == null ? null : VERSION.matcher(value);
		if (matcher == null || !matcher.matches()) {
			return null;
		}
		try {
			return new int[] {Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2))};
		} catch (NumberFormatException ignored) {
			return null;
		}
	}

	private static String display(String version) {
		if (version == null || version.isBlank()) {
			return "unknown";
		}
		// Strips control characters and caps the text at 100 characters before it goes into a
		// message.
		String clean = version.replaceAll("[\\p{Cntrl}]", "").strip();
		return clean.substring(0, Math.min(clean.length(), 100));
	}
}
