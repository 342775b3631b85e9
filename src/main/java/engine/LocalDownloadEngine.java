package engine;

import android.content.Context;

import app.download.manager.LiveConfig;

/**
 * The premium engine: pro features such as encrypted HLS are allowed.
 */
public final class LocalDownloadEngine extends DownloadEngine {
    /**
     * The app passes null for both; the settings come from storage in getConfig.
     */
    public LocalDownloadEngine(Context context, LiveConfig config) {
        super(true);
    }
}
