/*
 * Downloads one HTTP resource in parallel byte ranges and joins them into a file in the plan's
 * document tree. start asks for the content length, and startSegments splits it into ranges of
 * about 5 MiB. A fixed thread pool runs one SegmentWorker for each range not already on disk. Each
 * worker adds its bytes to a shared counter and then calls onSegmentFinished, which resubmits
 * failed ranges. Once every range is done, onSegmentFinished stops the pool and starts
 * mergeSegments on a new thread. A low-priority monitor turns the byte counter into a speed and
 * the count of finished ranges into a percent.
 */
package com.jalriro.download.core;

import android.net.Uri;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import app.download.manager.DownloadController;
import com.jalriro.download.component.DownloadService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;

import util.FileUtil;
import util.HttpDownloader;

public final class SegmentDownloadTask extends DownloadTask {
    private static final String LOG_TAG = "SegmentDownloadTask";
    // 分段信息
    private Vector<long[]> ranges = new Vector<>();
    // 任务池
    private ExecutorService executor;
    // 已完成任务
    private Vector<SegmentWorker> completedWorkers = new Vector<>();
    // 下载进度信息
    private ProgressInfo progressInfo = new ProgressInfo();

    /**
     * Counts the bytes that workers reported since the last start; start resets it to 0.
     */
    private volatile long downloadedBytes = 0;
    private volatile boolean running = false;

    public SegmentDownloadTask(DownloadService service, long taskId) {
        super(service, taskId);
    }

    /**
     * Downloads one range into a side file and renames it on success, so a file under the final
     * name marks a completed range. startSegments relies on this to skip finished ranges.
     */
    private static class SegmentWorker implements Runnable {
        private SegmentDownloadTask task;
        private String url;
        private Map<String, String> headers;
        private long rangeStart;
        private long rangeEnd;
        private String filePath;

        public SegmentWorker(SegmentDownloadTask task, String url, Map<String, String> headers, long rangeStart, long rangeEnd, String filePath) {
            this.task = task;
            this.url = url;
            this.headers = headers;
            this.rangeStart = rangeStart;
            this.rangeEnd = rangeEnd;
            this.filePath = filePath;
        }

        /**
         * Forwards each progress increment from HttpDownloader into the task's synchronized
         * counter.
         */
        private void reportProgress(Long addedBytes) {
            task.addDownloadedBytes(addedBytes);
        }

        @Override
        public void run() {
            // Any partial _downloading file left by an earlier attempt is discarded, so every
            // attempt fetches the range from its first byte.
            File downloadingFile = new File(filePath + "_downloading");
            if (downloadingFile.exists()) {
                downloadingFile.delete();
            }

            // HTTP range ends are inclusive. The open last range, whose end is -1, asks for
            // everything from rangeStart onward, e.g. "bytes=10485762-".
            if (rangeEnd > 0) {
                headers.put("Range", "bytes=" + rangeStart + "-" + rangeEnd);
            } else {
                headers.put("Range", "bytes=" + rangeStart + "-");
            }
            try {
                HttpDownloader.download(url, headers, downloadingFile.getAbsolutePath(), this::reportProgress);

                // 重命名为原来的名称
                downloadingFile.renameTo(new File(filePath));
                task.onSegmentFinished(this, true);
            } catch (IOException e) {
                e.printStackTrace();
                task.onSegmentFinished(this, false);
            }
        }
    }

    /**
     * Creates plan.fileName in the document tree, then appends the segment files in the order of
     * ranges, which is byte order because the ranges were added by ascending start. Each segment
     * is deleted right after it is copied. Any exception goes to onError. On success the target is
     * recorded and onFinished removes the working directory.
     */
    private void mergeSegments() {
        try {
            Plan.updateStatus(getTaskId(), "Merging");
            Plan plan = Plan.getPlan(getTaskId());

            DocumentFile treeFile = DocumentFile.fromTreeUri(getContext(), Uri.parse(plan.locationUri));
            String fileName = plan.fileName;
            DocumentFile targetFile = treeFile.createFile(FileUtil.getMimeType(fileName), fileName);

            List<File> originalFiles = new LinkedList<>();
            for (long[] range : ranges) {
                String segmentPath = segmentPath(range[0], range[1]);
                File file = new File(segmentPath);
                if (file.exists()) {
                    originalFiles.add(file);
                }
            }
            try (OutputStream outputStream = getContext().getContentResolver().openOutputStream(targetFile.getUri())) {
                for (File file : originalFiles) {
                    // Empty segment files are skipped and are not deleted here.
                    if (file.exists() && file.isFile() && file.length() > 0) {
                        try (InputStream inputStream = new FileInputStream(file)) {
                            IOUtils.copyLarge(inputStream, outputStream);
                        }
                        file.delete();
                    }
                }
            }

            Plan.updateTarget(getTaskId(), targetFile);
            onFinished();
        } catch (Exception e) {
            onError(e);
        }
    }

