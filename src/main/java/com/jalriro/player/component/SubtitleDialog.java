/*
 * Shows a dialog for shifting a loaded SRT subtitle's timing in 100 ms steps, then hands the
 * export to SubtitleSaveTask, which reports the new file's Uri to the caller. The current offset
 * is a Long kept in the delay TextView's tag, which the button handlers and the save task read and
 * write. showSubtitleDialog must run first because it seeds that tag with 0.
 */
package com.jalriro.player.component;

import android.app.Dialog;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.function.Consumer;

import base.BaseActivity;
import com.jalriro.tikcap.R;
import util.DialogUtils;
import util.TaskRunner;

public class SubtitleDialog {
    private BaseActivity activity;

    private Uri uri;

    public SubtitleDialog(BaseActivity activity, Uri uri){
        this.activity = activity;
        this.uri = uri;
    }

    BaseActivity getActivity() {
        return activity;
    }

    Uri getUri() {
        return uri;
    }

    public void showSubtitleDialog(Consumer<Uri> callback){
        // With no subtitle loaded, only a toast appears and the callback is never invoked.
        if(uri == null){
            Toast.makeText(activity, "please load a srt subtitle", Toast.LENGTH_SHORT).show();
            return;
        }

        Dialog dialog = DialogUtils.createDialog(activity, R.layout.subtitle_dialog);
        DialogUtils.show(dialog);
        View view = dialog.getWindow().getDecorView().getRootView();

        TextView delayView = view.findViewById(R.id.delay);
        // Seeds the offset as a Long; every `(long)` cast of this tag relies on that type, and an
        // Integer tag would throw ClassCastException there.
        delayView.setTag(0L);

        view.findViewById(R.id.delayDecrease).setOnClickListener(v -> decreaseDelay(delayView, v));
        view.findViewById(R.id.delayIncrease).setOnClickListener(v -> increaseDelay(delayView, v));
        view.findViewById(R.id.cancel).setOnClickListener(v -> dismissDialog(dialog, v));
        view.findViewById(R.id.okay).setOnClickListener(v -> confirmExport(delayView, dialog, callback, v));
    }

    /**
     * There is no lower bound, so the offset can go negative: from 0 one press gives -100 and the
     * label "-100ms".
     */
    private static void decreaseDelay(TextView delayView, View v) {
        long delay = (long) delayView.getTag();
        delay -= 100;
        delayView.setTag(delay);
        delayView.setText(delay + "ms");
    }

    private static void increaseDelay(TextView delayView, View v) {
        long delay = (long) delayView.getTag();
        delay += 100;
        delayView.setTag(delay);
        delayView.setText(delay + "ms");
    }

    private static void dismissDialog(Dialog dialog, View v) {
        DialogUtils.dismiss(dialog);
    }

    /**
     * The dialog stays open while the task runs with a loading indicator, and is dismissed in the
     * task's post-execute step.
     */
    private void confirmExport(TextView delayView, Dialog dialog, Consumer<Uri> callback, View v) {
        TaskRunner.TaskOptions options = new TaskRunner.TaskOptions();
        options.showLoading = true;

        TaskRunner.execute(activity, options, new SubtitleSaveTask(this, delayView, dialog, callback));
    }
}
