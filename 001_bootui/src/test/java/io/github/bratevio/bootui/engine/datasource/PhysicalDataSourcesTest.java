package io.github.bratevio.bootui.engine.datasource;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import io.github.bratevio.bootui.engine.sqltrace.SqlTracedDataSource;

import java.lang.reflect.Proxy;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;

class PhysicalDataSourcesTest {

	@Test
	void unwrapsTracedAndFrameworkWrappersDownToThePool() {
		DataSource pool = dataSource(null, false);
		DataSource traced = dataSource(pool, true);
		assertSame(pool, PhysicalDataSources.physical(dataSource(traced, true)));
		// An untagged wrapper is only unwrapped by the framework step.
		DataSource plain = dataSource(pool, false);
		assertSame(plain, PhysicalDataSources.physical(plain));
		assertSame(pool, PhysicalDataSources.physical(plain, source -> source == plain ? traced : null));
		// A tagged wrapper whose unwrap fails is the bottom of the chain.
		DataSource broken = dataSource(new IllegalStateException("no target"), true);
		assertSame(broken, PhysicalDataSources.physical(broken));
		assertNull(PhysicalDataSources.physical(null));
	}

	private static DataSource dataSource(Object target, boolean traced) {
		Class<?>[] types = traced ? new Class<?>[] {DataSource.class, SqlTracedDataSource.class}
				: new Class<?>[] {DataSource.class};
		return (DataSource) Proxy.newProxyInstance(PhysicalDataSourcesTest.class.getClassLoader(), types,
				(proxy, method, args) -> {
					if (target instanceof RuntimeException failure) {
						throw new SQLException(failure);
					}
					return target;
				});
	}
}
