package com.veldevel.ocp.core.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.springframework.beans.BeanWrapperImpl;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;

/**
 * Sorting and paging of lists held in memory.
 */
public final class SortUtils {

    private SortUtils() {}

    /**
     * A new list sorted by the orders of the sort, each naming a bean property of the class whose values
     * are {@link Comparable}; nulls go last. An unsorted sort keeps the order.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T> List<T> sort(List<T> list, Class<T> clazz, Sort sort) {
        List<T> result = new ArrayList<>(list);
        if (sort == null || sort.isUnsorted()) {
            return result;
        }
        Comparator<T> comparator = null;
        for (Sort.Order order : sort) {
            Comparator<T> byProperty = Comparator.comparing(
                    item -> (Comparable) new BeanWrapperImpl(item).getPropertyValue(order.getProperty()),
                    Comparator.nullsLast(order.isAscending() ? Comparator.<Comparable>naturalOrder()
                            : Comparator.<Comparable>reverseOrder()));
            comparator = comparator == null ? byProperty : comparator.thenComparing(byProperty);
        }
        result.sort(comparator);
        return result;
    }

    /**
     * The page of the list that the pageable asks for (offset and size), reporting the given total.
     */
    public static <T> Page<T> getPageList(List<T> list, Pageable pageable, long total) {
        if (pageable.isUnpaged()) {
            return new PageImpl<>(new ArrayList<>(list), pageable, total);
        }
        int from = (int) Math.min(pageable.getOffset(), list.size());
        int to = Math.min(from + pageable.getPageSize(), list.size());
        return new PageImpl<>(new ArrayList<>(list.subList(from, to)), pageable, total);
    }

    /**
     * Sorts a copy of the list with the comparator, then returns the page the pageable asks for.
     */
    public static <T> Page<T> pageAndSortList(List<T> list, Pageable pageable, Comparator<? super T> comparator,
            long total) {
        List<T> sorted = new ArrayList<>(list);
        if (comparator != null) {
            sorted.sort(comparator);
        }
        return getPageList(sorted, pageable, total);
    }
}
