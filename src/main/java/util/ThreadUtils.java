package util;

import android.app.Activity;

public final class ThreadUtils {
    /**
     * Runs the action on the activity's main thread.
     */
    public static void runOnUiThread(Activity activity, Runnable action) {
        activity.runOnUiThread(action);
    }
}
