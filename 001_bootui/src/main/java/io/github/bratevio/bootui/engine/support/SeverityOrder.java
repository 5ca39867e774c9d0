/*
 * Tallies weighted findings per severity into an ordered map whose key order is set by the
 * caller's list.
 */
package io.github.bratevio.bootui.engine.support;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

/// Counts findings per severity in a fixed severity order.
public final class SeverityOrder {

    private SeverityOrder() {}

    /// Sums the weight of every included item under its severity. Every severity of `order` is
    /// listed, in that order and with zero where nothing was found; a severity outside the order is
    /// listed after them, in the order it was first met.
    public static <T> Map<String, Integer> occurrenceCounts(
            List<String> order,
            Collection<T> items,
            Predicate<? super T> include,
            Function<? super T, String> severity,
            ToIntFunction<? super T> weight) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        // Seeding with zeros fixes the key order before any item is counted; a level repeated in
        // order appears only once.
        order.forEach(level -> counts.put(level, 0));
        for (T item : items) {
            if (include.test(item)) {
                // Example: order [HIGH, LOW] with items MEDIUM of weight 2 and HIGH of weight 1
                // gives {HIGH=1, LOW=0, MEDIUM=2}.
                counts.merge(severity.apply(item), weight.applyAsInt(item), Integer::sum);
            }
        }
        return counts;
    }
}
