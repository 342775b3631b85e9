/*
 * Records an FLV live stream into one file in the task directory, then uses FFmpeg to remux it
 * into MP4 once recording ends. start launches a recorder thread, which appends each read to the
 * file and reconnects after failures. It also launches a low-priority monitor, which samples the
 * file length every 1.5 s to publish speed. Both threads are stopped only through the volatile
 * downloading and monitoring flags, which stop clears. After a long outage the recorder calls
 * finishLive, which waits for the recorder thread to end before converting; the conversion result
 * ends in onFinished or onError.
 */
package com.jalriro.download.core;

import android.util.Log;

import app.download.manager.DownloadController;
import com.jalriro.download.api.MergeResult;
import com.jalriro.download.component.DownloadService;

import media.ffmpeg.FfmpegMerger;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Map;

import util.FileUtil;
import util.HttpDownloader;
import util.SizeFormatter;

public final class FlvLiveDownloadTask extends DownloadTask {
    private static final String LOG_TAG = "FlvLiveDownloadTask";

    /**
     * Set by start to taskDir + "file" and null before that; the recorder, the monitor and
     * convertToMp4 all read it.
     */
    private File outputFile;
    /**
     * Recorder thread from the latest start; finishLive waits for it to end before converting.
     */
    private Thread recorder;
    /**
     * The recorder writes the text and the monitor writes the speed; the percent stays 0
     * throughout.
     */
    private ProgressInfo progressInfo = new ProgressInfo();

    /**
     * The recorder checks this before each connection and each read, so a read that is blocked
     * finishes before the flag is seen.
     */
    private volatile boolean downloading = false;
    private volatile boolean monitoring = false;

    public FlvLiveDownloadTask(DownloadService service, long taskId) {
        super(service, taskId);
    }

    /**
     * Same routing as the base class merge callbacks: success records the MP4 as the target and
     * finishes; failure wraps the error's message.
     */
    private void onConvertResult(MergeResult result) {
        if (result.success) {
            Plan.updateTarget(getTaskId(), result.targetFile);
            onFinished();
        } else {
            if (result.error != null) {
                onError(new IOException("convert flv failed for " + result.error.getMessage()));
            } else {
                onError(new IOException("convert flv failed see the logs"));
            }
        }
    }

    /**
     * Runs FFmpeg with -c copy, which remuxes the streams without re-encoding, into video.mp4
     * beside the recording. Any exception raised before the merger is called, such as a missing
     * recording, goes to onError.
     */
    private void convertToMp4() {
        try {
            //check
            if (!outputFile.exists()) {
                throw new IOException("file not exists");
            }
            //save to mp4
            File mp4File = new File(outputFile.getParent() + "/video.mp4");
            // Any existing video.mp4 is removed first so the output path is free.
            FileUtil.deleteIfExists(mp4File);
            //flv to mp4
            String cmd = "-i \"" + outputFile.getAbsolutePath() + "\""
                    + " -c copy"
                    + " \"" + mp4File.getAbsolutePath() + "\"";
            FfmpegMerger.merge(getContext(), Plan.getPlan(getTaskId()),
                    outputFile, cmd, mp4File, this::onConvertResult);
        } catch (Exception e) {
            onError(e);
        }
    }

