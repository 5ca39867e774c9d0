package io.github.bratevio.bootui.engine.databaseadvisor;

import io.github.bratevio.bootui.engine.hibernate.HibernateAdvisorObservation;
import io.github.bratevio.bootui.engine.hibernate.HibernateAdvisorObservationSource;
import io.github.bratevio.bootui.engine.hibernate.HibernateEntityModel;
import io.github.bratevio.bootui.engine.hibernate.HibernateObservationDiagnostic;
import io.github.bratevio.bootui.spi.ConnectionPoolInfo;
import io.github.bratevio.bootui.spi.ConnectionPoolProvider;
import io.github.bratevio.bootui.spi.DatabaseAdvisorEvidenceProvider;
import io.github.bratevio.bootui.spi.NamedDataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * Turns the discovered datasources and pools into {@link DataSourceConfiguration}s, keyed by the
 * datasource <b>name</b>, so a database finding can point at the pool it is about. Holds the
 * suppliers of the discoveries, not their contents.
 *
 * <p>A pool whose lookup throws is skipped rather than propagated, so one misbehaving pool cannot
 * take the whole report down with it.
 */
public final class DefaultDatabaseAdvisorEvidenceProvider implements DatabaseAdvisorEvidenceProvider {

    private final Supplier<List<NamedDataSource>> dataSources;
    private final Supplier<ConnectionPoolProvider> pools;
    private final Supplier<HibernateAdvisorObservationSource> hibernate;

    /**
     * Builds a provider over datasource, pool and Hibernate suppliers, so the discoveries are re-read
     * on every call.
     */
    public DefaultDatabaseAdvisorEvidenceProvider(
            Supplier<List<NamedDataSource>> dataSources,
            Supplier<ConnectionPoolProvider> pools,
            Supplier<HibernateAdvisorObservationSource> hibernate) {
        // The suppliers are stored, not called, so nothing is discovered until a method asks for
        // it.
        this.dataSources = dataSources;
        this.pools = pools;
        this.hibernate = hibernate;
    }

    @Override
    public List<DataSourceConfiguration> dataSourceConfigurations() {
        // The provider may be null. driverProperties and poolOf both turn that into "no pool"
        // rather than failing.
        var provider = pools.get();
        // The driver properties are read once, and each pool's slice is looked up in turn rather
        // than re-read per datasource.
        var driverProperties = driverProperties(provider);

        var configurations = new ArrayList<DataSourceConfiguration>();
        // Each public method calls uniquelyNamed, so the datasource supplier is read again on
        // every call.
        for (var ds : uniquelyNamed()) {
            var pool = poolOf(provider, ds);
            // Null rather than empty when this pool has no entry in the driver properties: the
            // configuration then marks its driver properties as not known instead of reading the
            // gap as "no settings configured".
            var poolDriverProperties = pool
                    .map(ConnectionPoolInfo::beanName)
                    .map(driverProperties::get)
                    .orElse(null);
            configurations.add(new DataSourceConfiguration(
                    ds.name(),
                    pool.map(DefaultDatabaseAdvisorEvidenceProvider::settings).orElse(null),
                    poolDriverProperties == null ? Map.of() : poolDriverProperties,
                    poolDriverProperties != null));
        }
        return configurations;
    }

    @Override
    public Map<String, JdbcBatching> jdbcBatching() {
        var source = hibernate.get();
        if (source == null) {
            return Map.of();
        }
        // The keys are each observed unit's pool dataSourceName, and they are matched below
        // against the pool bean name.
        var batchingByBeanName = batchingByPool(source.observe());
        if (batchingByBeanName.isEmpty()) {
            return Map.of();
        }
        // Key by the datasource name the rules read, resolving each pool's bean name the same way
        // dataSourceConfigurations does; a pool that resolves to nothing contributes no entry
        var provider = pools.get();
        var result = new LinkedHashMap<String, JdbcBatching>();
        // A datasource whose pool has no verdict gets no entry. It is left out, not marked as
        // disabled.
        for (var ds : uniquelyNamed()) {
            poolOf(provider, ds)
                    .map(ConnectionPoolInfo::beanName)
                    .map(batchingByBeanName::get)
                    .ifPresent(batching -> result.put(ds.name(), batching));
        }
        return result;
    }

