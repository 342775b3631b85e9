/*
 * Builds and posts this library's download notifications and handles the tap on a
 * finished-download notification. showDownloadingNotification turns the running task collection
 * into a numbered text list sorted by task id. It posts that list on a quiet channel under a fixed
 * id and makes the passed service a foreground service with it. Completion and resolution
 * notifications share a loud channel and use ids counted down from Integer.MAX_VALUE by plan id. A
 * tap on a completion notification broadcasts back here, and onReceive opens the saved uri with a
 * MIME type taken from the file name. Every static method is synchronized on the class, so channel
 * setup and posting from different threads do not interleave.
 */
package com.jalriro.download.component;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import res.Drawable;

import com.jalriro.download.core.Plan;
import com.jalriro.download.core.ProgressInfo;
import com.jalriro.download.core.DownloadTask;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import util.AppInfo;
import util.ExternalIntents;
import util.FileUtil;
import util.SizeFormatter;

public class DownloadNotificationReceiver extends BroadcastReceiver {

    /**
     * Converts through a decimal string and parseInt, so an id outside int range throws
     * NumberFormatException instead of wrapping; for example 3000000000 fails while 42 gives 42.
     */
    private static int idToInt(long id) {
        return Integer.parseInt(id + "");
    }
    /**
     * Orders tasks by ascending task id, returning -1, 0 or 1 from direct comparisons.
     */
    private static int compareByTaskId(DownloadTask a, DownloadTask b) {
        if(a.getTaskId() > b.getTaskId())
            return 1;
        if(a.getTaskId() < b.getTaskId())
            return -1;
        return 0;
    }

    public static synchronized void showCompleteNotification(Context context, Plan plan) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int icon = Drawable.completeIcon;
        String text = plan.fileName;
        String channelId = "DownloadComplete";
        // The channel is created only when missing. showResolutionNotification uses the same
        // channel id with the same settings, so whichever runs first creates it and the other
        // reuses it.
        if (notificationManager.getNotificationChannel(channelId) == null) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setShowBadge(true);
            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(true);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        Notification.Builder builder = new Notification.Builder(context, channelId);
        builder.setSmallIcon(icon);
        builder.setContentTitle("Download Complete");
        builder.setContentText(text);
        builder.setCategory(Notification.CATEGORY_MESSAGE);
        builder.setAutoCancel(true);

