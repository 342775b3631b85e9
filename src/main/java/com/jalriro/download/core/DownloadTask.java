/*
 * Base class for a download bound to one task id: the constructor creates a working directory for
 * that id under the app's external Downloads folder, and subclasses supply start, stop and
 * getProgressInfo. Subclasses report through shared helpers. publishProgress pushes the current
 * ProgressInfo into the Plan record and refreshes the service notification. onFinished, onError
 * and onResolved each write a status string and then call service.removeTask. The merge helpers
 * set the status to Merging and pass a callback that routes the merger's result to onFinished or
 * onError.
 */
package com.jalriro.download.core;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import androidx.documentfile.provider.DocumentFile;

import com.jalriro.download.api.MergeResult;
import com.jalriro.download.component.DownloadNotificationReceiver;
import com.jalriro.download.component.DownloadService;
import com.jalriro.download.m3u8.M3U8MergeData;
import com.jalriro.download.mpd.MPDMergeData;

import media.m3u8.M3u8Merger;

import media.mpd.MpdMerger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

import util.AppInfo;
import util.FileUtil;

public abstract class DownloadTask {
    protected DownloadService service;
    private long taskId;
    /**
     * Absolute path of this task's working directory, always ending in a slash, so subclasses
     * append file names directly.
     */
    protected String taskDir;
    public Plan plan;

    protected DownloadTask(DownloadService service, long taskId) {
        this.service = service;
        this.taskId = taskId;
        this.taskDir = ensureTaskDir(getContext(), taskId);
    }

    /**
     * Gets the path through ensureTaskDir, which first creates the directory if it is absent, so
     * the recursive delete runs whenever that creation succeeded.
     */
    public static void deleteTaskDir(Context context, long taskId) {
        File dir = new File(ensureTaskDir(context, taskId));
        if (dir.exists() && dir.isDirectory()) {
            FileUtil.deleteDirectory(dir);
        }
    }

    /**
     * Builds <external Downloads>/.tasks/<taskId>/, creating missing parents with mkdirs, and
     * returns it with a trailing slash; for task 42 the result ends in "/.tasks/42/".
     */
    public static String ensureTaskDir(Context context, long taskId) {
        File downloadDir = AppInfo.getExternalDir(context, Environment.DIRECTORY_DOWNLOADS);
        File dir = new File(downloadDir.getAbsolutePath() + "/.tasks/" + taskId + "/");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath() + "/";
    }

    protected Context getContext() {
        return service.getApplicationContext();
    }

    /**
     * On success, records the merged file as the plan's target before onFinished deletes the
     * working directory. On failure, wraps the merge error's message, or a generic text when no
     * error object came back, in an IOException for onError.
     */
    private void onM3u8MergeResult(MergeResult result) {
        if (result.success) {
            Plan.updateTarget(getTaskId(), result.targetFile);
            onFinished();
        } else {
            if (result.error != null) {
                onError(new IOException("merge m3u8 failed for " + result.error.getMessage()));
            } else {
                onError(new IOException("merge m3u8 failed see the logs"));
            }
        }
    }

    /**
     * Same routing as the m3u8 callback, with mpd in the failure message.
     */
    private void onMpdMergeResult(MergeResult result) {
        if (result.success) {
            Plan.updateTarget(getTaskId(), result.targetFile);
            onFinished();
        } else {
            if (result.error != null) {
                onError(new IOException("merge mpd failed for " + result.error.getMessage()));
            } else {
                onError(new IOException("merge mpd failed see the logs"));
            }
        }
    }

