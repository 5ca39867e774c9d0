/*
 * Decides whether a property is secret by a case-insensitive substring test of its name against a
 * set of key patterns, either the built-in ones or ones passed to the constructor. Every secret
 * value is then replaced by the same constant, whatever the name or value.
 */
package io.github.bratevio.bootui.core;

import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The default {@link MaskingStrategy}: a property name is secret when it contains one of the key
 * patterns, ignoring case, and a secret value is shown as {@link SecretMasker#MASKED_VALUE}.
 */
public final class KeywordPatternMasker implements MaskingStrategy {

	/**
	 * Secret-bearing parts of property names. A pattern matches anywhere in the name, so
	 * "spring.datasource.password" and "app.jwt-secret" are both secret.
	 */
	private static final Set<String> DEFAULT_KEY_PATTERNS = Set.of("password", "passwd", "secret", "token",
			"credential", "private-key", "private_key", "privatekey", "api-key", "api_key", "apikey");

	private final List<String> keyPatterns;

	public KeywordPatternMasker() {
		this(DEFAULT_KEY_PATTERNS);
	}

	public KeywordPatternMasker(Set<String> keyPatterns) {
		// Patterns are lowercased once here so that isSecret compares lowercase with lowercase; a
		// null set throws NullPointerException.
		this.keyPatterns = keyPatterns.stream().map(pattern -> pattern.toLowerCase(Locale.ROOT)).toList();
	}

	@Override
	public boolean isSecret(String propertyName) {
		if (propertyName == null) {
			return false;
		}
		String name = propertyName.toLowerCase(Locale.ROOT);
		// Any substring counts: "APP.JWT-SECRET" lowercases to "app.jwt-secret", which contains
		// "secret"; a name such as "tokenizer" matches "token" the same way.
		return this.keyPatterns.stream().anyMatch(name::contains);
	}

	@Override
	public Object mask(String propertyName, Object value) {
		// The name and value are ignored, so every masked value looks the same.
		return SecretMasker.MASKED_VALUE;
	}

}
