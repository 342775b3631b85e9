package util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.function.Consumer;

import base.ActivityResultCallback;
import base.BaseActivity;

/**
 * The system directory picker.
 */
public final class FilePicker {
    /**
     * The callback gets the picked tree Uri, or null when nothing was picked.
     */
    public static void pickDirectory(BaseActivity activity, Consumer<Uri> callback) {
        activity.startForResult(new ActivityResultCallback<Uri>() {
            @Override
            public Intent createIntent(Context context) {
                return new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            }

            @Override
            public Uri parseResult(int resultCode, Intent data) {
                return data != null ? data.getData() : null;
            }

            @Override
            public void onActivityResult(boolean ok, Uri result) {
                callback.accept(result);
            }
        });
    }
}
