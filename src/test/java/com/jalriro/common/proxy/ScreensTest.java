/*
 * Tests screens that run inside ProxyHostActivity. The app starts an intent carrying a proxyClass
 * extra, and each test builds the host activity from it by hand. One test sets the live timeout in
 * settings and checks which inputs are refused. The other opens the MPD and YouTube resolution
 * screens, chooses on one and backs out of the other, then delivers both results to the main
 * activity. The class runs in native graphics mode, so button line counts come from real text
 * layout.
 */
package com.jalriro.common.proxy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.resolution.MpdResolutionActivity;
import app.resolution.YtResolutionActivity;

import com.jalriro.common.util.KeyValueUtil;
import com.jalriro.download.mpd.Mpd;
import com.jalriro.download.yt.YtResolutionInfo;
import com.jalriro.juicer.view.JListView;
import com.jalriro.tikcap.R;
import com.jalriro.tikcap.TestHost;
import com.jalriro.tikcap.main.MainActivity;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import settings.SettingsActivity;

/** The proxied settings and resolution screens; results come back through startForResult. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {
    @Rule
    public final TestRule host = TestHost.endActivities();

    /** Builds the host of the next screen the app started. */
    private static Activity next() {
        // Skips started intents without a proxyClass extra, such as other activities launched
        // along the way.
        Intent started;
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (!started.hasExtra("proxyClass"));
        // setup runs create, start and resume, so the proxied screen's views exist when this
        // returns.
        return Robolectric.buildActivity(ProxyHostActivity.class, started).setup().get();
    }

    private static ListView list(Activity a, int id, int rows) {
        ListView list = a.findViewById(id);
        // Waits for up to 10 seconds, since the rows appear after the screen is set up.
        TestHost.waitUntil(() -> list.getCount() == rows, 10000);
        return list;
    }

    /** Every shown button keeps its label on one line. */
    private static void readable(View view) {
        // Runs pending main-thread work first so layout and line counts are current.
        shadowOf(Looper.getMainLooper()).idle();
        if (view instanceof Button && view.isShown()) {
            // The button's label is the assertion message, so a failure names the button whose
            // text wraps.
            assertEquals(((Button) view).getText().toString(), 1, ((Button) view).getLineCount());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                readable(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static Activity shown(Activity a, int id) {
        assertTrue(a.findViewById(id).isShown());
        readable(a.getWindow().getDecorView());
        return a;
    }

    @Test
    public void settingsLiveTimeoutTakesOnlyPositiveSeconds() {
        SettingsActivity.launch(TestHost.launch());
        Activity settings = next();
        TextView seconds = settings.findViewById(R.id.liveTimeoutSeconds);
        // Four inputs in turn: 0 and abc are refused with an error toast, 45 is accepted, and 30
        // is cancelled with the negative button, so 45 stays stored.
        for (String value : new String[]{"0", "abc", "45", "30"}) {
            // Clears the last toast so that a null toast means none was shown in this round.
            ShadowToast.reset();
            settings.getWindow().getDecorView().findViewWithTag("click:liveTimeout").performClick();
            AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) input.findViewById(android.R.id.edit)).setText(value);
            input.getButton(value.equals("30") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            boolean set = value.equals("45") || value.equals("30");
            assertEquals(set ? null : "error value", ShadowToast.getTextOfLatestToast());
            // The setting is stored in milliseconds, 45 seconds as 45000, with 60000 before any
            // change.
            assertEquals(set ? 45000 : 60000, KeyValueUtil.getLong("Live_Timeout_Millis", 60000));
            assertEquals(set ? "45" : "60", seconds.getText().toString());
        }
    }

    @Test
    public void resolutionScreensOpenAndAnswerTheirRequestParsedOnlyOnOk() throws Exception {
        MainActivity main = TestHost.launch();
        List<Object> results = new ArrayList<>();
        String mpdUrl = TestHost.liveSite().url("/dash/static.mpd");
        // The manifest is fetched from the test site and parsed before the screen opens, and any
        // answer is added to results.
        MpdResolutionActivity.selectResolution(main, Mpd.parse(mpdUrl, IOUtils.toString(new URL(mpdUrl), "utf-8")), results::add);
        Activity mpd = next();
        list(mpd, R.id.video_list, 1);
        shown(mpd, R.id.audio_list);
        // Request codes are read from the main activity so each result can later be delivered by
        // hand.
        int mpdRequest = shadowOf(main).getNextStartedActivityForResult().requestCode;
        YtResolutionActivity.startForResult(main, new File("page"), TestHost.liveSite().url("/youtube/watch?v=a"), results::add);
        Activity yt = next();
        int ytRequest = shadowOf(main).getNextStartedActivityForResult().requestCode;
        JListView videos = (JListView) list(yt, R.id.video_list, 2);
        shown(yt, R.id.audio_only);
        // Picks the second video row; OK then ends the YouTube screen with that choice.
        videos.performItemClick(null, 1, 1);
        yt.getWindow().getDecorView().findViewWithTag("click:ok").performClick();
        // Backing out ends the MPD screen without a choice.
        mpd.onBackPressed();
        assertTrue(mpd.isFinishing());
        shadowOf(main).callOnActivityResult(mpdRequest, shadowOf(mpd).getResultCode(), shadowOf(mpd).getResultIntent());
        // The MPD result added nothing to results.
        assertTrue(results.isEmpty());
        shadowOf(main).callOnActivityResult(ytRequest, shadowOf(yt).getResultCode(), shadowOf(yt).getResultIntent());
        // The YouTube answer carries the chosen row's url as its videoUrl.
        assertEquals(videos.getAdapter().getItem(1).data.getString("url"), ((YtResolutionInfo) results.get(0)).videoUrl);
    }
}
