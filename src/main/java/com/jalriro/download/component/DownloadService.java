/*
 * Runs downloads as an Android service that keeps a pool of running tasks keyed by task id. It is
 * driven by the "action" and "taskId" extras of start intents. "Start" builds the task class
 * matching plan.type, pools it, starts it and refreshes the ongoing notification. "Stop" halts and
 * removes a task, and "Finish" ends a live recording. removeTask drops a task and either restarts
 * it or stops the service once the pool is empty. The pool is a ConcurrentHashMap, and the methods
 * that change it are synchronized on the service instance.
 */
package com.jalriro.download.component;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.jalriro.download.core.M3U8LiveTask;
import com.jalriro.download.core.Plan;
import com.jalriro.download.core.DefaultTask;
import com.jalriro.download.core.MpdTask;
import com.jalriro.download.core.SegmentDownloadTask;
import com.jalriro.download.core.DownloadTask;
import com.jalriro.download.core.FlvLiveDownloadTask;
import com.jalriro.download.core.TsLiveDownloadTask;
import com.jalriro.download.core.YtDownloadTask;
import com.jalriro.download.core.M3u8DownloadTask;
import com.jalriro.download.core.MpdLiveTask;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

public final class DownloadService extends Service {

    private final static String TAG = "DownloadService"; // 日志标签
    private final Map<Long, DownloadTask> tasks = new ConcurrentHashMap<>();  // 下载任务池

    /**
     * The task leaves the pool before any live finish call. Live types get finishLive; any other
     * type is only dropped from the pool, and neither path refreshes the notification or stops the
     * service.
     */
    private synchronized void finishTask(long taskId) {
        DownloadTask task = this.tasks.remove(taskId);
        if (task == null) {
            // 在下载池中找不到任务，无法停止
            Plan.updateStatus(taskId, "Failed");
            Toast.makeText(this, "task not running, run the task first", Toast.LENGTH_SHORT).show();
            return;
        }
        if(task instanceof M3U8LiveTask) {
            ((M3U8LiveTask) task).finishLive();
            return;
        }
        if (task instanceof MpdLiveTask) {
            ((MpdLiveTask) task).finishLive();
            return;
        }
        if (task instanceof FlvLiveDownloadTask) {
            ((FlvLiveDownloadTask) task).finishLive();
            return;
        }
        if (task instanceof TsLiveDownloadTask) {
            ((TsLiveDownloadTask) task).finishLive();
            return;
        }
    }

    /**
     * The plan is read fresh from storage on each start, so a restart through removeTask picks up
     * its current type and settings.
     */
    private synchronized void startTask(long taskId) {
        if (this.tasks.get(taskId) != null) {
            // 任务正在下载: the repeated start is ignored and the running tasks go on
            return;
        }
        Plan plan = Plan.getPlan(taskId);
        if (plan == null) {
            // 非法任务（未创建）
            this.stopSelf();
            return;
        }
        DownloadTask task;
        switch (plan.type) {
            case 2: {
                task = new M3u8DownloadTask(this, plan.getId());
                break;
            }
            case 4: {
                task = new SegmentDownloadTask(this, plan.getId());
                break;
            }
            case 5: {
                task = new MpdTask(this, plan.getId());
                break;
            }
            case 7: {
                task = new FlvLiveDownloadTask(this, plan.getId());
                break;
            }
            case 9: {
                task = new YtDownloadTask(this, plan.getId());
                break;
            }
            case 6: {
                task = new MpdLiveTask(this, plan.getId());
                break;
            }
            case 3: {
                task = new M3U8LiveTask(this, plan.getId());
                break;
            }
            case 8: {
                task = new TsLiveDownloadTask(this, plan.getId());
                break;
            }
            // Types 1 and any unlisted number fall back to DefaultTask.
            default: {
                task = new DefaultTask(this, plan.getId());
                break;
            }
        }
        // The plan is attached before start() so the notification can read plan.type and
        // plan.fileName from the task.
        task.plan = plan;
        this.tasks.put(taskId, task);
        Log.d(TAG, "创建任务" + task + ", taskId=" + task.getTaskId());
        task.start();
        this.updateNotification();
    }

    /**
     * A task missing from the pool is still passed to removeTask, which may stop the service if
     * nothing else runs. Cached task data is deleted only when its plan no longer exists.
     */
    private synchronized void stopTask(long taskId) {
        DownloadTask task = this.tasks.get(taskId);
        if (task != null)
            task.stop();    // 停止任务
        this.removeTask(taskId, false);
        Plan plan = Plan.getPlan(taskId);
        // 清除任务缓存信息
        if (plan == null) {
            DownloadTask.deleteTaskDir(this, taskId);
        }
    }

    /**
     * With doRestart the old entry is removed first, so startTask's duplicate check passes and a
     * new task object is built from the stored plan.
     */
    public synchronized void removeTask(long taskId, boolean doRestart) {
        this.tasks.remove(taskId);
        if (doRestart) {
            this.startTask(taskId);
            return;
        }
        if (this.tasks.isEmpty()) {
            // 无正在执行的任务
            Log.d(TAG, "停止下载服务");
            this.stopSelf();    // 停止下载服务
        } else {
            // 移除当前任务
            this.updateNotification();
            Log.d(TAG, "删除正在下载任务:" + taskId + ", 当前下载任务池:" + this.tasks.size());
        }
    }

    public synchronized void updateNotification() {
        DownloadNotificationReceiver.showDownloadingNotification(this, this.tasks.values());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "下载服务创建");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "下载服务被杀死");
        this.stopForeground(true);
        // 清空下载任务池
        Set<Long> keys = this.tasks.keySet();
        for (Long key : keys)
            stopTask(key);  // 停止所有任务
        this.tasks.clear();
        // Ends the whole app process once the tasks are stopped.
        System.exit(0);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getStringExtra("action");
        // A missing taskId becomes 0, which startTask looks up like any other id.
        long taskId = intent.getLongExtra("taskId", 0);
        if (StringUtils.isEmpty(action)) {
            // 非法任务，无法识别的动作
            this.stopSelf();
            return START_NOT_STICKY;
        }
        switch (action) {
            case "Start" :
                this.startTask(taskId);
                break;
            case "Stop" :
                this.stopTask(taskId);
                break;
            case "Finish":
                this.finishTask(taskId);
                break;
            default :
                this.stopSelf();
                return START_NOT_STICKY;
        }
        return START_NOT_STICKY;
    }
}
