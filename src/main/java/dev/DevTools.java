package dev;

import android.app.Activity;

import com.jalriro.common.util.KeyValueUtil;

import util.DialogUtils;

/**
 * Developer tools: shows "Api_Host", the scheme://host:port that every app server request goes to
 * when it is set, else that the URLs go out as written.
 */
public final class DevTools {

    public static void show(Activity activity, Object ref) {
        DialogUtils.showTip(activity, "API host: " + KeyValueUtil.getString("Api_Host", "as written"));
    }
}
