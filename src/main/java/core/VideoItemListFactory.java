package core;

import collection.ArrayToList;

import java.util.List;

/**
 * Wraps one item as a single-element list, e.g. toList(x) gives [x].
 */
public final class VideoItemListFactory {
    public static List toList(Object item) {
        return ArrayToList.asList(new Object[]{item});
    }
}
