/*
 * Records a live MPEG-TS stream by appending every read into one file in the task directory, then
 * remuxes that file into video.mp4 with FFmpeg. start launches two threads: a recorder that
 * reconnects after failures, and a low-priority monitor that turns the file's growth every 1.5 s
 * into a published speed. Both threads stop only when the volatile flags are cleared. finishLive,
 * which the recorder calls after a long outage, schedules the conversion to run after the recorder
 * thread ends. onConvertResult then records the target and finishes, or reports the error.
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

public final class TsLiveDownloadTask extends DownloadTask {
    private static final String LOG_TAG = "TsLiveDownloadTask";

    /**
     * Assigned by start to taskDir + "file"; before start it is null, and the recorder, the
     * monitor and convertToMp4 all read it.
     */
    private File outputFile;
    /**
     * Thread from the latest start, which the conversion waits on.
     */
    private Thread recorder;
    /**
     * The recorder fills in the size text and the monitor fills in the speed; the percent is never
     * changed from 0.
     */
    private ProgressInfo progressInfo = new ProgressInfo();

    /**
     * Checked before each reconnect and each read; clearing it does not cut short a read already
     * blocked.
     */
    private volatile boolean downloading = false;
    private volatile boolean monitoring = false;

    public TsLiveDownloadTask(DownloadService service, long taskId) {
        super(service, taskId);
    }

    /**
     * Success makes the MP4 the plan's target and finishes the task; failure turns the error's
     * message, or a generic text, into an IOException for onError.
     */
    private void onConvertResult(MergeResult result) {
        if (result.success) {
            Plan.updateTarget(getTaskId(), result.targetFile);
            onFinished();
        } else {
            if (result.error != null) {
                onError(new IOException("convert ts failed for " + result.error.getMessage()));
            } else {
                onError(new IOException("convert ts failed see the logs"));
            }
        }
    }

    /**
     * -c copy makes FFmpeg remux the streams into video.mp4, next to the recording, without
     * re-encoding. A missing recording, or any other exception before the merger is called, is
     * sent to onError.
     */
    private void convertToMp4() {
        try {
            //check
            if (!outputFile.exists()) {
                throw new IOException("file not exists");
            }
            //save to mp4
            File mp4File = new File(outputFile.getParent() + "/video.mp4");
            // Clears any existing video.mp4 so the output path is free.
            FileUtil.deleteIfExists(mp4File);
            //ts to mp4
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
     * Each outer pass makes a new connection and opens the file for appending, so data from every
     * reconnect lands after what is already saved.
     */
    private void recordLiveStream(Plan plan) {
        Log.d(LOG_TAG, "ts直播开始");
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
                // A 1 MiB buffer is reused for the whole connection.
                byte[] buffer = new byte[1024 * 1024];
                while (downloading) {
                    int count = inputStream.read(buffer);
                    // read gives -1 at end of stream, which fails like a lost connection, so the
                    // recorder reconnects or auto-ends. Percent is fixed at 0 because there is no
                    // total size.
                    if (count < 0) {
                        throw new EOFException("live stream ended");
                    }
                    // data arrived, reset the reconnect timer
                    reconnectStart = 0L;
                    if (count > 0) {
                        outputStream.write(buffer, 0, count);
                        // The shown size is the full file length, which covers all earlier
                        // connections, not just this one.
                        long downloadedSize = outputFile.length();
                        progressInfo.setProgress(0, SizeFormatter.format(downloadedSize));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // When nothing has been saved yet, the failure is final: onError marks the task
                // Failed and removes it, and the loop ends with no conversion.
                if (!outputFile.exists() || outputFile.length() <= 0) {
                    onError(e);
                    break;
                }
                // The first failure starts the timer, and later ones compare against it.
                // Auto-ending needs a nonzero liveAutoEnd and more than timeoutMillis ms
                // elapsed. At 60000 ms with quick failures every 3 s, that is about the 21st try.
                if (reconnectStart <= 0) {
                    reconnectStart = System.currentTimeMillis();
                } else {
                    // liveAutoEnd is fetched from the plan at every check, so changing it
                    // mid-recording applies at the next failure.
                    if (System.currentTimeMillis() - reconnectStart > DownloadController.getService().getConfig().timeoutMillis &&
                            Plan.getPlan(getTaskId()).liveAutoEnd != 0) {
                        finishLive();
                        break;
                    }
                }
                try {
                    // The wait between attempts prevents a tight loop of failed reconnects; if it
                    // is interrupted, recording ends without a conversion.
                    Thread.sleep(3000);
                } catch (InterruptedException ignore) {
                    break;
                }
            } finally {
                // success also to come here
                FileUtil.closeQuietly(inputStream, outputStream);
            }
        }
    }

    /**
     * The speed is the number of bytes added in one 1.5 s interval, not per second; e.g. 2,000,000
     * then 2,600,000 bytes gives 600,000. A length of 0 only reseeds the baseline.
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
            // Publishing happens only on growth, so during a stall the previous speed remains
            // shown.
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
        // A missing plan means nothing starts. Early monitor samples may see a file that does not
        // exist yet, whose length of 0 only seeds the baseline.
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
        // Clears both flags without interrupting the threads or closing the connection.
        downloading = monitoring = false;
    }

    /**
     * The conversion thread waits on the recorder whichever way this is ordered, and the recorder
     * ends once stop clears downloading or, when the recorder itself made this call, when it
     * breaks out right afterwards.
     */
    public synchronized void finishLive() {
        // the recorder's last read may still be written, so the conversion waits for it
        runAfter(recorder, this::convertToMp4);
        stop();
    }
}
