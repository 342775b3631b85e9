package base;

import android.content.Context;
import android.content.Intent;

/**
 * One request for a result, passed to {@link BaseActivity#startForResult}. parseResult runs only
 * when the result code is RESULT_OK; otherwise onActivityResult gets false and null.
 */
public abstract class ActivityResultCallback<T> {
    public abstract Intent createIntent(Context context);

    public abstract T parseResult(int resultCode, Intent data);

    public abstract void onActivityResult(boolean ok, T result);
}
