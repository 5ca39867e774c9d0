package io.github.bratevio.bootui.engine.advisor;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Builds the Architecture Advisor identities used to dismiss findings.
 *
 * <p>The first field is the identity scheme version. Each rule owns the
 * fields used inside it. All parts share one percent-encoded charset, so
 * characters used as separators are escaped before they can line up with
 * another part.
 */
public final class AdvisorFindingIdentity {
    /** The exact maximum length of one identity. */
    public static final int MAX_LENGTH = 200;

    /**
     * A hashed identity is 180 kept characters, then '~', then 16 hex digits: 180 + 1 + 16 = 197,
     * which fits within MAX_LENGTH.
     */
    static final int KEPT_PREFIX = 180;
    static final String CHARSET_DESCRIPTION = "[A-Za-z0-9._:=|/$%~-]";
    public static final Pattern VALID = Pattern.compile(CHARSET_DESCRIPTION + "{1," + MAX_LENGTH + "}");

    private static final Pattern VERSION = Pattern.compile("v[0-9]{1,3}");
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private AdvisorFindingIdentity() {}

    /**
     * Builds an advisor identity from rule-owned parts.
     *
     * @param version identity scheme version, such as {@code v1}
     * @param parts rule-owned fields meaningful inside that rule
     * @return an identity no longer than {@link #MAX_LENGTH}
     */
    public static String of(String version, String... parts) {
        if (version == null || !VERSION.matcher(version).matches()) {
            throw new IllegalArgumentException("Advisor identity version must look like v1.");
        }
        if (parts == null || parts.length == 0) {
            throw new IllegalArgumentException("Advisor identity needs at least one part.");
        }
        StringBuilder identity = new StringBuilder(version).append(':');
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                identity.append('|');
            }
            identity.append(encode(parts[i]));
        }
        return limit(identity.toString());
    }

    /**
     * Encodes one field for this identity scheme.
     *
     * @param part field value to encode
     * @return percent-encoded field value
     */
    public static String encode(String part) {
        // A null part encodes like an empty one, so null and "" yield the same identity.
        String value = Objects.toString(part, "");
        StringBuilder encoded = new StringBuilder(value.length());
        for (byte input : value.getBytes(StandardCharsets.UTF_8)) {
            // Java bytes are signed, so the mask brings each byte into 0..255 before it indexes
            // HEX. For example, "é" is UTF-8 bytes C3 A9 and becomes "%C3%A9".
            int ch = input & 0xFF;
            if (isPlain(ch)) {
                encoded.append((char) ch);
            } else {
                encoded.append('%').append(HEX[ch >> 4]).append(HEX[ch & 0xF]);
            }
        }
        return encoded.toString();
    }

    /**
     * Returns the identity scheme version encoded into an identity.
     *
     * @param identity advisor identity
     * @return version prefix, or {@code null} when the identity has no version
     */
    public static String version(String identity) {
        if (identity == null) {
            return null;
        }
        int separator = identity.indexOf(':');
        // Requiring separator > 0 rejects both a missing ':' and a leading one.
        return separator > 0 ? identity.substring(0, separator) : null;
    }

    /**
     * Returns the first rule-owned field of an identity. Callers must compare
     * it only within the same rule ID and version.
     *
     * @param identity advisor identity
     * @return first rule-owned field, or {@code null} when the identity has no
     *     version separator
     */
    public static String scope(String identity) {
        if (identity == null) {
            return null;
        }
        int separator = identity.indexOf(':');
        if (separator < 0) {
            return null;
        }
        // The search starts after the version separator. Because encode escapes '|' inside fields,
        // the first '|' ends the first field. For example, "v1:a|b" gives "a".
        int next = identity.indexOf('|', separator);
        return identity.substring(separator + 1, next < 0 ? identity.length() : next);
    }

    /**
     * '|', '%' and '~' are left out, so none of them can appear raw inside a field. '|' separates
     * parts, '%' starts an escape, and limit() uses '~' to mark the hash.
     */
    private static boolean isPlain(int ch) {
        return ch >= 'A' && ch <= 'Z'
                || ch >= 'a' && ch <= 'z'
                || ch >= '0' && ch <= '9'
                || ch == '.' || ch == '_' || ch == ':' || ch == '=' || ch == '/' || ch == '$' || ch == '-';
    }

    /**
     * Keeps identities within {@link #MAX_LENGTH}. Above the limit the prefix
     * is kept for recognition and a SHA-256 of the full value preserves
     * uniqueness.
     */
    private static String limit(String identity) {
        if (identity.length() <= MAX_LENGTH) {
            return identity;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(identity.getBytes(StandardCharsets.US_ASCII));
            StringBuilder suffix = new StringBuilder(16);
            // Only the first 8 of the 32 digest bytes are used, giving 16 hex digits.
            for (int i = 0; i < 8; i++) {
                suffix.append(HEX[(digest[i] & 0xFF) >> 4]).append(HEX[digest[i] & 0xF]);
            }
            // The cut at KEPT_PREFIX may split a "%XX" escape. The hash of the full value still
            // tells such identities apart.
            return identity.substring(0, KEPT_PREFIX) + '~' + suffix.toString().toLowerCase(Locale.ROOT);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is required by the JDK.", e);
        }
    }
}
