package dev;

import android.app.Activity;

import com.jalriro.common.util.KeyValueUtil;

import org.apache.commons.lang3.StringUtils;

import util.DialogUtils;

/**
 * Developer tools: edits "Api_Host", the scheme://host:port that every app server request goes
 * to; an empty value sends requests to the URLs as written.
 */
public final class DevTools {

    public static void show(Activity activity, Object ref) {
        DialogUtils.input(activity, "API host", KeyValueUtil.getString("Api_Host", ""), new DialogUtils.InputCallback() {
            @Override
            public void onResult(boolean confirmed, String value) {
                if (!confirmed) {
                    return;
                }
                if (StringUtils.isBlank(value)) {
                    KeyValueUtil.remove("Api_Host");
                } else {
                    KeyValueUtil.put("Api_Host", value.trim());
                }
            }
        });
    }
}
