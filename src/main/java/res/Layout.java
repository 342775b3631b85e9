/*
 * Constants that repeat six R.layout ids under the same names, in three pairs, each a layout and
 * one named with the _item suffix.
 */
package res;

import com.jalriro.tikcap.R;

/**
 * Layout ids, the same as R.layout.
 */
public final class Layout {
    public static final int task_list_view = R.layout.task_list_view;
    public static final int task_list_item = R.layout.task_list_item;
    public static final int mpd_resolution = R.layout.mpd_resolution;
    public static final int mpd_resolution_item = R.layout.mpd_resolution_item;
    public static final int yt_resolution = R.layout.yt_resolution;
    public static final int yt_resolution_item = R.layout.yt_resolution_item;
}
