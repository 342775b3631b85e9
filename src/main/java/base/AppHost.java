package base;

import android.app.Activity;
import android.app.Application;

import com.jalriro.common.util.KeyValueUtil;

import util.DbUtils;

/**
 * Base application: sets up the key-value settings and the database before anything else runs.
 */
public abstract class AppHost extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        KeyValueUtil.init(this);
        DbUtils.init(this);
    }

    /**
     * The activity the app starts with; subclasses name their own.
     */
    public abstract Class<? extends Activity> getLaunchActivity();

    /**
     * Called by an activity before its super.onCreate; the app-wide state it needs is already set
     * up in onCreate, so nothing more is done here.
     */
    public void prepareActivity() {
    }
}
