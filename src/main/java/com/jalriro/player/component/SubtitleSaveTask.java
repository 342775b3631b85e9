/*
 * Background task that parses the subtitle, shifts it by the dialog's offset and writes the text
 * to the app-private file "subtitle". It returns that file's Uri, or the caught exception. On
 * completion it closes the dialog, then passes the Uri to the consumer or toasts the error
 * message.
 */
package com.jalriro.player.component;

import android.app.Dialog;
import android.net.Uri;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.function.Consumer;

import org.apache.commons.io.FileUtils;

import player.Subtitle;
import util.DialogUtils;
import util.FileUtil;
import util.TaskRunner;

class SubtitleSaveTask extends TaskRunner.Task {
    final SubtitleDialog subtitleDialog;
    final TextView delayView;
    final Dialog dialog;
    final Consumer consumer;
    SubtitleSaveTask(SubtitleDialog subtitleDialog, TextView delayView, Dialog dialog, Consumer consumer) {
        this.subtitleDialog = subtitleDialog;
        this.delayView = delayView;
        this.dialog = dialog;
        this.consumer = consumer;
    }

    @Override
    public Object doInBackground(TaskRunner.TaskContext taskContext) {
        try {
            // The offset is read when the task runs, so it reflects the last button press before
            // confirm.
            long delay = (long) delayView.getTag();

            Subtitle subtitle = Subtitle.parse(subtitleDialog.getActivity(), subtitleDialog.getUri());
            subtitle.shift(delay);
            String text = subtitle.toString();

            // Every export uses the same file name and writes with append false, so each save
            // replaces the previous one.
            File srt = subtitleDialog.getActivity().getFileStreamPath("subtitle");
            FileUtil.prepareFile(srt);
            FileUtils.writeStringToFile(srt, text, "utf-8", false);

            return Uri.fromFile(srt);

        } catch (Exception e){
            // The exception is returned rather than thrown, so onPostExecute can tell failure from
            // a Uri by its type.
            return e;
        }
    }

    @Override
    public void onPostExecute(Object result) {
        DialogUtils.dismiss(dialog);

        if(result instanceof Exception){
            Exception e = (Exception) result;
            Toast.makeText(subtitleDialog.getActivity(), "parse subtitle error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        } else {
            consumer.accept((Uri) result);
        }
    }
}