    /**
     * Samples the byte counter every 1.5 s, while the percent comes from finished ranges rather
     * than bytes. For example, 3 of 8 ranges gives 3 * 100 / 8 = 37 by integer division, with the
     * text "3 / 8".
     */
    private void monitorProgress() {
        long lastTotalBytes = 0, downloadSpeed;

        // 监控已下载的部分大小
        while (running) {
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                Log.d(LOG_TAG, "监控下载被中断");
                running = false;
                break;
            }
            // The first nonzero reading only seeds the baseline; nothing is published until a
            // later sample shows growth.
            if (lastTotalBytes == 0) {
                lastTotalBytes = getDownloadedBytes();
                continue;
            }
            long thisTotalBytes = getDownloadedBytes();
            downloadSpeed = thisTotalBytes - lastTotalBytes;
            // 更新进度信息
            if (downloadSpeed > 0) {
                int completedCount = completedWorkers.size();
                int percent = completedCount * 100 / ranges.size();
                progressInfo.setProgress(percent, completedCount + " / " + ranges.size());
                progressInfo.setSpeed(downloadSpeed);
                publishProgress();
            }
            lastTotalBytes = thisTotalBytes;
        }
        Log.d(LOG_TAG, "监控下载停止");
    }

    private void startSegments(Plan plan, Long contentLength) {
        // A length of zero or less cannot be split, so the task fails through onError and no
        // worker starts.
        if (contentLength <= 0) {
            onError(new IOException("fail to read content length"));
            return;
        }
        // 分割下载片段
        int chunkSize = 5 * 1024 * 1024;
        // With the 5,242,880-byte chunk and 12,000,000 bytes, the ranges are {0, 5242880},
        // {5242881, 10485761} and {10485762, -1}. Ends are inclusive, so each start is the
        // previous end plus one, and a range reaching the last byte is the open-ended last one.
        long start = 0;
        long end = chunkSize;
        boolean last = false;
        while (true) {
            // The check compares against contentLength - 1, the index of the last byte. When end
            // reaches it, the range becomes open-ended and the loop stops, so a resource of at
            // most 5,242,881 bytes gets the single range {0, -1}.
            if (end >= contentLength - 1) {
                end = -1;
                last = true;
            }
            ranges.add(new long[]{start, end});
            if (last) {
                break;
            }
            start = end + 1;
            end = start + chunkSize;
        }

        // The pool size comes from the threadCount in the service config; workers beyond it wait
        // in the pool's queue.
        executor = Executors.newFixedThreadPool(DownloadController.getService().getConfig().threadCount);
        for (long[] range : ranges) {
            String path = segmentPath(range[0], range[1]);
            // plan.getHeader() is called once per worker, and the worker writes its Range entry
            // into the map it gets.
            SegmentWorker task = new SegmentWorker(this, plan.url, plan.getHeader(),
                    range[0], range[1], path
            );
            //防止重复下载
            if (new File(path).exists()) {
                completedWorkers.add(task);
                Log.d(LOG_TAG, "下载任务已完成:" + range[0] + "-" + range[1]);
            } else {
                // 任务加入线程池执行
                executor.submit(task);
                Log.d(LOG_TAG, "提交下载任务:" + range[0] + "-" + range[1]);
            }
        }

        running = true;
        Thread monitoringThread = new Thread(this::monitorProgress);
        monitoringThread.setPriority(Thread.MIN_PRIORITY);
        monitoringThread.start();
        Log.d(LOG_TAG, "监控下载开始");

        // Covers the case where every segment file already exists and no worker will call back,
        // and workers that finished before running was set.
        onSegmentFinished(null, true);
    }

    /**
     * Synchronized so workers update the finished count one at a time. The count includes segments
     * found on disk at start. When it reaches ranges.size() while running, merging starts on its
     * own thread and stop() shuts the pool down, so no later call merges again. A null worker
     * only checks the count.
     */
    private synchronized void onSegmentFinished(SegmentWorker worker, boolean success) {
        if (success) {
            if (worker != null)
                completedWorkers.add(worker);
            int total = ranges.size();
            int completed = completedWorkers.size();
            if (running && completed >= total) {
                new Thread(this::mergeSegments).start();
                Log.d(LOG_TAG, "下载完成开始合并");
                stop();
            }
        } else {
            // 重新分配失败的任务
            if (executor != null) {
                executor.submit(worker);
            }
        }
    }

    /**
     * Synchronized because += on a volatile long is not atomic, and many workers report at once.
     */
    private synchronized void addDownloadedBytes(long bytes) {
        downloadedBytes += bytes;
    }

    private synchronized long getDownloadedBytes() {
        return downloadedBytes;
    }

    /**
     * Names the file start_end inside taskDir, or start_ for the open last range; for example,
     * {5242881, 10485761} maps to "5242881_10485761".
     */
    private String segmentPath(long start, long end) {
        if (end == -1) {
            return taskDir + start + "_";
        }
        return taskDir + start + "_" + end;
    }

    @Override
    public ProgressInfo getProgressInfo() {
        return progressInfo;
    }

    /**
     * Resets the counters and ranges, then builds the ranges and starts workers from the
     * content-length callback.
     */
    @Override
    public synchronized void start() {
        Plan plan = Plan.getPlan(getTaskId());
        if (plan == null) {
            return;
        }
        // ranges must be cleared because startSegments only appends to it; without this, a second
        // start would list every range twice.
        downloadedBytes = 0;
        completedWorkers.clear();
        ranges.clear();
        HttpDownloader.getContentLength(plan.url, plan.getHeader(), contentLength
                -> startSegments(plan, contentLength));
    }

    @Override
    public synchronized void stop() {
        // shutdownNow interrupts running workers and drops queued ones, and nulling executor makes
        // later failure callbacks skip resubmission. The monitor exits when it next wakes, because
        // running is now false.
        running = false;
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

}
