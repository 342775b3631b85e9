package ui;

import android.content.Context;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import com.jalriro.download.core.DownloadTask;
import com.jalriro.download.core.Plan;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FilenameUtils;

import base.BaseActivity;
import util.FileUtil;
import util.FilePicker;
import util.TaskRunner;

/**
 * Copies a task directory tree into a new directory, named after the task's file, inside a
 * directory the user picks.
 */
public final class TaskExporter {

    public static void export(BaseActivity activity, long taskId) {
        FilePicker.pickDirectory(activity, uri -> {
            if (uri == null) {
                Toast.makeText(activity, "failed to access dir", Toast.LENGTH_SHORT).show();
                return;
            }
            TaskRunner.TaskOptions options = new TaskRunner.TaskOptions();
            options.showLoading = true;
            TaskRunner.execute(activity, options, new TaskRunner.Task() {
                @Override
                public Object doInBackground(TaskRunner.TaskContext context) {
                    Plan plan = Plan.getPlan(taskId);
                    String name = plan != null ? FilenameUtils.getBaseName(plan.fileName) : String.valueOf(taskId);
                    try {
                        copy(activity, new File(DownloadTask.ensureTaskDir(activity, taskId)),
                                DocumentFile.fromTreeUri(activity, uri).createDirectory(name));
                        return null;
                    } catch (IOException e) {
                        return e;
                    }
                }

                @Override
                public void onPostExecute(Object result) {
                    String text = result instanceof Exception ? "export failed: " + ((Exception) result).getMessage() : "export success";
                    Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
                }
            });
        });
    }

    /**
     * Files are created as application/octet-stream so that no provider changes their names, which
     * the exported playlists refer to.
     */
    private static void copy(Context context, File dir, DocumentFile target) throws IOException {
        if (target == null) {
            throw new IOException("can not create " + dir.getName());
        }
        File[] files = dir.listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (file.isDirectory()) {
                copy(context, file, target.createDirectory(file.getName()));
            } else {
                DocumentFile document = target.createFile("application/octet-stream", file.getName());
                if (document == null) {
                    throw new IOException("can not create " + file.getName());
                }
                FileUtil.copyToUri(context, file, document.getUri(), null);
            }
        }
    }
}
