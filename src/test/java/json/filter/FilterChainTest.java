/*
 * Checks andThen: the first filter turns v into v-k, and that result is the value the second wraps
 * as [v-k].
 */
package json.filter;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FilterChainTest {

    @Test
    public void andThenAppliesTheFirstFilterThenTheSecond() {
        FilterChain first = (o, key, v) -> v + "-" + key;
        FilterChain second = (o, key, v) -> "[" + v + "]";
        assertEquals("[v-k]", FilterChain.andThen(first, second).transform(null, "k", "v"));
    }
}
