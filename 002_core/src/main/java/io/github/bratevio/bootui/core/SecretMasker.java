package io.github.bratevio.bootui.core;

import java.util.Set;

/**
 * Masks secret values before they are displayed. Delegates every decision to a {@link MaskingStrategy};
 * without one, a {@link KeywordPatternMasker} is used.
 */
public final class SecretMasker implements MaskingStrategy {

	public static final String MASKED_VALUE = "******";

	private final MaskingStrategy strategy;

	public SecretMasker() {
		this.strategy = new KeywordPatternMasker();
	}

	/**
	 * Uses the given key patterns for keyword matching.
	 */
	public SecretMasker(Set<String> keyPatterns) {
		this.strategy = new KeywordPatternMasker(keyPatterns);
	}

	public SecretMasker(MaskingStrategy strategy) {
		this.strategy = strategy;
	}

	@Override
	public boolean isSecret(String propertyName) {
		return this.strategy.isSecret(propertyName);
	}

	/**
	 * Forwarded rather than inherited, because the interface default would consult only isSecret
	 * and skip a strategy's content-aware override.
	 */
	@Override
	public boolean shouldMask(String propertyName, Object value) {
		return this.strategy.shouldMask(propertyName, value);
	}

	@Override
	public Object mask(String propertyName, Object value) {
		return this.strategy.mask(propertyName, value);
	}

}
