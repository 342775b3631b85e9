package ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

/**
 * Hands the files of a task directory to a share chooser, as content Uris of the app's
 * FileProvider.
 */
public final class FileSharer {

    /**
     * Every file under taskDir, sub-directories included, goes into one ACTION_SEND_MULTIPLE.
     */
    public static void share(Context context, String taskDir) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (File file : FileUtils.listFiles(new File(taskDir), null, true)) {
            uris.add(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file));
        }
        if (uris.isEmpty()) {
            Toast.makeText(context, "no file to share", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("*/*");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(intent, "Share files");
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }
}
