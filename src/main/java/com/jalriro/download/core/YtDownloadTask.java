/*
 * Downloads an audio stream and, when the plan has one, a video stream through YtDownloader, then
 * combines them with FFmpeg and saves the result as the task's target document. start launches
 * downloadAndMerge on one thread and a low-priority monitor on another, which sums both
 * downloaders' counts every 1.5 seconds and publishes them. The audio and video downloads run one
 * after the other, and stop then cancels and clears both downloaders, which also ends the monitor.
 * An audio-only plan is converted to an MP3 file; with video, both files are muxed into an MP4 by
 * stream copy.
 */
package com.jalriro.download.core;

import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import com.arthenica.mobileffmpeg.FFmpeg;
import com.jalriro.download.component.DownloadService;
import com.jalriro.download.yt.YtDownloader;
import com.jalriro.download.yt.YtResolutionInfo;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

import util.FileUtil;

public final class YtDownloadTask extends DownloadTask {
    private static final String TAG = "YtDownloadTask";

    private ProgressInfo progress = new ProgressInfo();
    /**
     * volatile because the monitor reads these fields while the download thread assigns them and
     * stop clears them.
     */
    private volatile YtDownloader videoDownloader;
    private volatile YtDownloader audioDownloader;
    /**
     * The chunk size in bytes given to each YtDownloader: 512 * 1024 = 524288.
     */
    private long chunkSize = 512 * 1024;
    /**
     * Set by start and cleared by stop or by an interrupt, and it ends the monitor loop.
     */
    private volatile boolean running = false;

    public YtDownloadTask(DownloadService service, long taskId) {
        super(service, taskId);
        taskDir = ensureTaskDir(getContext(), taskId);
    }

    private void monitorProgress() {
        while (running) {
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                Log.d(TAG, "监控下载被中断");
                running = false;
                break;
            }

            // Totals are summed over both downloaders. For example, audio 2/5 and video 10/40 give
            // the text "12/45". When both exist, the video speed is shown because it is set last.
            // Each field is read once, as stop() may clear it meanwhile.
            YtDownloader audio = audioDownloader, video = videoDownloader;
            int total = 0, offset = 0;
            if (audio != null) {
                total = audio.getTotal();
                offset = audio.getDownloaded();
                progress.setSpeed(audio.getProgressInfo().getSpeed());
            }
            if (video != null) {
                total += video.getTotal();
                offset += video.getDownloaded();
                progress.setSpeed(video.getProgressInfo().getSpeed());
            }
            // The percentage is always 0 here, and only the count text carries progress.
            progress.setProgress(0, "" + offset + "/" + total);
            publishProgress();
        }
        Log.d(TAG, "监控下载停止");
    }

    private void downloadAndMerge(Plan plan) {
        try {
            YtResolutionInfo info = plan.getExtralYtResolutionInfo();

            // 音频下载
            File audioFile = new File(taskDir + "audio.mp4");
            FileUtil.delete(audioFile);
            audioDownloader = new YtDownloader(info.audioUrl, null, taskDir + "audio", audioFile.getAbsolutePath(), chunkSize);
            // Audio and video are downloaded one after the other on this same thread.
            audioDownloader.download();

            File videoFile = null;
            if (StringUtils.isNotEmpty(info.videoUrl)) {
                // 视频下载
                videoFile = new File(taskDir + "video.mp4");
                FileUtil.delete(videoFile);
                videoDownloader = new YtDownloader(info.videoUrl, null, taskDir + "video", videoFile.getAbsolutePath(), chunkSize);
                videoDownloader.download();
            }
            // Ends the monitor and clears both downloader fields before merging. The local File
            // variables still hold the paths needed below.
            stop();

            Plan.updateStatus(getTaskId(), "Merging");
            // 合并
            File mergeFile;
            if (videoFile == null) {
                // 没有视频走纯音频分支
                mergeFile = new File(taskDir + "audio_full.mp3");
                FileUtil.delete(mergeFile);
                StringBuilder build = new StringBuilder();
                build.append(" -i ")
                        .append(audioFile.getAbsolutePath());
                // 音轨增强
                if (info.boostAudio)
                    build.append(" -ab 320k");
                build.append(" ").append(mergeFile.getAbsolutePath());
                Log.d(TAG, "执行cmd: " + build.toString());
                FFmpeg.execute(build.toString());
                // The downloaded audio is deleted once FFmpeg has written the MP3.
                FileUtil.delete(audioFile);
            } else {
                // 合并音视频分支
                mergeFile = new File(taskDir + "video_full.mp4");
                FileUtil.delete(mergeFile);
                StringBuilder build = new StringBuilder();
                // -c copy muxes the video and audio streams into the MP4 without re-encoding.
                build.append("-i ").append(videoFile.getAbsolutePath())
                        .append(" -i ").append(audioFile.getAbsolutePath())
                        .append(" -c copy ")
                        .append(mergeFile.getAbsolutePath());
                Log.d(TAG, "执行cmd: " + build.toString());
                FFmpeg.execute(build.toString());
                FileUtil.delete(audioFile);
                FileUtil.delete(videoFile);
            }
            // The merged file is saved through saveToDocument, and the returned document is
            // recorded as the plan's target before onFinished.
            DocumentFile target = saveToDocument(getContext(), plan, mergeFile);
            Plan.updateTarget(getTaskId(), target);
            // 完成
            onFinished();
        } catch (Exception e) {
            // 出现异常
            onError(e);
        }
    }

    @Override
    public ProgressInfo getProgressInfo() {
        return progress;
    }

    @Override
    public synchronized void start() {

        Plan plan = Plan.getPlan(getTaskId());
        // Without a stored plan there is nothing to download, and no thread is started.
        if (plan == null) return;

        // 启动下载线程
        new Thread(() -> downloadAndMerge(plan)).start();

        // 监控下载状态
        running = true;
        // running is set before the monitor starts, so its loop runs until stop clears the flag.
        Thread monitor = new Thread(this::monitorProgress);
        monitor.setPriority(Thread.MIN_PRIORITY);
        monitor.start();
        Log.d(TAG, "监控下载开始");
    }

    @Override
    public synchronized void stop() {
        // Cancels each downloader and nulls its field, so the monitor treats it as absent and
        // stops counting it.
        running = false;

        if (audioDownloader != null) {
            audioDownloader.cancel();
            audioDownloader = null;
        }

        if (videoDownloader != null) {
            videoDownloader.cancel();
            videoDownloader = null;
        }
    }
}
