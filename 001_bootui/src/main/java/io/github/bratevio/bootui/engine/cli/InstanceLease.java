/*
 * Describes one running engine instance and persists it as a small JSON lease file in an instances
 * directory. The compact constructor validates and canonicalizes every field: ids must match
 * SAFE_ID, the base URL must be a literal loopback origin with an explicit port, and a blank app
 * name defaults to "application". forCurrentProcess takes the pid and process start time from the
 * running JVM, and resolveInstancesDir picks the directory. writeTo or writeQuietlyTo then writes
 * toJson output through a temporary file that is moved into place, and deleteQuietly removes the
 * file again.
 */
package io.github.bratevio.bootui.engine.cli;

import io.github.bratevio.bootui.core.BootUiPathNormalizer;
import io.github.bratevio.bootui.engine.correlation.RunIdentity;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Instant;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Immutable description of one running engine instance, persisted as a small
 * JSON lease file. The recorded origin must be a literal loopback base URL.
 */
record InstanceLease(String instanceId, String runId, long pid, long processStartEpochMillis, String appName,
		String framework, String baseUrl, String apiPath, long startedAt) {

	/**
	 * Consulted by resolveInstancesDir only when no directory is configured, with an "instances"
	 * child appended to its value.
	 */
	public static final String BOOTUI_HOME_ENV = "BOOTUI_HOME";
	/**
	 * Limits ids to 1 to 64 letters, digits, underscores or hyphens, so an instanceId holds no
	 * slash or dot and can form the lease file name directly.
	 */
	public static final Pattern SAFE_ID = Pattern.compile("^[0-9A-Za-z_-]{1,64}$");

	private static final Logger log = Logger.getLogger(InstanceLease.class.getName());
	/**
	 * Owner-only modes, applied only when the file store supports the POSIX attribute view.
	 */
	private static final Set<PosixFilePermission> DIR_PERMISSIONS = PosixFilePermissions.fromString("rwx------");
	private static final Set<PosixFilePermission> FILE_PERMISSIONS = PosixFilePermissions.fromString("rw-------");

	public InstanceLease {
		instanceId = requireSafeId(instanceId, "instanceId");
		runId = requireSafeId(runId, "runId");
		if (pid <= 0) {
			throw new IllegalArgumentException("pid must be positive");
		}
		if (processStartEpochMillis < 0) {
			throw new IllegalArgumentException("processStartEpochMillis must be non-negative");
		}
		appName = appName == null || appName.isBlank() ? "application" : appName.trim();
		if (framework == null || framework.isBlank()) {
			throw new IllegalArgumentException("framework must not be blank");
		}
		framework = framework.trim();
		baseUrl = validateLoopbackBaseUrl(baseUrl);
		apiPath = BootUiPathNormalizer.normalizeApiPath(apiPath);
		if (startedAt <= 0) {
			throw new IllegalArgumentException("startedAt must be positive");
		}
	}

	public static InstanceLease forCurrentProcess(RunIdentity run, String appName, String framework, String baseUrl,
			String apiPath) {
		Objects.requireNonNull(run, "run");
		ProcessHandle current = ProcessHandle.current();
		long pid = current.pid();
		// Uses the platform-reported process start when available and otherwise the run's start
		// time, while startedAt is the run start in both cases.
		long startMillis = current.info().startInstant().map(Instant::toEpochMilli)
			.orElse(run.startedAtEpochMillis());
		return new InstanceLease(RunIdentity.instanceId(), run.id(), pid, startMillis, appName, framework, baseUrl,
				apiPath, run.startedAtEpochMillis());
	}

	/**
	 * Resolves the shared lease directory. An explicitly configured directory
	 * wins; otherwise {@code $BOOTUI_HOME/instances}, falling back to
	 * {@code ${user.home}/.bootui/instances}.
	 */
	public static Path resolveInstancesDir(String configuredInstancesDir) {
		return resolveInstancesDir(configuredInstancesDir, System.getenv(), System.getProperty("user.home"));
	}

	public static Path resolveInstancesDir(String configuredInstancesDir, Map<String, String> environment,
			String userHome) {
		// A blank value at one level falls through to the next; e.g. configured "  " with
		// BOOTUI_HOME "/opt/b" gives /opt/b/instances.
		if (configuredInstancesDir != null && !configuredInstancesDir.isBlank()) {
			return Path.of(configuredInstancesDir.trim()).toAbsolutePath().normalize();
		}
		String bootuiHome = environment == null ? null : environment.get(BOOTUI_HOME_ENV);
		if (bootuiHome != null && !bootuiHome.isBlank()) {
			return Path.of(bootuiHome.trim(), "instances").toAbsolutePath().normalize();
		}
		// With no usable home, null is returned, and writeTo treats a null directory as "write
		// nothing".
		if (userHome == null || userHome.isBlank()) {
			return null;
		}
		return Path.of(userHome.trim(), ".bootui", "instances").toAbsolutePath().normalize();
	}

	/**
	 * Writes this lease through a temporary file that is then moved into place
	 * (atomically when supported) inside {@code instancesDir}, creating the
	 * directory with owner-only permissions when supported. The final file and
	 * its temporary sibling are confined to the validated instances directory
	 * and symbolic links are refused.
	 *
	 * @return the lease file written, or {@code null} if no directory was given
	 */
	public Path writeTo(Path instancesDir) throws IOException {
		if (instancesDir == null) {
			return null;
		}
		Path directory = instancesDir.toAbsolutePath().normalize();
		ensureOwnerDirectory(directory);
		// The parent check rejects any resolved name that would normalize to a location other than
		// directly inside the directory.
		Path fileName = directory.resolve(fileName()).toAbsolutePath().normalize();
		if (!directory.equals(fileName.getParent())) {
			throw new IOException("Refusing to write lease outside instances directory: " + fileName);
		}
		// NOFOLLOW_LINKS makes exists() see a link itself, even a dangling one, so any symbolic
		// link at the target is refused.
		if (Files.exists(fileName, LinkOption.NOFOLLOW_LINKS) && Files.isSymbolicLink(fileName)) {
			throw new IOException("Refusing to overwrite symbolic link lease file: " + fileName);
		}
		boolean posix = supportsPosix(directory);
		// The temp name starts with a dot and the instance id, and on POSIX stores the file is
		// created with owner-only permissions from the start.
		Path tmp = posix
				? Files.createTempFile(directory, ".lease-" + instanceId + "-", ".tmp",
						PosixFilePermissions.asFileAttribute(FILE_PERMISSIONS))
				: Files.createTempFile(directory, ".lease-" + instanceId + "-", ".tmp");
		try {
			if (posix) {
				// The owner-only mode is applied explicitly before and after writing, so the file
				// ends up with exactly that mode whatever the creation attribute produced.
				Files.setPosixFilePermissions(tmp, FILE_PERMISSIONS);
			}
			Files.writeString(tmp, toJson() + System.lineSeparator(), StandardCharsets.UTF_8);
			if (posix) {
				Files.setPosixFilePermissions(tmp, FILE_PERMISSIONS);
			}
			try {
				// Any IOException from the atomic move, not only an unsupported-atomic error,
				// leads to the plain replacing move below.
				Files.move(tmp, fileName, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			}
			catch (IOException atomicMoveUnsupported) {
				// Fixed-name fallback still stays within the validated directory.
				Files.move(tmp, fileName, StandardCopyOption.REPLACE_EXISTING);
			}
			if (posix) {
				Files.setPosixFilePermissions(fileName, FILE_PERMISSIONS);
			}
		}
		finally {
			// After a successful move the temp path is gone, so this only removes a leftover temp
			// file when an earlier step threw.
			Files.deleteIfExists(tmp);
		}
		return fileName;
	}

	/**
	 * Writes the lease, logging a warning instead of throwing on failure.
	 *
	 * @return the lease file written, or {@code null} if writing failed or was
	 * not attempted
	 */
	public Path writeQuietlyTo(Path instancesDir) {
		try {
			return writeTo(instancesDir);
		}
		catch (IOException | RuntimeException exception) {
			log.log(Level.WARNING, "Could not write BootUI instance lease file", exception);
			return null;
		}
	}

	/**
	 * Best-effort removal of the lease file. Never throws.
	 */
	public static void deleteQuietly(Path leaseFile) {
		if (leaseFile == null) {
			return;
		}
		try {
			// A file that is already gone is not an error; an IOException is logged at FINE level
			// only.
			Files.deleteIfExists(leaseFile);
		}
		catch (IOException exception) {
			log.log(Level.FINE, "Could not delete BootUI instance lease file on shutdown", exception);
		}
	}

	private static void ensureOwnerDirectory(Path directory) throws IOException {
		// Links are checked on the parent and on the directory itself before createDirectories, so
		// a link at either level is refused before anything is created.
		Path parent = directory.getParent();
		if (parent != null && Files.exists(parent, LinkOption.NOFOLLOW_LINKS) && Files.isSymbolicLink(parent)) {
			throw new IOException("Refusing to use symbolic link parent directory: " + parent);
		}
		if (Files.exists(directory, LinkOption.NOFOLLOW_LINKS) && Files.isSymbolicLink(directory)) {
			throw new IOException("Refusing to use symbolic link instances directory: " + directory);
		}
		Files.createDirectories(directory);
		if (!Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)) {
			throw new IOException("Instances path is not a regular directory: " + directory);
		}
		if (supportsPosix(directory)) {
			// Only a parent literally named ".bootui", as in the default user-home layout, is also
			// restricted; other parents, such as a BOOTUI_HOME directory, keep their permissions.
			if (parent != null && parent.getFileName() != null && ".bootui".equals(parent.getFileName().toString())
					&& Files.isDirectory(parent, LinkOption.NOFOLLOW_LINKS)) {
				Files.setPosixFilePermissions(parent, DIR_PERMISSIONS);
			}
			Files.setPosixFilePermissions(directory, DIR_PERMISSIONS);
		}
	}

	private static boolean supportsPosix(Path path) {
		try {
			// An unreadable file store counts as non-POSIX, so callers create files without
			// permission attributes.
			return Files.getFileStore(path).supportsFileAttributeView("posix");
		}
		catch (IOException exception) {
			return false;
		}
	}

	/**
	 * Composes the public API path from the given prefixes followed by the API
	 * path, which defaults to {@code /bootui/api}.
	 */
	public static String composeApiPath(String apiPath, String... prefixes) {
		// Example: prefixes "/ctx/" and "api" become "/ctx" and "/api", giving "/ctx/api" followed
		// by the normalized API path; the joined string is then normalized once more.
		StringBuilder prefix = new StringBuilder();
		if (prefixes != null) {
			for (String candidate : prefixes) {
				prefix.append(normalizePrefix(candidate));
			}
		}
		String normalizedApiPath = BootUiPathNormalizer
			.normalizeApiPath(apiPath == null || apiPath.isBlank() ? "/bootui/api" : apiPath);
		prefix.append(normalizedApiPath);
		return BootUiPathNormalizer.normalizeApiPath(prefix.toString());
	}

	private static String normalizePrefix(String value) {
		if (value == null || value.isBlank()) {
			return "";
		}
		String normalized = value.trim();
		// Trailing slashes are stripped while more than one character remains, so "///" ends as
		// "/" and, like a blank value, contributes nothing.
		while (normalized.endsWith("/") && normalized.length() > 1) {
			normalized = normalized.substring(0, normalized.length() - 1);
		}
		if (normalized.isEmpty() || "/".equals(normalized)) {
			return "";
		}
		return normalized.startsWith("/") ? normalized : "/" + normalized;
	}

	public static String requireSafeId(String value, String name) {
		// The value is matched without trimming, so " abc" is rejected.
		if (value == null || !SAFE_ID.matcher(value).matches() || ".".equals(value) || "..".equals(value)) {
			throw new IllegalArgumentException(name + " must match [0-9A-Za-z_-]{1,64}");
		}
		return value;
	}

	/**
	 * Validates and canonicalizes a loopback request origin. Public hostnames,
	 * invalid URI syntax, userinfo, query, fragment, and non-origin paths are
	 * rejected.
	 */
	public static String validateLoopbackBaseUrl(String value) {
		if (value == null || value.isBlank()) {
			throw new IllegalArgumentException("baseUrl must not be blank");
		}
		String rawInput = value.trim();
		while (rawInput.endsWith("/")) {
			rawInput = rawInput.substring(0, rawInput.length() - 1);
		}
		final URI uri;
		try {
			uri = new URI(rawInput);
		}
		catch (URISyntaxException exception) {
			throw new IllegalArgumentException("baseUrl is not a valid URI: " + value, exception);
		}
		String scheme = uri.getScheme() == null ? null : uri.getScheme().toLowerCase(Locale.ROOT);
		String host = uri.getHost();
		// getPort returns -1 when no port is written, which fails the range check and so requires
		// an explicit port.
		int port = uri.getPort();
		String path = uri.getRawPath();
		if (scheme == null || (!"http".equals(scheme) && !"https".equals(scheme)) || host == null
				|| !isLoopbackHost(host) || port < 1 || port > 65_535 || uri.getRawUserInfo() != null
				|| uri.getRawQuery() != null || uri.getRawFragment() != null
				|| path != null && !path.isEmpty() && !"/".equals(path)) {
			throw new IllegalArgumentException("baseUrl must be a literal loopback origin with an explicit port: "
					+ value);
		}
		return scheme + "://" + host.toLowerCase(Locale.ROOT) + ":" + port;
	}

	private static boolean isLoopbackHost(String value) {
		// Brackets are removed before comparing, and only the short and fully expanded forms of
		// ::1 are accepted as IPv6.
		String host = value.startsWith("[") && value.endsWith("]") ? value.substring(1, value.length() - 1) : value;
		if ("localhost".equalsIgnoreCase(host) || "::1".equals(host) || "0:0:0:0:0:0:0:1".equals(host)) {
			return true;
		}
		// The -1 limit keeps empty trailing parts, so "127.0.0." splits into four parts and fails
		// on the empty last one.
		String[] parts = host.split("\\.", -1);
		if (parts.length != 4) {
			return false;
		}
		for (int index = 0; index < parts.length; index++) {
			if (!parts[index].matches("0|[1-9][0-9]{0,2}")) {
				return false;
			}
			int octet = Integer.parseInt(parts[index]);
			if (octet < 0 || octet > 255) {
				return false;
			}
			if (index == 0 && octet != 127) {
				return false;
			}
		}
		return true;
	}

	public String fileName() {
		return instanceId + ".json";
	}

	public String toJson() {
		// JSON built by hand with a fixed field order; numbers are written unquoted and strings go
		// through quote.
		return "{\n"
				+ "  \"instanceId\": " + quote(instanceId) + ",\n"
				+ "  \"runId\": " + quote(runId) + ",\n"
				+ "  \"pid\": " + pid + ",\n"
				+ "  \"processStartEpochMillis\": " + processStartEpochMillis + ",\n"
				+ "  \"appName\": " + quote(appName) + ",\n"
				+ "  \"framework\": " + quote(framework) + ",\n"
				+ "  \"baseUrl\": " + quote(baseUrl) + ",\n"
				+ "  \"apiPath\": " + quote(apiPath) + ",\n"
				+ "  \"startedAt\": " + startedAt + "\n"
				+ "}";
	}

	private static String quote(String value) {
		// Needs a non-null value; quote, backslash and the named control characters get short
		// escapes, other characters below 0x20 become a four-hex-digit unicode escape, and
		// everything else is copied unchanged.
		StringBuilder builder = new StringBuilder(value.length() + 2).append('"');
		for (int index = 0; index < value.length(); index++) {
			char character = value.charAt(index);
			switch (character) {
				case '"' -> builder.append("\\\"");
				case '\\' -> builder.append("\\\\");
				case '\b' -> builder.append("\\b");
				case '\f' -> builder.append("\\f");
				case '\n' -> builder.append("\\n");
				case '\r' -> builder.append("\\r");
				case '\t' -> builder.append("\\t");
				default -> {
					if (character < 0x20) {
						builder.append(String.format("\\u%04x", (int) character));
					}
					else {
						builder.append(character);
					}
				}
			}
		}
		return builder.append('"').toString();
	}
}
