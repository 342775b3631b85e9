package util;

import android.content.Context;
import android.content.IntentFilter;

import com.jalriro.download.component.DownloadNotificationReceiver;

/**
 * Lets this process receive the download notification actions.
 */
public final class EventSender {
    public static void register(Context context, String[] actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        context.registerReceiver(new DownloadNotificationReceiver(), filter, Context.RECEIVER_NOT_EXPORTED);
    }
}
