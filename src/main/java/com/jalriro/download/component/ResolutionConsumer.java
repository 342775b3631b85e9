/*
 * Adapts a resolution picker's result callback to the task list's click handler. It stores the
 * listener, task id, context, plan and URL when built. When given the chosen value, it passes them
 * with that value to TaskItemClickListener.startM3u8Download.
 */
package com.jalriro.download.component;

import android.content.Context;

import com.jalriro.download.core.Plan;
import com.jalriro.download.m3u8.M3U8ResolutionInfo;

import java.util.function.Consumer;

public final class ResolutionConsumer implements Consumer{
    public final TaskItemClickListener listener;
    public final long taskId;
    public final Context context;
    public final Plan plan;
    public final String url;

    public ResolutionConsumer(TaskItemClickListener listener, long taskId, Context context, Plan plan, String url) {
        this.listener = listener;
        this.taskId = taskId;
        this.context = context;
        this.plan = plan;
        this.url = url;
    }

    @Override
    public final void accept(Object object) {
        // The value is cast to M3U8ResolutionInfo, so any other type throws ClassCastException
        // here.
        TaskItemClickListener.startM3u8Download(this.listener, this.taskId, this.context, this.plan, this.url, (M3U8ResolutionInfo) object);
    }
}
