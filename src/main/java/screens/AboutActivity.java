package screens;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;

import app.PremiumHelper;
import app.SplashActivity;
import app.model.FeatureBundle;

import com.jalriro.common.proxy.ProxyActivity;

import dev.DevTools;

import resources.LayoutIds;
import resources.ThemeColors;
import resources.ViewIds;

import util.AppInfo;
import util.ExternalIntents;

public final class AboutActivity extends SplashActivity {

    /**
     * Counts taps on the developer entry; it stops at 4, so every tap from the fifth on opens the
     * tools.
     */
    private int devClickCount;
    private FeatureBundle appInfo;

    public static void launch(Context context) {
        context.startActivity(ProxyActivity.createIntent(context, AboutActivity.class));
    }

    // developer tools open on the fifth tap
    public void dev(View v) {
        if (devClickCount < 4) {
            devClickCount++;
        } else {
            DevTools.show(getActivity(), null);
        }
    }

    public void feedback(View v) {
        String email = PremiumHelper.getSupportEmail(this.getContext());

        String pkg = this.getContext().getPackageName();
        String code = AppInfo.getVersionCode(this.getContext()) + "";
        String name = AppInfo.getVersionName(this.getContext());
        String cpu = ExternalIntents.getCpuInfo();
        // The body leaves blank lines for the user's text, then lists package, version code,
        // version name and CPU so a report identifies the build.
        String info = "write your feedback here\n\n\n\n\nPackage: " + pkg
                + "\nVersionCode: " + code + "\nVersionName: " + name
                + "\nCPU: " + cpu;
        // The subject is the app subheading followed by Feedback, sent to the support address from
        // PremiumHelper.
        ExternalIntents.sendEmail(getActivity(), email, appInfo.subheading + " Feedback", info);
    }

    public void joinUs(View v) {
        SocialLinksActivity.launch(getActivity());
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(LayoutIds.about);
        this.getActivity().getWindow().setStatusBarColor(this.getActivity().getColor(ThemeColors.primaryColor));
        appInfo = PremiumHelper.getAppInfo(this.getContext());
        this.getView(ViewIds.appName, TextView.class).setText(appInfo.subheading);
        this.getView(ViewIds.version, TextView.class).setText("Version " + AppInfo.getVersionName(this.getContext()));
        this.getView(ViewIds.cpu, TextView.class).setText(ExternalIntents.getCpuInfo());
        // Reads as MAKER MODEL Android RELEASE, with the manufacturer upper-cased.
        this.getView(ViewIds.device, TextView.class).setText(Build.MANUFACTURER.toUpperCase() + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE);
        this.getView(ViewIds.copyright, TextView.class).setText("© " + Calendar.getInstance().get(Calendar.YEAR) + " Example Studio. all rights reserved");
    }

    public void privacy(View v) {
        ExternalIntents.openUrl(this.getContext(), appInfo.iconUrl);
    }

    public void share(View v) {
        ExternalIntents.shareText(getActivity(), "Share " + appInfo.heading, appInfo.linkUrl);
    }
}
