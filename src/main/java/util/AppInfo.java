package util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;

/**
 * Facts about the installed app: its directories, manifest meta-data and version.
 */
public final class AppInfo {

    /**
     * The app's external files directory of this type, or the internal one when no external
     * storage is mounted.
     */
    public static File getExternalDir(Context context, String dirType) {
        File dir = context.getExternalFilesDir(dirType);
        return dir != null ? dir : new File(context.getFilesDir(), dirType);
    }

    public static String getMetaData(Context context, String key, String def) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData != null && info.metaData.containsKey(key) ? info.metaData.getString(key) : def;
        } catch (PackageManager.NameNotFoundException e) {
            return def;
        }
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? "" : info.versionName;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
