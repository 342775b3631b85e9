package util;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.function.Consumer;

/**
 * Asks for the notification permission that download notifications need from SDK 33 on, and
 * reports whether it is granted.
 */
public final class ServiceChannel {

    public static void start(FragmentActivity activity, Consumer<Boolean> result) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            result.accept(true);
            return;
        }
        PermissionFragment fragment = new PermissionFragment();
        fragment.result = result;
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "ServiceChannel").commitAllowingStateLoss();
    }

    /**
     * Headless fragment that receives the permission answer, then removes itself.
     */
    public static class PermissionFragment extends Fragment {
        Consumer<Boolean> result;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (savedInstanceState == null) {
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (result != null) {
                result.accept(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
            }
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