        // Extras are not part of PendingIntent identity, so each plan's intent has its own request
        // code (its id): FLAG_CANCEL_CURRENT then replaces only that plan's, and earlier
        // notifications still open their own uri and fileName.
        Intent intent = new Intent(context, DownloadNotificationReceiver.class);
        intent.setAction("DownloadComplete");
        intent.putExtra("uri", plan.targetUri);
        intent.putExtra("fileName", plan.fileName);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, idToInt(plan.getId()), intent, PendingIntent.FLAG_CANCEL_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pendingIntent);
        Notification notification = builder.build();
        // Plan id 5 gives notify id 2147483642. showResolutionNotification computes the same id
        // for the same plan, so either notification replaces the other for that plan.
        notificationManager.notify(Integer.MAX_VALUE - idToInt(plan.getId()), notification);
    }

    public static synchronized void showDownloadingNotification(Service service, Collection<DownloadTask> tasks) {
        List<DownloadTask> taskList = new LinkedList<>();
        taskList.addAll(tasks);
        // Sorting on a copy leaves the caller's collection untouched and keeps the numbering "1.",
        // "2.", … in task-id order across refreshes while the pool is unchanged.
        taskList.sort(DownloadNotificationReceiver::compareByTaskId);
        StringBuilder content = new StringBuilder();
        for (int i = 0; i < taskList.size(); i++) {
            String typeLabel = null;
            DownloadTask task = taskList.get(i);
            ProgressInfo progress = task.getProgressInfo();
            // The numbers must match the type cases in DownloadService.startTask; an unlisted type
            // leaves typeLabel null, and the line then shows "null".
            switch (task.plan.type) {
                case 1:
                    typeLabel = "file";
                    break;
                case 2:
                    typeLabel = "m3u8";
                    break;
                case 3:
                    typeLabel = "m3u8-live";
                    break;
                case 4:
                    typeLabel = "parallel";
                    break;
                case 5:
                    typeLabel = "mpd";
                    break;
                case 6:
                    typeLabel = "mpd-live";
                    break;
                case 7:
                    typeLabel = "flv-live";
                    break;
                case 8:
                    typeLabel = "ts-live";
                    break;
                case 9:
                    typeLabel = "yt-video";
                    break;
            }
            // Each line reads number, type label, progress with spaces removed, speed with "/s",
            // then file name. Null or empty progress text shows as "0%", so a task that has not
            // reported yet still gets a line.
            content.append(i+1).append(". ").
                    append(typeLabel).append("   ")
                    .append(StringUtils.isNotEmpty(progress.getProgressText()) ? progress.getProgressText().replace(" ", "") : "0%").append("   ")
                    .append(SizeFormatter.format(progress.getSpeed())).append("/s   ").append(task.plan.fileName).append("\n");
        }
        // Drops the trailing newline of the last line; an empty task collection leaves the text
        // empty and still posts the notification.
        if(content.length() > 0)
            content.deleteCharAt(content.length() - 1);
        NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        int icon = Drawable.contentIcon;
        String channelId = "DownloadContent";
        if (notificationManager.getNotificationChannel(channelId) == null) {
            // Low importance with no sound, lights, vibration or badge, and hidden on the lock
            // screen, so the frequent refreshes stay silent.
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.setSound(null, null);
            notificationChannel.enableVibration(false);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        Notification.Builder builder = new Notification.Builder(service, channelId);
        builder.setSmallIcon(icon);
        builder.setContentTitle("");
        builder.setSubText("Downloading Tasks");
        builder.setContentText(content.toString());
        builder.setShowWhen(false);
        builder.setAutoCancel(true);
        // The tap target is an activity class named in the app's manifest metadata. If the key is
        // absent or the class cannot be loaded, the exception is printed and the notification is
        // posted with no tap action.
        String activityName = AppInfo.getMetaData(service, "DownloadContentActivity", null);

        if(StringUtils.isNotEmpty(activityName)) {
            try {
                Intent intent = new Intent(service, Class.forName(activityName));
                intent.setAction(channelId);
                intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // A fixed request code means every refresh replaces the same PendingIntent instead
                // of adding new ones.
                PendingIntent pendingIntent = PendingIntent.getActivity(service, 9999, intent, PendingIntent.FLAG_CANCEL_CURRENT|PendingIntent.FLAG_IMMUTABLE);
                builder.setContentIntent(pendingIntent);
            }catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle();
        bigTextStyle.setBigContentTitle("");
        bigTextStyle.setSummaryText("Downloading Tasks");
        bigTextStyle.bigText(content.toString());
        builder.setStyle(bigTextStyle);
        Notification notification = builder.build();
        // Only the instance passed to notify gets FLAG_NO_CLEAR; startForeground receives a second
        // build of the same builder.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        int notifyId = 12580;
        notificationManager.notify(notifyId, notification);
        // Posting and going foreground under the same fixed id keeps a single ongoing
        // notification, updated in place on each call.
        service.startForeground(notifyId, builder.build());
    }

    /**
     * Asks the user to pick a resolution by showing the plan's url. A tap opens the same
     * manifest-configured activity as the downloading notification, with action "DownloadContent".
     * Its fixed request code and lack of extras mean every plan's notification opens that activity
     * the same way.
     */
    public static synchronized void showResolutionNotification(Context context, Plan plan) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int icon = Drawable.completeIcon;
        String text = plan.url;
        String channelId = "DownloadComplete";
        if (notificationManager.getNotificationChannel(channelId) == null) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setShowBadge(true);
            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(true);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        Notification.Builder builder = new Notification.Builder(context, channelId);
        builder.setSmallIcon(icon);
        builder.setContentTitle("Select Resolution");
        builder.setContentText(text);
        builder.setCategory(Notification.CATEGORY_MESSAGE);
        builder.setAutoCancel(true);
        String activityName = AppInfo.getMetaData(context, "DownloadContentActivity", null);
        if(StringUtils.isNotEmpty(activityName)) {
            try {
                Intent intent = new Intent(context, Class.forName(activityName));
                intent.setAction("DownloadContent");
                intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 7777, intent, PendingIntent.FLAG_CANCEL_CURRENT|PendingIntent.FLAG_IMMUTABLE);
                builder.setContentIntent(pendingIntent);
            }catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        Notification notification = builder.build();
        notificationManager.notify(Integer.MAX_VALUE - idToInt(plan.getId()), notification);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if(StringUtils.isEmpty(action)) {
            return;
        }
        switch (action) {
            case "DownloadComplete":
                try {
                    String uriString = intent.getStringExtra("uri");
                    String fileName = intent.getStringExtra("fileName");
                    ExternalIntents.viewFile(context, Uri.parse(uriString), FileUtil.getMimeType(fileName));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }
}
