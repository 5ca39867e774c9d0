/*
 * Typed finding kind with id, label and value class; enrichment defaults to false.
 */
package io.github.bratevio.bootui.engine.databaseadvisor;

record VendorFindingKind<T>(
		String id,
		String label,
		Class<T> type,
		boolean enrichment) {

	VendorFindingKind(String id, String label, Class<T> type) {
		this(id, label, type, false);
	}
}
