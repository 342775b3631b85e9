package util;

import android.content.Context;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.query.From;

import java.util.List;

/**
 * Database access over ActiveAndroid; init runs once per process from AppHost.onCreate.
 */
public final class DbUtils {

    public static void init(Context context) {
        ActiveAndroid.initialize(context);
    }

    /**
     * Returns null when no row matches.
     */
    public static <T extends Model> T queryFirst(From from) {
        return from.executeSingle();
    }

    public static <T extends Model> List<T> queryList(From from) {
        return from.execute();
    }

    public static void insert(Model model) {
        model.save();
    }

    public static void update(Model model) {
        model.save();
    }

    public static void delete(From from) {
        from.execute();
    }
}
