package engine;

import android.content.Context;

import app.download.manager.LiveConfig;

/**
 * The engine without premium: pro features are refused.
 */
public final class RemoteDownloadEngine extends DownloadEngine {
    /**
     * The app passes null for both; the settings come from storage in getConfig.
     */
    public RemoteDownloadEngine(Context context, LiveConfig config) {
        super(false);
    }
}
