/*
 * Checks SecretMasker with the default masker, with custom patterns, and with a custom
 * MaskingStrategy that takes over every decision.
 */
package io.github.bratevio.bootui.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.junit.jupiter.api.Test;

class SecretMaskerTest {

	@Test
	void defaultMaskerHidesSecretBearingNames() {
		SecretMasker masker = new SecretMasker();
		assertTrue(masker.isSecret("spring.datasource.password"));
		// The name alone decides here: the null value does not stop masking.
		assertTrue(masker.shouldMask("APP.JWT-SECRET", null));
		assertEquals(SecretMasker.MASKED_VALUE, masker.mask("spring.datasource.password", "s3cret"));
		assertFalse(masker.isSecret("server.port"));
		assertFalse(masker.shouldMask("server.port", "8080"));
		assertFalse(masker.isSecret(null));
	}

	@Test
	void customPatternsOrStrategyDecideAlone() {
		// Custom patterns replace the default patterns and match ignoring case, so "Pin" catches
		// "card.pin" but "password" is no longer secret.
		SecretMasker byPatterns = new SecretMasker(Set.of("Pin"));
		assertTrue(byPatterns.isSecret("card.pin"));
		assertFalse(byPatterns.isSecret("spring.datasource.password"));

		// The strategy decides everything: shouldMask follows the value's "sk-" prefix even though
		// isSecret is always false.
		SecretMasker byStrategy = new SecretMasker(new MaskingStrategy() {
			@Override
			public boolean isSecret(String propertyName) {
				return false;
			}

			@Override
			public boolean shouldMask(String propertyName, Object value) {
				return String.valueOf(value).startsWith("sk-");
			}

			@Override
			public Object mask(String propertyName, Object value) {
				return "sk-***";
			}
		});
		assertTrue(byStrategy.shouldMask("openai.setting", "sk-123"));
		assertFalse(byStrategy.isSecret("password"));
		assertEquals("sk-***", byStrategy.mask("openai.setting", "sk-123"));
	}
}
