package engine;

import android.content.Context;

import app.download.manager.LiveConfig;

/**
 * The engine without premium: pro features are refused.
 */
public final class RemoteDownloadEngine extends DownloadEngine {
    public RemoteDownloadEngine(Context context, LiveConfig config) {
        super(context, config, false);
    }
}
