package io.github.bratevio.bootui.engine.errorcontract;

import io.github.bratevio.bootui.core.dto.ErrorContractLinkDto;

/**
 * A single abstract method, so a lambda or method reference can supply the resolver.
 */
@FunctionalInterface
public interface ErrorContractLinkResolver {

	/**
	 * Returns the related endpoint link for a captured validation diagnostic.
	 *
	 * @param targetType type name taken from the diagnostic
	 * @param fieldPath  property path taken from the diagnostic
	 * @return endpoint link for the diagnostic
	 */
	ErrorContractLinkDto resolve(String targetType, String fieldPath);
}
