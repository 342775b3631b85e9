/*
 * Handles taps on the buttons inside each task row, choosing an action from the tapped view's id:
 * open, start, stop, merge, pick a resolution, toggle live auto-end, or show a popup menu of
 * further actions. Each tap reads the row's "id" and loads its Plan, and most actions go to
 * DownloadController and then call taskListView.getData() to rebuild the rows. Resolution picking
 * depends on plan.type and reads the task's stored manifest before opening a picker. The picker's
 * callback saves the choice into the plan's extral data and starts the task. For M3U8,
 * ResolutionConsumer routes the choice to startM3u8Thread, which fetches the variant playlist on a
 * new thread.
 */
package com.jalriro.download.component;

import res.Id;
import res.Strings;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import app.download.manager.DownloadController;

import ui.FileSharer;
import ui.M3u8ResolutionActivity;
import app.resolution.MpdResolutionActivity;
import ui.TaskExporter;
import app.resolution.YtResolutionActivity;

import com.alibaba.fastjson2.JSONObject;
import com.jalriro.download.core.DownloadTask;
import com.jalriro.download.core.Plan;
import com.jalriro.download.core.M3u8DownloadTask;
import com.jalriro.download.m3u8.M3U8;
import com.jalriro.download.m3u8.M3U8ResolutionInfo;
import com.jalriro.download.mpd.MPDResolutionInfo;
import com.jalriro.download.mpd.Mpd;
import com.jalriro.download.yt.YtResolutionInfo;
import com.jalriro.juicer.view.JListView;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

import base.BaseActivity;

import util.DialogUtils;
import util.ExternalIntents;
import util.FilePicker;
import util.HttpDownloader;

/**
 * Holds the owning TaskListView, used as the activity context and to refresh the rows, and a
 * separate context used for toasts, strings and the cache directory.
 */
class TaskItemClickListener extends JListView.OnListClickListener {
    final TaskListView taskListView;
    final Context appContext;

    /**
     * M3U8分辨率选择后开始下载。
     * 对应 {@link #startM3u8Thread(long, Context, Plan, String, M3U8ResolutionInfo)}
     */
    public static void startM3u8Download(TaskItemClickListener listener, long taskId, Context context, Plan plan, String url, M3U8ResolutionInfo resolutionInfo) {
        // Static bridge so ResolutionConsumer can reach the private startM3u8Thread through a
        // listener instance.
        listener.startM3u8Thread(taskId, context, plan, url, resolutionInfo);
    }

    TaskItemClickListener(TaskListView taskListView, Context appContext) {
        this.taskListView = taskListView;
        this.appContext = appContext;
    }

    /**
     * Taps on the row itself do nothing; only child views are handled in onItemChildClick.
     */
    @Override
    public void onItemClick(View viewHolder, JSONObject value, int index) {

    }

