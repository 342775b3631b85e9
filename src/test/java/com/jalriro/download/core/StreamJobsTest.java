/*
 * Drives the HLS, DASH and YouTube jobs through the main activity's downloads tab, then checks the
 * saved files with an external ffprobe run. Each test instance gets fresh storage and a launched
 * MainActivity from its field initializers. add records the task id that waitFor, click and the
 * @After stop all act on. resolution stores the started-for-result intent in started, and ok uses
 * that intent to hand the screen's result back, so ok must follow the matching resolution call.
 */
package com.jalriro.download.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.jalriro.common.proxy.ProxyHostActivity;
import com.jalriro.common.util.KeyValueUtil;
import com.jalriro.download.api.DownloadInfo;
import com.jalriro.download.component.TaskListView;
import com.jalriro.juicer.view.JListView;
import com.jalriro.tikcap.R;
import com.jalriro.tikcap.TestHost;
import com.jalriro.tikcap.main.MainActivity;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import app.PremiumHelper;
import app.UserStore;
import app.download.manager.DownloadController;
import core.AppInitializer;
import screens.PremiumPrompt;
import standin.LiveSiteServer;

/**
 * The HLS, DASH and YouTube jobs, each from the app's start through the downloads tab.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamJobsTest {
    @Rule
    public final TestRule host = TestHost.endActivities();

    File storage = TestHost.storage();
    MainActivity activity = TestHost.launch();
    /**
     * The intent last started for a result. It is written by resolution and by the export test and
     * read by ok, so it always refers to the latest screen opened.
     */
    IntentForResult started;
    /**
     * Id of the task most recently added. When a test calls add twice, as youtubeVideoAndAudioOnly
     * does, later waits, clicks and the final stop all act on the second task.
     */
    long id;

    @After
    public void stopTask() {
        // Runs after every test and stops only the last added task.
        DownloadController.stopTask(activity, id);
        TestHost.deliverServices();
    }

    /** Adds a task as the live dialog does and shows the downloads tab. */
    void add(String url) {
        ((ViewGroup) activity.findViewById(R.id.tab)).getChildAt(2).performClick();
        // The third child of the tab bar is clicked first so the downloads tab is showing when the
        // task is added. The location comes from the stored DownloadLocation value, or null if
        // none is stored.
        DownloadInfo info = new DownloadInfo("clip.mp4", url);
        info.location = KeyValueUtil.getString("DownloadLocation", null);
        id = DownloadController.addTask(activity, info);
    }

    Plan waitFor(String status) {
        // Polls for up to 60 s, then returns a fresh read of the plan so callers can check its
        // type or remark.
        TestHost.waitUntil(() -> status.equals(Plan.getPlan(id).status), 60000);
        return Plan.getPlan(id);
    }

    /** Clicks a button of the task's row in the downloads tab. */
    void click(int buttonId) {
        // Searches the whole window for the task list and calls getData on it before the adapter
        // is read.
        TaskListView tasks = find(activity.getWindow().getDecorView(), TaskListView.class);
        tasks.getData();
        JListView list = tasks.getListView();
        // Clicks the button in every row whose id matches. The visibility assertion makes a hidden
        // button fail the test instead of being clicked silently.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).data.getLongValue("id") == id) {
                View button = list.getAdapter().getView(i, null, list).findViewById(buttonId);
                assertEquals(View.VISIBLE, button.getVisibility());
                button.performClick();
            }
        }
    }

    /**
     * Depth-first search that checks the view itself before its children and returns the first
     * match in child order. It returns null if nothing matches; a non-ViewGroup ends the loop at
     * once.
     */
    static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** The resolution screen of the task, as the system would start it. */
    ProxyHostActivity resolution() {
        // Waits for the task to ask for a resolution and presses the row's resolution button. It
        // then builds the requested ProxyHostActivity from the captured intent, as the system
        // would.
        waitFor("Resolution");
        click(R.id.resolution);
        started = shadowOf(activity).getNextStartedActivityForResult();
        return Robolectric.buildActivity(ProxyHostActivity.class, started.intent).setup().get();
    }

    /** Presses the screen's OK and hands its result back to the downloads tab. */
    void ok(ProxyHostActivity screen) {
        ArrayList<View> ok = new ArrayList<>();
        // findViewsWithText matches any view whose text contains "OK", ignoring case; the first
        // match is the one pressed.
        screen.getWindow().getDecorView().findViewsWithText(ok, "OK", View.FIND_VIEWS_WITH_TEXT);
        ok.get(0).performClick();
        // Passes the screen's result code and data back to the main activity, keyed by the intent
        // that resolution captured.
        shadowOf(activity).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** ffprobe's entries of each stream of the saved file, e.g. "video,320 audio". */
    String probe(String name, String entries) throws Exception {
        // Runs ffprobe found on the PATH. With csv=p=0, each stream prints as one line without a
        // section name; the lines are then joined with spaces. Because error output is merged in,
        // an ffprobe failure shows up in the compared string.
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", entries, "-of", "csv=p=0",
                new File(storage, name).getPath()).redirectErrorStream(true).start();
        return new String(p.getInputStream().readAllBytes()).trim().replace("\n", " ");
    }

    @Test
    public void hlsMasterVariantWithAudio() throws Exception {
        add(TestHost.liveSite().url("/hls/master.m3u8"));
        ProxyHostActivity screen = resolution();
        ListView videos = screen.findViewById(R.id.video_list);
        // The master playlist offers two video variants and one audio rendition. The variant at
        // position 1 is chosen, which yields the 320-wide video.
        assertEquals(2, videos.getCount());
        assertEquals(1, ((ListView) screen.findViewById(R.id.audio_list)).getCount());
        videos.performItemClick(null, 1, 1);
        // two subtitles whose names begin alike, one and two cues, each kept as its own stream
        ListView subtitles = screen.findViewById(R.id.subtitle_list);
        subtitles.performItemClick(null, 0, 0);
        subtitles.performItemClick(null, 1, 1);
        ok(screen);
        waitFor("Finish");
        assertEquals("video,320 audio subtitle,N/A subtitle,N/A", probe("clip.mp4", "stream=codec_type,width"));
        assertTrue(probe("clip.mp4", "stream=codec_type,nb_frames").endsWith("subtitle,2 subtitle,4"));
    }

    @Test
    public void hlsMediaPlaylist() throws Exception {
        add(TestHost.liveSite().url("/hls/media.m3u8"));
        // A media playlist needs no resolution step and finishes directly with type 2.
        assertEquals(2, waitFor("Finish").type);
        assertEquals("video,160 audio", probe("clip.mp4", "stream=codec_type,width"));
    }

    /** Records a live stream of the given kind until Finish, or until auto-end once the site stops answering. */
    void live(String ext, boolean autoEnd) throws Exception {
        // Both settings are set through DownloadController before the task starts. A private
        // LiveSiteServer is started, so stopping it leaves the shared liveSite running.
        DownloadController.setLiveAutoEnd(autoEnd);
        DownloadController.setLiveTimeoutMillis(1000);
        LiveSiteServer site = LiveSiteServer.start();
        add(site.url("/live/tiktok/rec_480p." + ext));
        // A DASH live stream first stops at the resolution screen, which is accepted with its
        // defaults.
        if (ext.equals("mpd")) ok(resolution());
        // Waits until the progress text exists and no longer starts with "0 ", meaning some data
        // has been recorded.
        TestHost.waitUntil(() -> {
            String progress = Plan.getPlan(id).progressText;
            return progress != null && !progress.startsWith("0 ");
        }, 30000);
        // In auto-end mode, stopping the site makes the task end by itself; otherwise the row's
        // merge button ends the recording.
        if (autoEnd) site.stop();
        else click(R.id.merge);
        Plan plan = waitFor("Finish");
        site.stop();
        // The expected types, 6 for mpd and 3 for m3u8, are the same ones DefaultTaskTest expects
        // for these live paths.
        assertEquals(ext.equals("mpd") ? 6 : 3, plan.type);
        assertEquals("video audio", probe("clip.mp4", "stream=codec_type"));
    }

    @Test
    public void hlsLiveUntilFinish() throws Exception {
        live("m3u8", false);
    }

    @Test
    public void hlsLiveUntilAutoEnd() throws Exception {
        live("m3u8", true);
    }

    @Test
    public void mpdLiveUntilFinish() throws Exception {
        live("mpd", false);
    }

    @Test
    public void aesNeedsPremium() throws Exception {
        add(TestHost.liveSite().url("/hls/enc.m3u8"));
        // Without premium, the encrypted playlist fails at once with this remark.
        assertEquals("only pro version allow to download encrypted m3u8", waitFor("Failed").remark);
        // premium through the app: sign in, buy, the server marks the order paid, premium check
        AppInitializer.logoutAndLogin(activity);
        Dialog login = ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.loginAccount)).setText("hls@example.com");
        ((EditText) login.findViewById(R.id.loginPassword)).setText("secret");
        login.findViewById(R.id.loginSignin).performClick();
        TestHost.waitUntil(() -> UserStore.getUserInfo() != null, 10000);
        PremiumPrompt.show(activity);
        ShadowDialog.getLatestDialog().findViewById(R.id.premiumBuy).performClick();
        // A one-element array lets the wait lambda store the payment url it finds.
        String[] pay = {null};
        TestHost.waitUntil(() -> {
            Intent next = shadowOf(activity).getNextStartedActivity();
            // Each poll takes the next started activity. Ones without a "url" extra are used up
            // and skipped.
            return next != null && (pay[0] = next.getStringExtra("url")) != null;
        }, 10000);
        // The last path segment of the payment url is the order marked as paid, e.g. ".../abc"
        // gives "abc".
        TestHost.appServer().markPaid(pay[0].substring(pay[0].lastIndexOf('/') + 1));
        // Once premium is checked, the callback reinitializes the download engine. The failed task
        // is then restarted with the row's start button.
        PremiumHelper.checkPremium(activity, premium -> AppInitializer.initDownloadEngine(activity));
        TestHost.waitUntil(PremiumHelper::isPremium, 10000);
        click(R.id.start);
        waitFor("Finish");
        assertEquals("video,160 audio", probe("clip.mp4", "stream=codec_type,width"));
    }

    @Test
    public void mpdStatic() throws Exception {
        add(TestHost.liveSite().url("/dash/static.mpd"));
        ProxyHostActivity screen = resolution();
        assertEquals(1, ((ListView) screen.findViewById(R.id.video_list)).getCount());
        assertEquals(1, ((ListView) screen.findViewById(R.id.audio_list)).getCount());
        ok(screen);
        assertEquals(5, waitFor("Finish").type);
        assertEquals("video,160 audio", probe("clip.mp4", "stream=codec_type,width"));
    }

    /**
     * Opens the row's overflow popup and fires its listener for every item whose title equals the
     * given text exactly. If no title matches, nothing happens.
     */
    void menu(String item) {
        click(R.id.more);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < menu.getMenu().size(); i++) {
            if (menu.getMenu().getItem(i).getTitle().toString().equals(item)) {
                shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(i));
            }
        }
    }

    @Test
    public void exportAndShareFiles() throws Exception {
        add(TestHost.liveSite().url("/dash/static.mpd"));
        // Export needs only the parsed manifest, so the task is left waiting in Resolution.
        waitFor("Resolution");
        menu("Export");
        started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, started.intent.getAction());
        // The document-tree request is answered with the stored DownloadLocation uri, so the
        // export lands under storage as clip/manifest.mpd.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse(KeyValueUtil.getString("DownloadLocation", null))));
        TestHost.waitUntil(() -> new File(storage, "clip/manifest.mpd").exists(), 10000);
        menu("Share File");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The share chooser wraps the send intent in EXTRA_INTENT. Exactly one file is expected,
        // and it must hold the MPD manifest.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        List<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, files.size());
        try (InputStream in = activity.getContentResolver().openInputStream(files.get(0))) {
            assertTrue(new String(in.readAllBytes()).contains("<MPD"));
        }
    }

    ProxyHostActivity youtube(String id) {
        add(TestHost.liveSite().url("/youtube/watch?v=" + id));
        ProxyHostActivity screen = resolution();
        ListView videos = screen.findViewById(R.id.video_list);
        // The video list is filled after the screen opens, so it is polled for up to 10 s until
        // both entries appear. The screen is returned unconfirmed so the caller can set options
        // first.
        TestHost.waitUntil(() -> videos.getCount() == 2, 10000);
        assertEquals(1, ((ListView) screen.findViewById(R.id.audio_list)).getCount());
        return screen;
    }

    @Test
    public void youtubeVideoAndAudioOnly() throws Exception {
        ok(youtube("clip"));
        waitFor("Finish");
        assertEquals("video,320 audio", probe("clip.mp4", "stream=codec_type,width"));
        // The second task, with audio only and audio boost checked, saves clip.mp3 instead of
        // clip.mp4.
        ProxyHostActivity screen = youtube("song");
        ((CompoundButton) screen.findViewById(R.id.audio_only)).setChecked(true);
        ((CompoundButton) screen.findViewById(R.id.boost_audio)).setChecked(true);
        ok(screen);
        waitFor("Finish");
        assertEquals("320000", probe("clip.mp3", "stream=bit_rate"));
    }
}
