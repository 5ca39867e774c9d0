package io.github.bratevio.bootui.engine.vulnerabilities;

import java.util.Locale;
import java.util.regex.Pattern;

/** File-name checks for jar archives. */
public final class ArchiveNames {

    private static final String JAR_SUFFIX = ".jar";

    // Version tokens that are not extra dependency qualifiers:
    // alpha/beta/milestone/release-candidate/patch with optional separators,
    // snapshot markers, release tokens, and timestamped Maven snapshots.
    private static final Pattern VERSION_QUALIFIER = Pattern.compile(
            "^(?:(?:alpha|beta|milestone|rc|cr|sp)(?:[.-]?\\d+)?|snapshot|ga|final|release|[abm]\\d+|\\d{8}\\.\\d{6}-\\d+)(?:[-.].*)?$",
            Pattern.CASE_INSENSITIVE);

    private ArchiveNames() {}

    private static boolean isJar(String name) {
        // Require a non-empty stem so a bare ".jar" is not accepted.
        return name != null
                && name.length() > JAR_SUFFIX.length()
                && name.toLowerCase(Locale.ROOT).endsWith(JAR_SUFFIX);
    }

    /**
     * The jar file name at the end of {@code path}, or {@code null} when {@code path} is not a jar.
     * Accepts POSIX and Windows separators.
     */
    public static String jarFileName(String path) {
        if (path == null) {
            return null;
        }
        // A path ending in a separator, such as target/classes/, yields an empty name and is not a jar.
        String trimmed = path.trim();
        // Whichever separator comes last wins, so mixed paths work. With no separator the index is
        // -1 and the whole trimmed path is the name.
        int separatorIndex = Math.max(trimmed.lastIndexOf('/'), trimmed.lastIndexOf('\\'));
        String fileName = separatorIndex < 0 ? trimmed : trimmed.substring(separatorIndex + 1);
        return isJar(fileName) ? fileName : null;
    }

    /** Whether {@code archiveFileName} is the archive of the given version of the artifact. */
    public static boolean matches(String archiveFileName, String artifactId, String version) {
        // A blank artifactId or version never matches.
        if (archiveFileName == null || artifactId == null || version == null || artifactId.isBlank() || version.isBlank()) {
            return false;
        }
        String baseName = artifactId + "-" + version;
        if (archiveFileName.equalsIgnoreCase(baseName + JAR_SUFFIX)) {
            return true;
        }
        String prefix = baseName + "-";
        // The length test guarantees a non-empty qualifier. The prefix comparison ignores case,
        // like the exact-name check above.
        if (archiveFileName.length() <= prefix.length() + JAR_SUFFIX.length()
                || !archiveFileName.regionMatches(true, 0, prefix, 0, prefix.length())
                || !isJar(archiveFileName)) {
            return false;
        }
        // For artifactId core and version 1.2, core-1.2-tests.jar gives qualifier tests and
        // matches, while core-1.2-rc1.jar gives rc1, which is read as a different version and
        // rejected.
        String qualifier = archiveFileName.substring(prefix.length(), archiveFileName.length() - JAR_SUFFIX.length());
        return !qualifier.isBlank()
                && qualifier.charAt(0) != '-'
                && qualifier.charAt(0) != '.'
                && !VERSION_QUALIFIER.matcher(qualifier).matches();
    }
}
