/*
 * Wraps one object in a fixed-size, single-element list for the player.
 */
package core;

import java.util.Arrays;
import java.util.List;

public final class ItemListFactory {
    static public List toList(Object item) {
        return Arrays.asList(new Object[]{item});
    }
}
