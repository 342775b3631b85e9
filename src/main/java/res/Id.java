/*
 * Constants holding R.id values under the same names, so code can reach these view ids through
 * res.Id.
 */
package res;

import com.jalriro.tikcap.R;

/**
 * View ids, the same as R.id.
 */
public final class Id {
    /**
     * Each constant must name an id that exists in the app's resources, or the reference to R
     * fails to compile.
     */
    public static final int open = R.id.open;
    public static final int start = R.id.start;
    public static final int resolution = R.id.resolution;
    public static final int stop = R.id.stop;
    public static final int merge = R.id.merge;
    public static final int more = R.id.more;
    public static final int live_auto_end = R.id.live_auto_end;
    public static final int video_list = R.id.video_list;
    public static final int audio_list = R.id.audio_list;
    public static final int audio_empty = R.id.audio_empty;
    public static final int audio_only = R.id.audio_only;
    public static final int boost_audio = R.id.boost_audio;
    public static final int video_container = R.id.video_container;
}
