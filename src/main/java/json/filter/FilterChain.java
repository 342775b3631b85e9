package json.filter;

import com.alibaba.fastjson2.filter.Filter;

public interface FilterChain extends Filter {
    Object transform(Object object, String name, Object value);

    /**
     * Applies {@code filter} first and passes its result to {@code andThen}.
     */
    static FilterChain andThen(FilterChain filter, FilterChain andThen) {
        return (object, name, value) -> applyChain(andThen, filter, object, name, value);
    }

    /**
     * before runs on the raw value and after on its result; andThen passes filter as before, so
     * filter runs first.
     */
    private static Object applyChain(FilterChain after, FilterChain before, Object object, String name, Object value) {
        Object transformedValue = before.transform(object, name, value);
        return after.transform(object, name, transformedValue);
    }
}
