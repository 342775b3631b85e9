package util;

import android.app.Activity;
import android.app.Dialog;

/**
 * Runs a task's doInBackground on its own thread and then its onPostExecute on the main thread.
 * An exception thrown by doInBackground is passed to onPostExecute as the result.
 */
public final class TaskRunner {

    public static void execute(Activity activity, TaskOptions options, Task task) {
        Dialog loading = options.showLoading ? DialogUtils.showLoading(activity) : null;
        TaskContext context = new TaskContext();
        new Thread(() -> {
            Object result;
            try {
                result = task.doInBackground(context);
            } catch (Exception e) {
                result = e;
            }
            Object value = result;
            ThreadUtils.runOnUiThread(activity, () -> {
                if (loading != null) {
                    DialogUtils.dismiss(loading);
                }
                task.onPostExecute(value);
            });
        }).start();
    }

    public static class Task {
        public Object doInBackground(TaskContext context) {
            return null;
        }

        public void onPostExecute(Object result) {
        }
    }

    public static class TaskContext {
    }

    public static class TaskOptions {
        /**
         * Shows the loading dialog while the task runs.
         */
        public boolean showLoading = false;
    }
}
