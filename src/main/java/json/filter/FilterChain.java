package json.filter;

import com.alibaba.fastjson2.filter.Filter;

public interface FilterChain extends Filter {
    Object transform(Object o, String s, Object v);

    /**
     * Applies {@code filter} first and passes its result to {@code andThen}.
     */
    static FilterChain andThen(FilterChain filter, FilterChain andThen) {
        return (o, s, v) -> applyChain(andThen, filter, o, s, v);
    }

    /**
     * l2 runs on the raw value and l1 on its result; andThen passes filter as l2, so filter runs
     * first.
     */
    private static Object applyChain(FilterChain l1, FilterChain l2, Object o, String s, Object v) {
        Object transformedValue = l2.transform(o, s, v);
        return l1.transform(o, s, transformedValue);
    }
}
