package io.github.bratevio.bootui.engine.datasource;

import io.github.bratevio.bootui.engine.sqltrace.SqlTracedDataSource;

import java.sql.SQLException;
import java.util.function.UnaryOperator;

import javax.sql.DataSource;

/**
 * # Physical {@link DataSource} resolution
 *
 * <p>
 * Unwraps a {@code DataSource} bean down to the underlying pool. Two sources are
 * consulted at each step:
 *
 * <ul>
 * <li>{@link SqlTracedDataSource} — a wrapper tagged with this marker is unwrapped with
 * {@code unwrap(DataSource.class)}; and
 * <li>a caller-supplied framework step, tried on objects that are not tagged with the
 * marker.
 * </ul>
 *
 * <p>
 * Unwrapping stops when a step returns {@code null}, returns its own input, or throws.
 */
public final class PhysicalDataSources {

	/**
	 * Upper bound on unwrap passes; stops a pathological wrapper from looping.
	 */
	static final int MAX_WRAPPER_DEPTH = 16;

	/**
	 * Holds only static helpers, so it is never instantiated.
	 */
	private PhysicalDataSources() {
	}

	/**
	 * Unwrap {@code dataSource} to its physical pool, using only the {@link
	 * SqlTracedDataSource} marker unwrap (no framework-specific step).
	 *
	 * @param dataSource the bean ({@code null} passes through)
	 * @return the physical pool, or {@code dataSource} itself when its chain is not
	 * recognised
	 */
	public static DataSource physical(DataSource dataSource) {
		// With a framework step that always returns null, only wrappers tagged with the tracing
		// marker are unwrapped.
		return physical(dataSource, source -> null);
	}

	/**
	 * As {@link #physical(DataSource)}, additionally consulting {@code frameworkStep} on
	 * objects that are not tagged with the {@link SqlTracedDataSource} marker.
	 *
	 * @param dataSource    the bean ({@code null} passes through)
	 * @param frameworkStep framework unwrap (may return {@code null} when not applicable)
	 * @return the physical pool, or {@code dataSource} itself when nothing is recognised
	 */
	public static DataSource physical(DataSource dataSource, UnaryOperator<DataSource> frameworkStep) {
		if (dataSource == null) {
			return null;
		}
		DataSource current = dataSource;
		// At most 16 passes. A chain deeper than that returns the object reached after the
		// sixteenth unwrap.
		for (int depth = 0; depth < MAX_WRAPPER_DEPTH; depth++) {
			DataSource next = unwrapOnce(current, frameworkStep);
			if (next == null || next == current) {
				// Bottom of the chain, or an unwrap that returned its input — stop.
				return current;
			}
			current = next;
		}
		// Depth limit reached: return the deepest object found instead of failing.
		return current;
	}

	/**
	 * {@code true} when {@code dataSource} is tagged with the {@link SqlTracedDataSource}
	 * marker, either by {@code instanceof} or by an implemented interface of the same name
	 * anywhere in its class hierarchy.
	 */
	private static boolean isTracingProxy(DataSource dataSource) {
		if (dataSource instanceof SqlTracedDataSource) {
			return true;
		}
		// Compares by interface name, so a marker interface loaded by another class loader still
		// matches where instanceof would not. Only interfaces declared directly on each class in
		// the chain are checked, not their super-interfaces.
		for (Class<?> type = dataSource.getClass(); type != null; type = type.getSuperclass()) {
			for (Class<?> iface : type.getInterfaces()) {
				if (SqlTracedDataSource.class.getName().equals(iface.getName())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * One unwrap step: the tracing marker unwrap for tagged wrappers, otherwise the
	 * framework step. Returns the next object in the chain, or {@code null} when nothing
	 * is recognised.
	 *
	 * <p>
	 * A step that throws is treated as the bottom of the chain rather than propagating
	 * the exception to the caller.
	 */
	private static DataSource unwrapOnce(DataSource dataSource, UnaryOperator<DataSource> frameworkStep) {
		// A tagged wrapper never reaches the framework step, even when its own unwrap fails.
		if (isTracingProxy(dataSource)) {
			try {
				return dataSource.unwrap(DataSource.class);
			} catch (SQLException | RuntimeException ignored) {
				// This wrapper does not expose a DataSource target; stop here.
				return null;
			}
		}
		try {
			return frameworkStep.apply(dataSource);
		} catch (RuntimeException | LinkageError ignored) {
			// Treat an unrecognised/incomplete framework surface as the bottom of the
			// chain rather than propagating a ClassCastException/AbstractMethodError.
			return null;
		}
	}
}