    /**
     * Each pass of the outer loop opens one connection. The output is opened in append mode, so
     * after a reconnect the data continues in the same file instead of truncating it.
     */
    private void recordLiveStream(Plan plan) {
        Log.d(LOG_TAG, "flv直播开始");
        long reconnectStart = 0L;
        while (downloading) {
            InputStream inputStream = null;
            FileOutputStream outputStream = null;
            try {
                Map<String, String> header = plan.getHeader();
                header.put("Connection", "Keep-Alive");
                URLConnection connection = HttpDownloader.openConnection(plan.url, header);
                connection.connect();
                inputStream = connection.getInputStream();
                outputStream = new FileOutputStream(outputFile, true);
                // A 1 MiB buffer is reused for every read on this connection.
                byte[] buffer = new byte[1024 * 1024];
                while (downloading) {
                    int count = inputStream.read(buffer);
                    // read returns -1 at end of stream, which fails like a lost connection, so
                    // the recorder reconnects or auto-ends. Percent stays 0 because a live stream
                    // has no total; the text shows the recorded size.
                    if (count < 0) {
                        throw new EOFException("live stream ended");
                    }
                    // data arrived, reset the reconnect timer
                    reconnectStart = 0L;
                    if (count > 0) {
                        outputStream.write(buffer, 0, count);
                        // The text uses the file's length on disk, so it includes bytes saved over
                        // earlier connections.
                        long downloadedSize = outputFile.length();
                        progressInfo.setProgress(0, SizeFormatter.format(downloadedSize));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A failure before any byte was saved is a hard error: onError records it, stops
                // the task and removes it, and the loop exits without converting.
                if (!outputFile.exists() || outputFile.length() <= 0) {
                    onError(e);
                    break;
                }
                // After data exists, the first failure starts the timer. A later failure ends the
                // recording only if liveAutoEnd is nonzero and more than timeoutMillis ms
                // have passed. With 60000 ms and quick failures every 3 s, that is about the 21st
                // attempt.
                if (reconnectStart <= 0) {
                    reconnectStart = System.currentTimeMillis();
                } else {
                    // liveAutoEnd is read from the current plan on every check, so a change made
                    // while recording takes effect at the next failure.
                    if (System.currentTimeMillis() - reconnectStart > DownloadController.getService().getConfig().timeoutMillis &&
                            Plan.getPlan(getTaskId()).liveAutoEnd != 0) {
                        finishLive();
                        break;
                    }
                }
                try {
                    // The 3 s pause keeps failed reconnects from looping tightly. An interrupt
                    // ends the loop with no conversion.
                    Thread.sleep(3000);
                } catch (InterruptedException ignore) {
                    break;
                }
            } finally {
                // success also to come here
                FileUtil.closeQuietly(inputStream, outputStream);
            }
        }
        Log.d(LOG_TAG, "flv直播下载结束");
    }

    /**
     * The speed value is the growth in bytes over one 1.5 s interval, not per second. For example,
     * lengths of 3,000,000 and then 4,500,000 bytes give a speed of 1,500,000. While the file is
     * empty or missing, its length stays 0, so each sample only reseeds the baseline.
     */
    private void monitorSpeed() {
        long persisted = 0;
        while (monitoring) {
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                monitoring = false;
                break;
            }
            if (persisted == 0) {
                persisted = outputFile.length();
                continue;
            }
            long now = outputFile.length();
            long speed = now - persisted;
            // Progress is published only when the file grew, so a stalled stream leaves the last
            // speed showing.
            if (speed > 0) {
                progressInfo.setSpeed(speed);
                publishProgress();
            }
            persisted = now;
        }
        Log.d(LOG_TAG, "速度监控线程死亡");
    }

    @Override
    public ProgressInfo getProgressInfo() {
        return progressInfo;
    }

    @Override
    public void start() {
        Plan plan = Plan.getPlan(getTaskId());
        if (plan == null) return;

        downloading = true;
        monitoring = true;
        //save to temp
        outputFile = new File(taskDir + "file");
        recorder = new Thread(() -> recordLiveStream(plan));
        recorder.start();
        //监听下载速度
        Thread monitorThread = new Thread(this::monitorSpeed);
        monitorThread.setPriority(Thread.MIN_PRIORITY);
        monitorThread.start();
    }

    @Override
    public void stop() {
        // Only clears the flags, without interrupting either thread or closing the connection, so
        // the recorder notices after its current read returns.
        downloading = monitoring = false;
    }

    /**
     * When the recorder calls this itself, it breaks out right after, so the conversion thread's
     * wait ends promptly.
     */
    public synchronized void finishLive() {
        stop();
        // the recorder's last read may still be written, so the conversion waits for it
        runAfter(recorder, this::convertToMp4);
    }
}
