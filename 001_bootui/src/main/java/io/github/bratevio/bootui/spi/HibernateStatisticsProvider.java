package io.github.bratevio.bootui.spi;

/**
 * Optional Hibernate statistics source for the Hibernate panel.
 */
public interface HibernateStatisticsProvider {
	boolean available();

	boolean statisticsEnabled();

	/**
	 * Turning statistics on is separate from the provider being available.
	 */
	void enableStatistics();

	HibernateStatisticsSnapshot snapshot();
}
