/*
 * Static aliases for four drawable resource ids, letting other code refer to these icons through
 * res.Drawable.
 */
package res;

import com.jalriro.tikcap.R;

/**
 * Drawable ids, the same as R.drawable.
 */
public final class Drawable {
    public static final int completeIcon = R.drawable.ic_complete;
    public static final int contentIcon = R.drawable.ic_content;
    public static final int ic_video = R.drawable.ic_video;
    public static final int ic_audio = R.drawable.ic_audio;
}
