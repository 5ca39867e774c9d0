package io.github.bratevio.bootui.spi;

/**
 * A Quarkus endpoint with its security access classification.
 */
public record QuarkusSecurityEndpoint(String path, String method, Access access, boolean document) {
	/**
	 * UNKNOWN differs from UNANNOTATED: access could not be determined, not merely left
	 * unannotated.
	 */
	public enum Access {
		UNANNOTATED,
		PERMIT,
		RESTRICTED,
		/** The effective access could not be determined. */
		UNKNOWN
	}
}