    /**
     * Creates a file named plan.fileName, with a MIME type guessed from that name, inside the
     * document tree at plan.locationUri, then copies the local file into it. Any exception,
     * including the one thrown when createFile returns null, is rethrown as an IOException
     * prefixed "save file fail: ". Being static synchronized, calls run one at a time across all
     * tasks.
     */
    public static synchronized DocumentFile saveToDocument(Context context, Plan plan, File file) throws IOException {
        try {
            DocumentFile treeFile = DocumentFile.fromTreeUri(context, Uri.parse(plan.locationUri));
            String fileName = plan.fileName;
            DocumentFile targetFile = treeFile.createFile(FileUtil.getMimeType(fileName), fileName);
            if (targetFile == null) {
                throw new IOException("fail to create file");
            }
            FileUtil.copyToUri(context, file, targetFile.getUri(), null);
            return targetFile;
        } catch (Exception e) {
            throw new IOException("save file fail: " + e.getMessage());
        }
    }

    public long getTaskId() {
        return taskId;
    }

    /**
     * Copies speed, percent and text from the subclass's ProgressInfo into the plan record, then
     * asks the service to redraw its notification. The monitor threads in the subclasses call this
     * only when they see a positive speed.
     */
    protected void publishProgress() {
        ProgressInfo progress = getProgressInfo();
        Plan.updateProgress(getTaskId(), progress.getSpeed(), progress.getProgress(), progress.getProgressText());
        service.updateNotification();
    }

    /**
     * Unlike onFinished, this leaves the task's working directory on disk.
     */
    protected void onResolved() {
        Plan.updateStatus(taskId, "Resolution");
        // 发送通知
        DownloadNotificationReceiver.showResolutionNotification(service, Plan.getPlan(taskId));
        // 移除下载任务
        service.removeTask(taskId, false);
    }

    /**
     * For a FileNotFoundException the remark is a fixed text; otherwise it is the message, and an
     * empty message leaves the old remark in place. A null error only skips the remark. After that
     * the status becomes Failed, the subclass stop runs and the service drops the task. The
     * working directory is kept, so segment files already on disk can be found by a later start.
     */
    protected void onError(Throwable error) {
        if (error != null) {
            error.printStackTrace();
            if (error instanceof FileNotFoundException) {
                Plan.updateRemark(getTaskId(), "file not found 404");
            } else {
                String remark = error.getMessage();
                if (StringUtils.isNotEmpty(remark)) {
                    Plan.updateRemark(getTaskId(), remark);
                }
            }
        }
        Plan.updateStatus(taskId, "Failed");
        stop();
        service.removeTask(taskId, false);
    }

    protected void onFinished() {
        // The status is written before the notification is built from the plan, and the working
        // directory with its temporary files is removed before the service drops the task.
        Plan.updateStatus(taskId, "Finish");
        //发送通知
        DownloadNotificationReceiver.showCompleteNotification(service, Plan.getPlan(taskId));
        //删除文件
        deleteTaskDir(getContext(), taskId);
        //移除任务
        service.removeTask(taskId, false);
    }

    public abstract ProgressInfo getProgressInfo();

    public abstract void start();

    public abstract void stop();

    /**
     * The merger gets "hardware" and "copy" as fixed arguments and reports back through
     * onM3u8MergeResult.
     */
    protected void mergeM3u8(M3U8MergeData data) {
        Plan.updateStatus(getTaskId(), "Merging");
        M3u8Merger.merge(getContext(), data, "hardware", "copy", this::onM3u8MergeResult);
    }

    /**
     * Same as mergeM3u8, with the result routed to onMpdMergeResult.
     */
    protected void mergeMpd(MPDMergeData data) {
        Plan.updateStatus(getTaskId(), "Merging");
        MpdMerger.merge(getContext(), data, "hardware", "copy", this::onMpdMergeResult);
    }

    /**
     * Runs task on a new thread once the given thread has ended, e.g. a live recording's
     * conversion after the recorder's last write.
     */
    protected static void runAfter(Thread before, Runnable task) {
        // A fresh thread does the waiting, so a call made from the before thread itself does not
        // join on itself.
        new Thread(() -> {
            try {
                // If the join is interrupted, the task still runs, without waiting for the thread
                // to end.
                before.join();
            } catch (InterruptedException ignore) {
            }
            task.run();
        }).start();
    }

}
