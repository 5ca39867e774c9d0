package io.github.bratevio.bootui.spi;

import javax.sql.DataSource;

/**
 * A data source together with its name.
 */
public record NamedDataSource(String name, DataSource dataSource) {
}
