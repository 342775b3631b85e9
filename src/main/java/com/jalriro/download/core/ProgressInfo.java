package com.jalriro.download.core;

/**
 * Progress of a running task: percent, a display text and the bytes of the last sampling window.
 * Written by monitor threads and read by the notification and service threads.
 */
public final class ProgressInfo {
    private volatile int progress;
    private volatile String progressText;
    private volatile long speed;

    public void setProgress(int progress, String progressText) {
        this.progress = progress;
        this.progressText = progressText;
    }

    public void setSpeed(long speed) {
        this.speed = speed;
    }

    public int getProgress() {
        return progress;
    }

    public String getProgressText() {
        return progressText;
    }

    public long getSpeed() {
        return speed;
    }
}
