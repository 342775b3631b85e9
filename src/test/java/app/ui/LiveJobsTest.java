/*
 * Exercises the Home tab of a launched main activity. A URL typed into the search field is
 * submitted with the search IME action, and the resulting live dialog lists the streams found on
 * the test live site. Helpers search and wait for a new dialog or a toast, click a view in the
 * dialog or in one of its rows, and read the playlist handed to the video player. The tests cover
 * the found streamer, empty and unreachable input, playback, offline streamers, downloads, follows
 * and the app grid.
 */
package app.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.TextView;

import com.jalriro.common.activity.CommonWebActivity;
import com.jalriro.download.core.Plan;
import com.jalriro.juicer.view.JGridView;
import com.jalriro.juicer.view.JListView;
import com.jalriro.player.VideoPlayerActivity;
import com.jalriro.tikcap.R;
import com.jalriro.tikcap.TestHost;
import com.jalriro.tikcap.entity.Follow;
import com.jalriro.tikcap.main.MainActivity;

import java.io.File;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.FolderDocumentsProvider;

/** Home tab: a live URL typed and searched, and the live dialog's buttons. */
@RunWith(RobolectricTestRunner.class)
public class LiveJobsTest {
    @Rule
    public final TestRule host = TestHost.endActivities();

    /**
     * JUnit makes a new instance for each test method, so each test gets its own freshly launched
     * activity.
     */
    MainActivity activity = TestHost.launch();

    Dialog search(String path) {
        Dialog before = ShadowDialog.getLatestDialog();
        TextView edit = activity.findViewById(R.id.urlEdit);
        // A null path types a single space, which must count as an empty field, and the wait below
        // then ends at once.
        edit.setText(path == null ? " " : TestHost.liveSite().url(path));
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Waits for a toast, or for a stream-list dialog that differs from the one seen before.
        // The comparison keeps an older dialog from ending the wait.
        TestHost.waitUntil(() -> path == null || ShadowToast.getLatestToast() != null
                || ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().findViewById(R.id.list) != null, 10000);
        return ShadowDialog.getLatestDialog();
    }

    static void click(Dialog d, int row, int id) {
        JListView list = d.findViewById(R.id.list);
        (row < 0 ? d.findViewById(id) : list.getAdapter().getView(row, null, list).findViewById(id)).performClick();
    }

    String played() {
        Intent i = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), i.getComponent().getClassName());
        // The list extra is the text form of the playlist handed to the player.
        return i.getStringExtra("list");
    }

    @Test
    public void searchShowsStreamerRoomAndStreams() {
        Dialog d = search("/tiktok/@alice/live");
        ArrayList<View> found = new ArrayList<>();
        d.getWindow().getDecorView().findViewsWithText(found, "Alice", View.FIND_VIEWS_WITH_TEXT);
        // findViewsWithText matches any text containing Alice, so both the name view and the title
        // view are found, in that order.
        assertEquals("[Alice, Alice live on tiktok]", found.stream().map(v -> ((TextView) v).getText()).toList().toString());
        JListView list = d.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        // Row 0 of the two streams is the 480p one.
        assertEquals("480p", list.getAdapter().getItem(0).data.getString("resolution"));
    }

    @Test
    public void emptyFieldDoesNothing() {
        // A blank field opens no dialog and shows no toast.
        assertNull(search(null));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void unreachablePageFails() {
        search("/nowhere");
        assertEquals("resolve live failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playRowOrFirstStream() {
        Dialog d = search("/bigo/carol");
        click(d, 1, R.id.play);
        // Row 1 plays carol's 720p FLV stream with an empty headers object in the list. The
        // dialog's own play button takes the first stream, the 480p m3u8.
        assertTrue(played().matches(".*\"headers\":\\{}.*carol_720p.flv.*"));
        click(d, -1, R.id.play);
        assertTrue(played().contains("carol_480p.m3u8"));
    }

    @Test
    public void offlineStreamer() {
        TestHost.liveSite().setOnline("liveme", "dave", false);
        click(search("/liveme/dave"), -1, R.id.play);
        // Playing an offline streamer's stream shows a toast instead of starting the player.
        assertEquals("the streamer is offline", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadAsksDirAndNamesAfterPlatform() {
        // With no stored location, the download button first starts a directory pick, which is
        // answered with a registered folder's tree URI.
        click(search("/twitch/erin"), 0, R.id.download);
        Uri tree = FolderDocumentsProvider.register(new File(activity.getFilesDir(), "picked"));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(tree));
        Plan plan = Plan.getPlanList().get(0);
        // The streamer is not followed here, so the file name begins with the platform's name and
        // the plan's location lies under the picked tree.
        assertTrue(plan.fileName.startsWith("Twitch_"));
        assertTrue(plan.locationUri.startsWith(tree.toString()));
    }

    @Test
    public void followStoresStreamerAndNamesDownloads() {
        TestHost.storage();
        Dialog d = search("/tiktok/@frank/live");
        click(d, -1, R.id.add);
        // The follow is stored under the lower-case author id, with the display name as nickname.
        assertEquals("Frank", Follow.getByAuthorId(Follow.Type_Tiktok, "frank").nickname);
        click(d, 1, R.id.download);
        // Once the streamer is followed, downloads are named after the nickname instead of the
        // platform.
        assertTrue(Plan.getPlanList().get(0).fileName.startsWith("Frank_"));
    }

    @Test
    public void appGridOpensWebPage() {
        JGridView grid = activity.findViewById(R.id.grid);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        CommonWebActivity web = Robolectric.buildActivity(CommonWebActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // Grid item 0 starts the in-app web activity. It is built from the started intent and must
        // load the TikTok live page.
        assertEquals("https://www.tiktok.com/live", shadowOf((WebView) web.findViewById(R.id.web)).getLastLoadedUrl());
    }
}
