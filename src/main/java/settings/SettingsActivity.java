/*
 * Shows settings for the account, download folder and live recording, and writes changes through
 * DownloadController. refreshUserInfo fills every view from UserStore, DownloadDirectory and the
 * current download engine's config; it runs on each resume and after a folder is picked. Sign-in
 * goes through AppInitializer.checkLogin, which either prompts for login or opens the account
 * page, and the values shown are re-read when the user comes back.
 */
package settings;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.documentfile.provider.DocumentFile;

import app.SplashActivity;
import app.UserStore;
import app.download.manager.DownloadController;
import app.download.manager.DownloadDirectory;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.jalriro.base.core.dto.UserInfo;
import com.jalriro.common.proxy.ProxyActivity;
import com.jalriro.juicer.view.JShapeableImageView;
import com.jalriro.tikcap.R;

import core.AppInitializer;

import screens.AboutActivity;

import util.DialogUtils;

public final class SettingsActivity extends SplashActivity {
    private TextView downloadLocationView;
    private SwitchCompat liveAutoEndSwitch;
    private TextView liveTimeoutView;
    private TextView nameView;
    private TextView accountView;
    private JShapeableImageView headImage;


    private void refreshUserInfo() {
        UserInfo user = UserStore.getUserInfo();
        // Signed-out defaults are set first and replaced only when a user exists, so a sign-out
        // elsewhere shows the defaults on the next resume.
        nameView.setText("Sign in");
        accountView.setText("Purchasing Premium version you need login first");
        headImage.setImageResource(R.drawable.base_user_default);
        if (user != null) {
            nameView.setText(user.name);
            accountView.setText(user.account);
            Glide.with(getContext().getApplicationContext())
                    .load(user.photoUrl)
                    .transition(new DrawableTransitionOptions().crossFade(200))
                    .into(headImage);
        }

        DocumentFile df = DownloadDirectory.getDownloadDirectory(this.getContext());
        downloadLocationView.setText(DownloadDirectory.getDirectoryName(df));

        // The config is read from the engine currently set on DownloadController, so an engine
        // rebuilt after a premium change is reflected here.
        liveAutoEndSwitch.setChecked(DownloadController.getService().getConfig().liveAutoEnd);
        // Stored in milliseconds and shown in seconds: 30000 shows as 30.
        liveTimeoutView.setText(String.valueOf(DownloadController.getService().getConfig().timeoutMillis / 1000));
    }


    /**
     * The chosen folder itself is not used; the whole page refreshes and reads the saved folder's
     * name again.
     */
    private void onDownloadDirChosen(DocumentFile df) {
        refreshUserInfo();
    }

    public static void launch(Context context) {
        context.startActivity(ProxyActivity.createIntent(context, SettingsActivity.class));
    }

    public void about(View v) {
        AboutActivity.launch(getContext());
    }

    public void downloadLocation(View v) {
        DownloadDirectory.pickDirectory(
                getActivity(),
                true,
                this::onDownloadDirChosen
        );
    }

    public void liveTimeout(View v) {
        DialogUtils.input(this.getActivity(), "timeout seconds", liveTimeoutView.getText().toString(), new DialogUtils.InputCallback() {
            @Override
            public void onResult(boolean confirmed, String value) {
                if (confirmed){
                    try {
                        // Input must parse as a positive whole number of seconds: 45 stores 45000
                        // ms and shows 45, while 0, -5 or 1.5 show the error toast.
                        long num = Long.parseLong(value);
                        if (num <= 0) {
                            Toast.makeText(getActivity(), "error value", Toast.LENGTH_SHORT).show();
                        } else {
                            DownloadController.setLiveTimeoutMillis(1000 * num);
                            SettingsActivity.this.liveTimeoutView.setText( "" + num);
                        }
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), "error value", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.setting);
        // Views are looked up here once; refreshUserInfo in onResume depends on them being set.
        downloadLocationView = getView(R.id.downloadLocation, TextView.class);
        liveAutoEndSwitch = getView(R.id.liveAutoEnd, SwitchCompat.class);
        liveTimeoutView = getView(R.id.liveTimeoutSeconds, TextView.class);
        nameView = getView(R.id.name, TextView.class);
        accountView = getView(R.id.account, TextView.class);
        headImage = getView(R.id.head, JShapeableImageView.class);
    }

    protected void onResume() {
        super.onResume();
        refreshUserInfo();
        // The listener is set after refreshUserInfo, so the first setChecked does not trigger
        // setLiveAutoEnd; on later resumes the earlier listener is still attached and writes back
        // the value just read.
        liveAutoEndSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DownloadController.setLiveAutoEnd(isChecked);
            }
        });
    }

    public void showLiveTimeoutTip(View v) {
        DialogUtils.showTip(this.getActivity(), getString(R.string.tincat_setting_livetimeout_tip));
    }

    public void signin(View v) {
        AppInitializer.checkLogin(this.getActivity());
    }
}
