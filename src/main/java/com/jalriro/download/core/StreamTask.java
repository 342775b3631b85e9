package com.jalriro.download.core;

import android.util.Log;

import com.jalriro.download.component.DownloadService;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import app.download.manager.DownloadController;
import util.FileUtil;
import util.HttpDownloader;
import util.SizeFormatter;

/**
 * Base of M3U8LiveTask, MpdTask and MpdLiveTask. A recording thread polls the playlist or manifest
 * and saves the segments it has not saved yet, a monitor publishes progress every 1.5 s, and the
 * end of the stream, auto-end or finishLive write a local playlist or manifest and merge it.
 */
abstract class StreamTask extends DownloadTask {
    private static final String TAG = "StreamTask";

    private final ProgressInfo progress = new ProgressInfo();
    protected volatile boolean running = false;
    private boolean finishing = false;
    private long downloadedBytes = 0;
    /**
     * Segments saved so far, and the number the stream has in all (0 while it is live).
     */
    protected volatile int savedSegments = 0;
    protected volatile int totalSegments = 0;

    StreamTask(DownloadService service, long taskId) {
        super(service, taskId);
    }

    /**
     * Reads the playlist or manifest once and saves its new segments, leaving early when running
     * turns false. Returns true when the stream has ended.
     */
    protected abstract boolean poll(Plan plan) throws Exception;

    /**
     * Writes the local playlist or manifest of the saved segments and merges it.
     */
    protected abstract void merge() throws Exception;

    /**
     * Downloads url (only the byte range when length > 0) into taskDir + name through a
     * "_downloading" file, so an existing file is always a finished one and is not fetched again.
     */
    protected File fetch(String url, Map<String, String> header, long offset, long length, String name) throws IOException {
        File file = new File(taskDir + name);
        if (file.exists()) return file;
        File temp = new File(file.getPath() + "_downloading");
        FileUtil.delete(temp);
        Map<String, String> map = new HashMap<>(header);
        if (length > 0) {
            map.put("Range", "bytes=" + offset + "-" + (offset + length - 1));
        }
        HttpDownloader.download(url, map, temp.getAbsolutePath(), this::addDownloadedBytes);
        if (!temp.renameTo(file)) {
            throw new IOException("can not save " + name);
        }
        return file;
    }

    private synchronized void addDownloadedBytes(Long bytes) {
        downloadedBytes += bytes;
    }

    private synchronized long getDownloadedBytes() {
        return downloadedBytes;
    }

    /**
     * Polls every 2 s. A failure before any segment is saved, or a refused stream, ends the task
     * as an error; other failures are retried. Auto-ending needs a live stream, a nonzero
     * liveAutoEnd and more than timeoutMillis ms without a new segment.
     */
    private void record(Plan plan) {
        long idleSince = System.currentTimeMillis();
        while (running) {
            int before = savedSegments;
            try {
                if (poll(plan) && running) {
                    finishLive();
                    return;
                }
            } catch (Exception e) {
                if (savedSegments == 0 || e instanceof UnsupportedOperationException) {
                    if (running) onError(e);
                    return;
                }
                Log.d(TAG, "poll failed: " + e);
            }
            long now = System.currentTimeMillis();
            Plan current = Plan.getPlan(getTaskId());
            if (savedSegments > before) {
                idleSince = now;
            } else if (totalSegments == 0 && current != null && current.liveAutoEnd != 0
                    && now - idleSince > DownloadController.getService().getConfig().timeoutMillis) {
                finishLive();
                return;
            }
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Every 1.5 s the speed is the byte delta since the last sample; progress is published only
     * when bytes arrived.
     */
    private void monitorSpeed() {
        long before = 0;
        while (running) {
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                break;
            }
            long now = getDownloadedBytes();
            if (now > before) {
                int total = totalSegments, saved = savedSegments;
                if (total > 0) {
                    progress.setProgress(saved * 100 / total, saved + " / " + total);
                } else {
                    progress.setProgress(0, saved + " / " + SizeFormatter.format(now));
                }
                progress.setSpeed(now - before);
                publishProgress();
            }
            before = now;
        }
    }

    @Override
    public ProgressInfo getProgressInfo() {
        return progress;
    }

    @Override
    public synchronized void start() {
        Plan plan = Plan.getPlan(getTaskId());
        if (plan == null) return;
        running = true;
        new Thread(() -> record(plan)).start();
        Thread monitor = new Thread(this::monitorSpeed);
        monitor.setPriority(Thread.MIN_PRIORITY);
        monitor.start();
    }

    /**
     * Only clears the flag; the recording thread leaves after its current download.
     */
    @Override
    public synchronized void stop() {
        running = false;
    }

    /**
     * Stops recording and merges what was saved, on its own thread because the recording thread
     * itself may call this. Only the first call merges.
     */
    public synchronized void finishLive() {
        stop();
        if (finishing) return;
        finishing = true;
        new Thread(() -> {
            try {
                merge();
            } catch (Exception e) {
                onError(e);
            }
        }).start();
    }
}
