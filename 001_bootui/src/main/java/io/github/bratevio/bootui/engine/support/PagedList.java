/*
 * Cuts a filtered list down to one page and reports its position in a PageDto; normalize and
 * contains are the text filters that callers build predicates from.
 */
package io.github.bratevio.bootui.engine.support;

import io.github.bratevio.bootui.core.dto.PageDto;

import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

/// One page of a list, with the filter helpers the pages use.
public record PagedList<T>(List<T> items, PageDto page) {

    /// The trimmed text, or an empty text for null.
    public static String normalize(String value) {
        return value == null ? "" : value.trim();
    }

    /// Whether `value` holds the normalized query, ignoring case. An empty query matches every
    /// value, a null value only the empty query.
    public static boolean contains(String value, String normalizedQuery) {
        if (normalizedQuery.isEmpty()) {
            return true;
        }
        return value != null && value.toLowerCase(Locale.ROOT).contains(normalizedQuery.toLowerCase(Locale.ROOT));
    }

    public static <T> PagedList<T> from(List<T> items, Integer offset, Integer limit) {
        return from(items, item -> true, offset, limit);
    }

    /// The items that pass the filter, from `offset` (0 when null) and at most `limit` of them.
    public static <T> PagedList<T> from(List<T> items, Predicate<? super T> filter, Integer offset, Integer limit) {
        List<T> matching = items.stream().filter(filter).toList();
        int requested = offset == null ? 0 : offset;
        int start = Math.min(requested, matching.size());
        // The long sum keeps a large limit from overflowing. Example: with 5 matches, offset 3 and
        // limit 10, items 3 and 4 are returned and there is no further page.
        int end = (int) Math.min((long) start + limit, matching.size());
        // The page echoes the requested offset even when it lies past the end, where the items are
        // empty.
        return new PagedList<>(matching.subList(start, end),
                new PageDto(requested, limit, matching.size(), end < matching.size()));
    }
}
