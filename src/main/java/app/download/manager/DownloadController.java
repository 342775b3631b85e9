/*
 * Static entry points that drive download tasks. Each task operation first writes a status to the
 * stored Plan, then sends an "action" and the task id to DownloadService, so the status is already
 * changed when the service handles the request. The class also holds two process-wide hooks that
 * outside code sets, a YouTube resolver and an M3u8Decryptor, and it persists live-stream settings
 * through KeyValueUtil.
 */
package app.download.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.util.KeyValueUtil;
import com.jalriro.download.api.DownloadInfo;
import com.jalriro.download.component.DownloadService;
import com.jalriro.download.core.DownloadTask;
import com.jalriro.download.core.Plan;

import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

import util.ExternalIntents;
import util.FileUtil;

public final class DownloadController {
    /**
     * Hook installed by outside code; while it is null, resolveYoutube only shows a toast and
     * never calls back.
     */
    public static Consumer<ResolveRequest> youtubeResolver;

    /**
     * Shared decryptor registered through setService; getService returns null until something
     * registers one.
     */
    private static M3u8Decryptor service;

    /**
     * Stops the service work first, then removes the output file (only when asked and a target URI
     * is recorded) and the Plan record; the task directory is deleted even when no Plan exists.
     */
    public static void cancelTask(Context context, long taskId, boolean deleteFile) {
        stopTask(context, taskId);
        Plan plan = Plan.getPlan(taskId);
        if (plan != null) {
            if (deleteFile && StringUtils.isNotEmpty(plan.targetUri)) {
                DocumentFile file = DocumentFile.fromSingleUri(context, Uri.parse(plan.targetUri));
                if (file.exists()) {
                    file.delete();
                }
            }
            Plan.delete(taskId);
        }
        DownloadTask.deleteTaskDir(context, taskId);
    }

    /**
     * Uses startService rather than startForegroundService, unlike startTask, and marks the plan
     * "Merging" before the service receives "Finish".
     */
    public static void mergeTask(Context context, long taskId) {
        Plan.updateStatus(taskId, "Merging");

        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("action", "Finish");
        intent.putExtra("taskId", taskId);
        context.startService(intent);
    }

    public static M3u8Decryptor getService() {
        return service;
    }

    /**
     * Does nothing when there is no plan or no recorded target URI; the MIME type comes from the
     * plan's file name, not from the URI.
     */
    public static void openFile(Context context, long taskId) {
        Plan plan = Plan.getPlan(taskId);
        if (plan != null && StringUtils.isNotEmpty(plan.targetUri)) {
            ExternalIntents.viewFile(context, Uri.parse(plan.targetUri), FileUtil.getMimeType(plan.fileName));
        }
    }

    /**
     * Wraps the arguments in a ResolveRequest and hands it to the resolver; when and on which
     * thread the consumer runs is up to the resolver.
     */
    public static void resolveYoutube(Context context, String url, JSONArray listToFilter, Consumer<JSONObject> consumer) {
        if (youtubeResolver == null) {
            Toast.makeText(context, "not support youtube", Toast.LENGTH_SHORT).show();
            return;
        }

        ResolveRequest request = new ResolveRequest();
        request.url = url;
        request.formats = listToFilter;
        request.callback = consumer;

        youtubeResolver.accept(request);
    }

    public static void setLiveAutoEnd(boolean enabled) {
        KeyValueUtil.put("M3U8_Live_AutoEnd", enabled);
    }

    public static void setLiveTimeoutMillis(long timeoutMillis) {
        KeyValueUtil.put("Live_Timeout_Millis", timeoutMillis);
    }

    public static void setService(M3u8Decryptor service) {
        DownloadController.service = service;
    }

    public static void startTask(Context context, long taskId) {
        // The status is written before the intent is sent, so the plan reads "Downloading" even if
        // the service has not started yet.
        Plan.updateStatus(taskId, "Downloading");

        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("action", "Start");
        intent.putExtra("taskId", taskId);
        // Android expects a service started this way to call startForeground promptly.
        context.startForegroundService(intent);
    }

    /**
     * Stopping always records "Failed", and cancelTask reuses this method, so cancelled tasks also
     * pass through that status.
     */
    public static void stopTask(Context context, long taskId) {
        Plan.updateStatus(taskId, "Failed");

        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("action", "Stop");
        intent.putExtra("taskId", taskId);
        context.startService(intent);
    }

    /**
     * Returns 0 without creating a plan when the info or its URL is missing; otherwise the new
     * plan's id, with the download already started.
     */
    public static long addTask(Activity activity, DownloadInfo downloadInfo) {
        if (downloadInfo == null || StringUtils.isEmpty(downloadInfo.url)) {
            return 0;
        }

        long id = Plan.addPlan(downloadInfo);

        DownloadController.startTask(activity, id);

        return id;
    }
}