    /**
     * 点击事件
     */
    @Override
    public void onItemChildClick(View view, JSONObject object, int index) {
        // The list view's context must be a BaseActivity, because the pickers, dialogs and popup
        // menu below need one.
        BaseActivity activity = (BaseActivity) taskListView.getContext();
        long id = object.getLongValue("id");
        Plan plan = Plan.getPlan(id);

        int viewId = view.getId();
        if (viewId == Id.open) {
            DownloadController.openFile(taskListView.getContext(), id);
            return;
        }

        if (viewId == Id.start) {
            DownloadController.startTask(taskListView.getContext(), id);
            // Refreshes at once so the row shows the new status without waiting for the monitor's
            // next poll.
            taskListView.getData();
            return;
        }

        // [按钮] 分辨率
        if (viewId == Id.resolution) {
            int taskType = plan.type;
            String url = plan.url;

            // M3U8分辨率选择
            if (taskType == 2) {
                M3U8 m3u8;
                try {
                    m3u8 = M3u8DownloadTask.loadM3U8(DownloadTask.ensureTaskDir(taskListView.getContext(), id), url);
                    if (m3u8 == null) {
                        Toast.makeText(appContext, "m3u8 file not exists", Toast.LENGTH_SHORT).show();
                        return;
                    }
                } catch (Exception e) {
                    Toast.makeText(appContext, "error m3u8 file", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The consumer carries the id, plan and original URL so the chosen variant can be
                // applied after the picker returns.
                M3u8ResolutionActivity.startForResult(activity, m3u8, new ResolutionConsumer(this, id, appContext, plan, url));
            }
            // MPD分辨率选择
            if (taskType == 5 || taskType == 6) {
                Mpd mpd;
                try {
                    mpd = Mpd.readMpdFromFile(DownloadTask.ensureTaskDir(taskListView.getContext(), id), url);
                } catch (Exception e) {
                    Toast.makeText(appContext, "error mpd file", Toast.LENGTH_SHORT).show();
                    return;
                }

                MpdResolutionActivity.selectResolution(activity, mpd, result -> {
                    startMpdDownload(plan, id, result);
                });
            }
            // YT分辨率选择
            if (taskType == 9) {
                YtResolutionActivity.startForResult(activity,
                        new File(DownloadTask.ensureTaskDir(taskListView.getContext(), id) + "file"),
                        plan.url, result -> {
                            startYtDownload(plan, id, result);
                        });
            }
            // Types without a branch above fall through all three checks, so the tap does nothing.
            return;
        }

        if (viewId == Id.stop) {
            DownloadController.stopTask(taskListView.getContext(), id);
            taskListView.getData();
            return;
        }

        if (viewId == Id.merge) {
            DownloadController.mergeTask(taskListView.getContext(), id);
            taskListView.getData();
            return;
        }

        // 更多操作菜单
        if (viewId == Id.more) {
            DialogUtils.PopupMenu popupMenu = DialogUtils.popupMenu(activity, view);
            // The cast entry needs casting enabled on the list and a URL containing .m3u8, .mpd or
            // .mp4 anywhere, not only as a suffix, e.g. "a.mp4?x=1" qualifies.
            if (taskListView.isCastEnabled()) {
                if (plan.url.contains(".m3u8") || plan.url.contains(".mpd") || plan.url.contains(".mp4")){
                    popupMenu.addItem(appContext.getString(Strings.cast), () -> notifyCast(plan));
                }
            }

            popupMenu.addItem(appContext.getString(Strings.copy_url), () -> copyUrl(plan, appContext));
            popupMenu.addItem(appContext.getString(Strings.share_url), () -> shareUrl(plan));
            popupMenu.addItem(appContext.getString(Strings.delete), () -> confirmDelete(activity, id));
            popupMenu.addItem(appContext.getString(Strings.delete_with_file), () -> confirmDeleteWithFile(activity, id));
            // Export and share-file are offered only for M3U8, M3U8 Live, MPD and MPD Live tasks.
            if (plan.type == 2 || plan.type == 3 || plan.type == 5 || plan.type == 6) {
                popupMenu.addItem(appContext.getString(Strings.export), () -> exportTask(activity, id));
                popupMenu.addItem(appContext.getString(Strings.share_file), () -> shareFile(plan));
            }
            popupMenu.addItem(appContext.getString(Strings.set_location), () -> pickLocation(appContext, plan));
            popupMenu.addItem(appContext.getString(Strings.open), () -> notifyOpen(plan));
            popupMenu.show();
            return;
        }

        // 直播
        // 直播自动结束
        if (viewId == Id.live_auto_end) {
            // The tapped view is cast to the switch, and its state after the tap is saved with no
            // list refresh.
            SwitchCompat checkBox = (SwitchCompat) view;
            Plan.updateLiveAutoEnd(plan.getId(), checkBox.isChecked());
        }

    }

    private void pickLocation(Context appContext, Plan plan) {
        BaseActivity activity = (BaseActivity) taskListView.getContext();
        // The picked directory is handled in onDirectoryPicked, where a null result counts as a
        // failure.
        FilePicker.pickDirectory(activity, uri -> onDirectoryPicked(appContext, plan, uri));
    }

    private static void onDirectoryPicked(Context appContext, Plan plan, Uri uri) {
        if (uri == null) {
            Toast.makeText(appContext, "failed to access dir", Toast.LENGTH_SHORT).show();
            return;
        }

        // 持久化目录的读写权限
        appContext.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // The read/write grant is made persistable before the URI is stored, so the saved location
        // stays usable after the app restarts.
        Plan.updateLocationUri(plan.getId(), uri);
    }

    private void startM3u8Thread(long id, Context appContext, Plan plan, String url, M3U8ResolutionInfo resolutionInfo) {
        // Runs resolveM3u8 on a new thread because it downloads the variant playlist over the
        // network.
        new Thread(() -> resolveM3u8(id, appContext, resolutionInfo, plan, url)).start();
    }

    /**
     * M3U8分辨率选择完成开始下载。
     */
    private void resolveM3u8(long id, Context appContext, M3U8ResolutionInfo resolutionInfo, Plan plan, String url) {
        // Marks the task Downloading before the fetch. Any IOException from the download, file
        // read or saves stores its message as the remark and marks the task Failed, which makes
        // the list show the Start button again.
        try {
            Plan.updateStatus(id, "Downloading");
            // The id in the temp name keeps concurrent resolutions apart, e.g. task 42 uses
            // cacheDir/tmp42.m3u8.
            File m3u8TmpFile = new File(appContext.getCacheDir().getAbsolutePath() + "/tmp" + id + ".m3u8");
            // The variant playlist is fetched into the task's own cache file and parsed, then the
            // file is deleted.
            M3U8 m3u8 = M3U8.parse(HttpDownloader.download(resolutionInfo.videoUrl, plan.getHeader(), m3u8TmpFile.getAbsolutePath(), null),
                    FileUtils.readFileToString(m3u8TmpFile, "utf-8"));
            m3u8TmpFile.delete();

            // The chosen variant is persisted before the type change and startTask, so it is in
            // place when the task starts.
            plan.setExtralM3U8ResolutionInfo(resolutionInfo);
            Plan.updateExtral(id, plan.extral);
            // A live variant turns the task into type 3 (M3U8 Live) pointed at the variant URL
            // itself. Otherwise it stays type 2 on the original URL, and the parsed variant is
            // saved to the task directory with its URL.
            if (m3u8.isLive()) {
                Plan.changeType(id, resolutionInfo.videoUrl, 3);
            } else {
                Plan.changeType(id, url, 2);

                try {
                    M3u8DownloadTask.saveM3U8(DownloadTask.ensureTaskDir(taskListView.getContext(), id), resolutionInfo.videoUrl, m3u8);
                } catch (IOException e) {
                    // A failed save is only logged, and the task is still started.
                    e.printStackTrace();
                }
            }
            DownloadController.startTask(taskListView.getContext(), id);
        } catch (IOException e) {
            Plan.updateRemark(id, e.getMessage());
            Plan.updateStatus(id, "Failed");
        }
    }

    /**
     * MPD分辨率选择结束后，保存到 extral，并开始下载。
     */
    private void startMpdDownload(Plan plan, long id, MPDResolutionInfo result) {
        // Only the choice is saved and the task started. The status is left as it is, and failures
        // are not caught here.
        plan.setExtralMPDResolutionInfo(result);
        Plan.updateExtral(id, plan.extral);
        DownloadController.startTask(taskListView.getContext(), id);
    }

    /**
     * YT分辨率选择结束后，保存到 extral，并开始下载。
     */
    private void startYtDownload(Plan plan, long id, YtResolutionInfo result) {
        try {
            // 没有videoUrl时改为mp3文件名
            if (StringUtils.isEmpty(result.videoUrl)) {
                // replace swaps every ".mp4" in the name, e.g. "clip.mp4" becomes "clip.mp3"; a
                // name without ".mp4" is unchanged.
                Plan.updateFileName(id, plan.fileName.replace(".mp4", ".mp3"));
            }
            Plan.updateStatus(id, "Downloading");
            plan.setExtralYtResolutionInfo(result);
            Plan.updateExtral(id, plan.extral);
            DownloadController.startTask(taskListView.getContext(), id);
        } catch (Exception e) {
            Plan.updateRemark(id, e.getMessage());
            Plan.updateStatus(id, "Failed");
        }
    }

    private void confirmDelete(BaseActivity activity, long id) {
        DialogUtils.confirm(activity, "Delete this task?", (confirm) -> {
            if (confirm) {
                // Only a confirmed answer deletes.
                deleteTask(id, confirm);
            }
        });
    }

    private void deleteTask(long id, Boolean confirm) {
        if (confirm) {
            // Passes false where deleteTaskWithFile passes true, the only difference between the
            // two delete paths.
            DownloadController.cancelTask(taskListView.getContext(), id, false);
            taskListView.getData();
        }
    }

    private static void exportTask(BaseActivity activity, long id) {
        TaskExporter.export(activity, id);
    }

    private void shareFile(Plan plan) {
        // Shares the whole task directory rather than a single output file.
        FileSharer.share(taskListView.getContext(), DownloadTask.ensureTaskDir(taskListView.getContext(), plan.getId()));
    }

    private void confirmDeleteWithFile(BaseActivity activity, long id) {
        DialogUtils.confirm(activity, "Delete this task with file?", (confirm) -> {
            if (confirm) {
                deleteTaskWithFile(id, confirm);
            }
        });
    }

    private void deleteTaskWithFile(long id, Boolean confirm) {
        if (confirm) {
            DownloadController.cancelTask(taskListView.getContext(), id, true);
            taskListView.getData();
        }
    }

    private void copyUrl(Plan plan, Context appContext) {
        ExternalIntents.copyText(taskListView.getContext(), plan.url);
        Toast.makeText(appContext, "copy Success", Toast.LENGTH_SHORT).show();
    }

    private void shareUrl(Plan plan) {
        ExternalIntents.shareText(taskListView.getContext(), "Share Url", plan.url);
    }

    private void notifyCast(Plan plan) {
        // Nothing happens if no TaskListener has been set on the list; notifyOpen follows the same
        // rule.
        if (this.taskListView.getListener() != null) {
            this.taskListView.getListener().onCast(plan.url);
        }
    }

    private void notifyOpen(Plan plan) {
        if (this.taskListView.getListener() != null) {
            this.taskListView.getListener().onOpen(plan.url);
        }
    }

}
