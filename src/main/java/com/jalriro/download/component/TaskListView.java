/*
 * A FrameLayout that wraps a JListView of download tasks and rebuilds its rows from
 * Plan.getPlanList(). Each Plan becomes a JSONObject of display text and flags that the row layout
 * binds to. Rows can be narrowed by a lowercase file-name filter and by hiding finished tasks.
 * startMonitor runs a low-priority thread that posts getData to the UI thread about every 1.5
 * seconds until stopMonitor clears the running flag. TaskItemClickListener also calls getData
 * after actions and reads the cast flag and listener.
 */
package com.jalriro.download.component;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.alibaba.fastjson2.JSONObject;
import com.jalriro.download.core.Plan;
import com.jalriro.juicer.view.JListView;

import org.apache.commons.lang3.StringUtils;

import res.Layout;

import util.SizeFormatter;
import util.ThreadUtils;

public final class TaskListView extends FrameLayout {

    private JListView listView;
    private boolean castEnabled = false;
    private boolean filterFinished = false;
    private String filter;
    private TaskListener listener;
    /**
     * volatile so the monitor thread sees stopMonitor's write made on another thread.
     */
    private volatile boolean running;

    public TaskListView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // In the layout editor no list is built, so listView stays null there.
        if (this.isInEditMode()) {
            return;
        }

        listView = (JListView) LayoutInflater.from(context).inflate(Layout.task_list_view, null);
        this.addView(listView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        listView.setOnListClickListener(new TaskItemClickListener(this, context));
    }

    boolean isCastEnabled() {
        return castEnabled;
    }

    TaskListener getListener() {
        return listener;
    }

    public void startMonitor() {
        // Each call starts a new thread, so two calls before stopMonitor give two refresh loops.
        running = true;

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                Log.d(TaskListView.class.getSimpleName(), "下载监控开始");
                while (running) {
                    // getData changes views, so each refresh is posted to the UI thread; the
                    // view's context must be an Activity for this cast.
                    ThreadUtils.runOnUiThread((Activity) TaskListView.this.getContext(), this::refresh);
                    try {
                        // An interrupt is only logged, and the loop goes on while running is true.
                        Thread.sleep(1500L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                Log.d(TaskListView.class.getSimpleName(), "下载监控结束");
            }

            private void refresh() {
                getData();
            }
        });
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    public void stopMonitor() {
        this.running = false;
    }

    public void getData() {
        // The rows are rebuilt from scratch on each call, and the adapter is notified once after
        // all rows are added.
        listView.getAdapter().clear(false);
        for (Plan plan : Plan.getPlanList()) {
            // skip tasks that do not match the name filter, or finished ones when they are hidden
            // setFilter stores the filter lowercased, so this is a case-insensitive substring
            // match; a blank filter shows every task.
            if (StringUtils.isNotBlank(filter) && !plan.fileName.toLowerCase().contains(filter)) {
                continue;
            }

            // Status strings are compared exactly, e.g. "Finish", "Downloading", "Failed",
            // "Resolution".
            if (filterFinished && plan.status.equals("Finish")) {
                continue;
            }

            JSONObject json = new JSONObject();
            json.put("id", plan.getId());
            json.put("type", plan.type);
            json.put("url", plan.url);
            json.put("targetUri", plan.targetUri);
            json.put("fileName", plan.fileName);
            json.put("size", SizeFormatter.format(plan.fileSize));
            json.put("status", plan.status);
            json.put("speed", SizeFormatter.format(plan.speed) + " / s");
            json.put("progress", plan.progressText);
            json.put("liveAutoEnd", plan.liveAutoEnd == 1);
            json.put("canOperate", true);
            json.put("isM3U8Encrypted", StringUtils.isNotEmpty(plan.m3u8EncryptMethod));
            if (StringUtils.isNotEmpty(plan.m3u8EncryptMethod)) {
                json.put("m3u8EncryptInfo", "Encrypted By " + plan.m3u8EncryptMethod);
            }
            json.put("isFinish", "Finish".equals(plan.status));
            // Only Downloading tasks can pause and show speed, and only Failed ones can start. A
            // Finish task gets isFinish true and both of these false.
            json.put("canPause", "Downloading".equals(plan.status));
            json.put("canStart", "Failed".equals(plan.status));
            json.put("canShowSpeed", json.getBooleanValue("canPause"));
            // Live types (3, 6, 7, 8) swap the speed display for a finish action while downloading
            // and show the auto-end switch until finished.
            if (plan.type == 3 || plan.type == 6 || plan.type == 7 || plan.type == 8) {
                json.put("canFinish", json.getBooleanValue("canPause"));
                json.put("canShowSpeed", false);
                json.put("showLiveAutoEnd", !json.getBooleanValue("isFinish"));
            }

            // A task awaiting a resolution choice shows 100% and the resolution button that
            // TaskItemClickListener handles.
            if ("Resolution".equals(plan.status)) {
                json.put("canResolution", true);
                json.put("progress", "100%");
            }

            if (StringUtils.isNotEmpty(plan.targetUri)) {
                json.put("hasTargetUri", true);
            }

            json.put("remark", plan.remark);
            // The remark shows only for failed tasks that have one.
            json.put("showRemark", "Failed".equals(plan.status) && StringUtils.isNotEmpty(plan.remark));
            switch (plan.type) {
                case 1:
                    json.put("taskType", "File");
                    break;
                case 2:
                    json.put("taskType", "M3U8");
                    break;
                case 3:
                    json.put("taskType", "M3U8 Live");
                    break;
                case 4:
                    json.put("taskType", "Parallel");
                    break;
                case 5:
                    json.put("taskType", "MPD");
                    break;
                case 6:
                    json.put("taskType", "MPD Live");
                    break;
                case 7:
                    json.put("taskType", "FLV Live");
                    break;
                case 8:
                    json.put("taskType", "TS Live");
                    break;
                case 9:
                    json.put("taskType", "YT Video");
                    break;
                // Unknown types get no taskType label.
                default:
                    break;
            }
            listView.addItem(json, Layout.task_list_item, false);
        }
        listView.getAdapter().notifyDataSetChanged();
    }

    public JListView getListView() {
        return this.listView;
    }

    public void setCastEnable(boolean b) {
        this.castEnabled = b;
    }

    public void setFilter(String filter) {
        // Lowercased to match the lowercased file names in getData. The filter must not be null,
        // and setting it refreshes the list at once.
        this.filter = filter.toLowerCase();
        this.getData();
    }

    public void setFilterFinished(boolean filterFinished) {
        // Does not refresh; the change shows on the next getData call.
        this.filterFinished = filterFinished;
    }

    public void setListener(TaskListener listener) {
        this.listener = listener;
    }

    public static interface TaskListener {
        public void onCast(String url);

        public void onOpen(String url);
    }
}