    @Override
    public Map<String, String> entityDataSources() {
        var source = hibernate.get();
        if (source == null) {
            return Map.of();
        }
        // The mapping is the join of two facts: the entity's owning pool and the pool's datasource
        // name
        var entityPools = entityPools(source.observe());
        if (entityPools.isEmpty()) {
            return Map.of();
        }
        // Bean name -> datasource name, resolved the way dataSourceConfigurations does so the keys
        // are the names the rules read. Two datasources colliding on one pool cannot be attributed,
        // so that pool contributes nothing — naming the wrong one would be worse than naming none.
        var provider = pools.get();
        var dataSourceByPool = new HashMap<String, String>();
        var ambiguousPools = new HashSet<String>();
        for (var ds : uniquelyNamed()) {
            poolOf(provider, ds).map(ConnectionPoolInfo::beanName).ifPresent(beanName -> {
                // Names are unique here, so a non-null previous value always means a second
                // datasource resolved to the same bean name.
                var previous = dataSourceByPool.put(beanName, ds.name());
                if (previous != null && !previous.equals(ds.name())) {
                    ambiguousPools.add(beanName);
                }
            });
        }
        // Ambiguous pools are removed only after the loop, so a third datasource on the same pool
        // cannot put the entry back.
        ambiguousPools.forEach(dataSourceByPool::remove);
        if (dataSourceByPool.isEmpty()) {
            return Map.of();
        }
        var result = new LinkedHashMap<String, String>();
        entityPools.forEach((entityKey, beanName) -> {
            var dataSourceName = dataSourceByPool.get(beanName);
            if (dataSourceName != null) {
                result.put(entityKey, dataSourceName);
            }
        });
        // The copy is unmodifiable.
        return Map.copyOf(result);
    }

    /**
     * Folds the observed entities into {@code entity key -> owning pool}. An entity is keyed by its
     * entity name and by its Java type name. A key reachable from a unit whose pool is not named, or
     * from units on two different pools, is withdrawn for good, since it cannot be attributed. A
     * factory that could not be opened yields no mapping at all.
     */
    static Map<String, String> entityPools(HibernateAdvisorObservation observation) {
        // One FACTORY_UNAVAILABLE diagnostic anywhere empties the whole mapping, not only the
        // mapping of the unit it came from.
        if (observation == null
                || observation.diagnostics().stream()
                        .anyMatch(d -> d.reason()
                                == HibernateObservationDiagnostic.Reason.FACTORY_UNAVAILABLE)) {
            return Map.of();
        }
        var result = new LinkedHashMap<String, String>();
        var withdrawn = new HashSet<String>();
        for (var unit : observation.units()) {
            var pool = unit.pool();
            var poolName = pool == null ? null : pool.dataSourceName();
            for (var entity : unit.entities()) {
                if (entity == null) {
                    continue;
                }
                for (var key : entityKeys(entity)) {
                    // Example: unit A maps Order to main, then unit B, with no pool name,
                    // withdraws Order. A later unit C on main cannot restore it.
                    if (poolName == null || poolName.isBlank()) {
                        withdrawn.add(key);
                        result.remove(key);
                        continue;
                    }
                    // This check comes before the put, so a withdrawn key never comes back.
                    if (withdrawn.contains(key)) {
                        continue;
                    }
                    // Example: Order on main, then Order on replica. Put returns main, which
                    // differs, so Order is withdrawn.
                    var existing = result.put(key, poolName);
                    if (existing != null && !existing.equals(poolName)) {
                        // Replacing an entry would silently impose the last unit's pool; the same
                        // key reachable from two pools is a key nothing can be attributed to
                        withdrawn.add(key);
                        result.remove(key);
                    }
                }
            }
        }
        return Map.copyOf(result);
    }

    /**
     * Returns at most two keys. The Java type name is added only when it differs from the entity
     * name, so one entity never yields the same key twice.
     */
    private static List<String> entityKeys(HibernateEntityModel entity) {
        var keys = new ArrayList<String>(2);
        if (entity.name() != null && !entity.name().isBlank()) {
            keys.add(entity.name());
        }
        if (entity.javaType() != null
                && !entity.javaType().getName().isBlank()
                && !keys.contains(entity.javaType().getName())) {
            keys.add(entity.javaType().getName());
        }
        return keys;
    }

