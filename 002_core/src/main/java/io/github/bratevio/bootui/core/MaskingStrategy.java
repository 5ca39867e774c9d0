package io.github.bratevio.bootui.core;

/**
 * Extension point for the {@link ValueExposure#MASKED} exposure tier. Implementations are used by
 * {@link SecretMasker}; the default strategy is {@link KeywordPatternMasker}.
 *
 * <p>A masker decides two things: whether a value must be hidden ({@link #shouldMask}), and what to
 * display in place of the raw value ({@link #mask}).
 */
public interface MaskingStrategy {

	/**
	 * Whether the property name is classified as secret by this strategy.
	 */
	boolean isSecret(String propertyName);

	/**
	 * Whether {@code value} for {@code propertyName} should be hidden. Defaults to the key-level
	 * {@link #isSecret} decision; the value is supplied for strategies that also inspect content.
	 */
	default boolean shouldMask(String propertyName, Object value) {
		// The value is ignored here, so a null value is masked exactly when the name is secret.
		// Strategies that also inspect content must override this method.
		return isSecret(propertyName);
	}

	/**
	 * The display value to show in place of the raw {@code value} of {@code propertyName}.
	 */
	Object mask(String propertyName, Object value);
}
