/*
 * Stores and restores the user's download folder as a Storage Access Framework tree URI under the
 * "DownloadLocation" key. pickDirectory opens the folder picker, and onDirectoryPicked takes
 * persistable read/write permission on the choice before saving it, so getDownloadDirectory can
 * reopen the same URI later.
 */
package app.download.manager;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import com.jalriro.common.util.KeyValueUtil;

import java.util.function.Consumer;

import base.BaseActivity;
import util.FilePicker;

public class DownloadDirectory {
    public static DocumentFile getDownloadDirectory(Context context) {
        // Any exception while parsing or opening the stored value is caught, so callers get null
        // rather than a crash.
        try {
            return DocumentFile.fromTreeUri(context, Uri.parse(KeyValueUtil.getString("DownloadLocation", null)));
        } catch (Exception e) {
            return null;
        }
    }

    public static String getDirectoryName(DocumentFile dir) {
        return dir == null ? "" : dir.getName();
    }

    private static void onDirectoryPicked(BaseActivity activity, boolean reset, Consumer<DocumentFile> consumer, Uri dir) {
        if (dir == null) {
            Toast.makeText(activity, "failed to access dir", Toast.LENGTH_SHORT).show();
            return;
        }

        // Without a persisted grant, the saved tree URI would stop being accessible after the app
        // restarts.
        activity.getContentResolver().takePersistableUriPermission(dir, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        DocumentFile previousDir = getDownloadDirectory(activity);
        // An existing usable location is kept unless reset is true, yet the consumer still
        // receives the newly picked folder either way.
        if (previousDir == null || reset) {
            KeyValueUtil.put("DownloadLocation", dir.toString());
        }

        consumer.accept(DocumentFile.fromTreeUri(activity, dir));
    }

    public static void pickDirectory(BaseActivity activity, boolean reset, Consumer<DocumentFile> consumer) {
        FilePicker.pickDirectory(activity, dir -> onDirectoryPicked(activity, reset, consumer, dir));
    }
}
