package com.jalriro.download.core;

import com.jalriro.download.component.DownloadService;

/**
 * Type 6, a dynamic manifest: MpdTask's polling runs until auto-end, finishLive or the manifest
 * turning static.
 */
public final class MpdLiveTask extends MpdTask {
    public MpdLiveTask(DownloadService service, long taskId) {
        super(service, taskId);
    }
}
