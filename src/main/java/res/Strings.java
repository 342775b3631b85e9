/*
 * Constants that repeat nine R.string ids under the same names; each value is a resource id to
 * pass to getString, not the text itself.
 */
package res;

import com.jalriro.tikcap.R;

/**
 * String ids, the same as R.string.
 */
public final class Strings {
    public static final int cast = R.string.cast;
    public static final int copy_url = R.string.copy_url;
    public static final int share_url = R.string.share_url;
    public static final int delete = R.string.delete;
    public static final int delete_with_file = R.string.delete_with_file;
    public static final int export = R.string.export;
    public static final int share_file = R.string.share_file;
    public static final int set_location = R.string.set_location;
    public static final int open = R.string.open;
}
