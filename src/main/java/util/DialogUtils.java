package util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Dialogs of the app, all android.app.Dialog: layout dialogs, confirm, input, tip, loading, and
 * a popup menu anchored to a view.
 */
public final class DialogUtils {

    /**
     * A dialog whose content is the layout; it is shown by {@link #show}.
     */
    public static Dialog createDialog(Activity activity, int layoutRes) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layoutRes);
        // Full width, so the layout does not depend on the theme's minimum dialog width.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return dialog;
    }

    public static void show(Dialog dialog) {
        dialog.show();
    }

    public static void dismiss(Dialog dialog) {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * OK gives true; Cancel gives false.
     */
    public static void confirm(Activity activity, String message, Consumer<Boolean> callback) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton("OK", (d, which) -> callback.accept(true))
                .setNegativeButton("Cancel", (d, which) -> callback.accept(false))
                .show();
    }

    /**
     * Asks for a text, starting from initial. OK gives true and the text; Cancel gives false and
     * null.
     */
    public static void input(Activity activity, String title, String initial, InputCallback callback) {
        EditText edit = new EditText(activity);
        edit.setId(android.R.id.edit);
        edit.setSingleLine();
        edit.setText(initial);
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(edit)
                .setPositiveButton("OK", (d, which) -> callback.onResult(true, edit.getText().toString()))
                .setNegativeButton("Cancel", (d, which) -> callback.onResult(false, null))
                .show();
    }

    public static void showTip(Activity activity, String text) {
        new AlertDialog.Builder(activity)
                .setMessage(text)
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * A shown loading dialog that the user cannot cancel; it is closed with {@link #dismiss}.
     */
    public static Dialog showLoading(Activity activity) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(new ProgressBar(activity));
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    public static PopupMenu popupMenu(Activity activity, View anchor) {
        return new PopupMenu(activity, anchor);
    }

    /**
     * A list of labelled actions shown next to an anchor view.
     */
    public static class PopupMenu {
        private final android.widget.PopupMenu menu;
        private final List<Runnable> actions = new ArrayList<>();

        PopupMenu(Activity activity, View anchor) {
            menu = new android.widget.PopupMenu(activity, anchor);
            // Each item's id is its index in actions.
            menu.setOnMenuItemClickListener(item -> {
                actions.get(item.getItemId()).run();
                return true;
            });
        }

        public void addItem(String label, Runnable action) {
            menu.getMenu().add(0, actions.size(), actions.size(), label);
            actions.add(action);
        }

        public void show() {
            menu.show();
        }
    }

    /**
     * Answer of {@link #input}.
     */
    public static class InputCallback {
        public void onResult(boolean ok, String value) {
        }
    }
}
