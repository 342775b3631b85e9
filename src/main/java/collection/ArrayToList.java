package collection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ArrayToList {
    /**
     * A modifiable list of the array's elements, in order.
     */
    public static <T> List<T> asList(T[] array) {
        return new ArrayList<>(Arrays.asList(array));
    }
}