    /**
     * Folds the observed units into one batching verdict per pool name: enabled at the smallest batch
     * size above one configured over the pool, unknown when a unit over it has no batch size, and
     * disabled otherwise. A factory that could not be opened, or a unit whose pool could not be
     * resolved, withdraws the "disabled" verdict from every pool, since an uncorrelated unit may sit
     * on exactly the pool being judged.
     */
    static Map<String, JdbcBatching> batchingByPool(HibernateAdvisorObservation observation) {
        // The observation must be non-null here. jdbcBatching passes observe() through unchecked.
        var factoryFailureSeen = observation.diagnostics().stream()
                .anyMatch(
                        d -> d.reason() == HibernateObservationDiagnostic.Reason.FACTORY_UNAVAILABLE);
        var anUncorrelatedUnitExists = observation.units().stream()
                .anyMatch(unit -> unit.pool() == null || unit.pool().dataSourceName() == null);
        var effectiveMinimum = new HashMap<String, Integer>();
        var unsetAt = new HashSet<String>();
        var knownPools = new HashSet<String>();
        for (var unit : observation.units()) {
            var pool = unit.pool();
            if (pool == null || pool.dataSourceName() == null) {
                continue;
            }
            knownPools.add(pool.dataSourceName());
            var configured = unit.settings().jdbcBatchSize();
            if (configured == null) {
                // No batch size was read for this unit, so the pool's verdict cannot be "disabled"
                unsetAt.add(pool.dataSourceName());
                continue;
            }
            // A batch size of one or less adds the pool to neither set, so only such sizes can
            // lead to "disabled".
            if (configured > 1) {
                // The smallest batch size configured over a pool is the one reported for it
                effectiveMinimum.merge(pool.dataSourceName(), configured, Math::min);
            }
        }
        var result = new HashMap<String, JdbcBatching>();
        // Example: sizes 50 and 20 on main give enabled(20). Sizes 1 and unset give unknown. Size
        // 0 alone, with no failure or uncorrelated unit, gives disabled.
        for (var pool : knownPools) {
            var lowest = effectiveMinimum.get(pool);
            // Enabled wins even after a factory failure, because a configured size above one is
            // positive evidence on its own.
            if (lowest != null) {
                result.put(pool, JdbcBatching.enabled(lowest));
            } else if (!unsetAt.contains(pool)
                    && !factoryFailureSeen && !anUncorrelatedUnitExists) {
                result.put(pool, JdbcBatching.disabled());
            } else {
                result.put(pool, JdbcBatching.unknown());
            }
        }
        // Pools with no observed unit are absent on purpose: "no evidence" and "disabled" are
        // different findings, and the absence lets the contributor separate them.
        return result;
    }

    /**
     * The driver properties of every pool, read once, sanitized to the allow-listed keys, and keyed
     * by pool bean name. Empty when there is no provider or it returned no map.
     */
    private static Map<String, Map<String, String>> driverProperties(ConnectionPoolProvider provider) {
        if (provider == null) {
            return Map.of();
        }
        var raw = provider.driverProperties();
        if (raw == null) {
            return Map.of();
        }
        var result = new HashMap<String, Map<String, String>>();
        raw.forEach((beanName, properties) -> {
            // A null bean name could never be looked up by a pool's bean name, so its properties
            // are dropped.
            if (beanName != null) {
                result.put(beanName, DriverSettingCatalog.allowListed(properties));
            }
        });
        return result;
    }

    /**
     * Drops duplicated names rather than reporting them: the identifier has to be unique for a
     * finding to point at one pool, so an ambiguous name contributes nothing instead of the wrong
     * one.
     */
    private List<NamedDataSource> uniquelyNamed() {
        var listed = dataSources.get();
        var seen = new HashSet<String>();
        var duplicated = new HashSet<String>();
        // Example: names a, b, a become [b]. Every copy of a duplicated name is dropped, not only
        // the later ones.
        for (var ds : listed) {
            if (!seen.add(ds.name())) {
                duplicated.add(ds.name());
            }
        }
        return listed.stream()
                .filter(ds -> !duplicated.contains(ds.name()))
                .toList();
    }

    private static Optional<ConnectionPoolInfo> poolOf(ConnectionPoolProvider provider, NamedDataSource ds) {
        // Without a provider or a DataSource object there is nothing to look up, so no pool is
        // reported.
        if (provider == null || ds.dataSource() == null) {
            return Optional.empty();
        }
        try {
            // A provider returning null rather than Optional.empty() is treated the same as no pool.
            var found = provider.poolFor(ds.dataSource());
            return found == null ? Optional.empty() : found;
        } catch (RuntimeException | LinkageError ignored) {
            // LinkageError is not a RuntimeException; neither may take the report down with it.
            return Optional.empty();
        }
    }

    private static PoolSettings settings(ConnectionPoolInfo pool) {
        return new PoolSettings(
                pool.implementation(),
                pool.maximumPoolSize(),
                pool.minimumIdle(),
                pool.idleTimeoutMs(),
                pool.maxLifetimeMs(),
                pool.keepaliveTimeMs(),
                pool.connectionTimeoutMs());
    }
}
