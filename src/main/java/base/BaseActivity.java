package base;

import android.content.Intent;
import android.util.SparseArray;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of every activity of the app: typed view lookup and results delivered to callbacks.
 */
public class BaseActivity extends AppCompatActivity {
    private final SparseArray<ActivityResultCallback> callbacks = new SparseArray<>();
    private int nextRequestCode = 1;

    public <T> T findView(int id, Class<T> type) {
        return type.cast(findViewById(id));
    }

    /**
     * Each call gets its own request code, so several requests may be pending at once.
     */
    public <T> void startForResult(ActivityResultCallback<T> callback) {
        // FragmentActivity only accepts request codes of 16 bits.
        int requestCode = nextRequestCode;
        nextRequestCode = nextRequestCode % 0xffff + 1;
        callbacks.put(requestCode, callback);
        startActivityForResult(callback.createIntent(this), requestCode);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ActivityResultCallback callback = callbacks.get(requestCode);
        if (callback == null) {
            return;
        }
        callbacks.remove(requestCode);
        boolean ok = resultCode == RESULT_OK;
        callback.onActivityResult(ok, ok ? callback.parseResult(resultCode, data) : null);
    }
}
