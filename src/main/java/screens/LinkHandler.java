package screens;

import com.jalriro.common.activity.CommonWebActivity;

import base.BaseActivity;

/**
 * Opens a link inside the app.
 */
public final class LinkHandler {

    public static void handle(BaseActivity bactivity, String url) {
        CommonWebActivity.start(bactivity, url, true);
    }
}
