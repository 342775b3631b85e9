/*
 * Runs download tasks end to end from a launched main activity against the test live site. Tasks
 * are added through DownloadController or the live dialog. The tests then wait on each stored
 * Plan's status, compare written files with the served bytes, and drive the downloads tab's rows,
 * menus and dialogs. Helpers switch to the tasks or finished page, wait for row counts, click row
 * views, fire popup items by title, confirm dialogs, answer the directory picker and read posted
 * notifications. Most UI steps idle the main looper so posted work has run before the next check.
 */
package com.jalriro.download.component;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import app.download.manager.DownloadController;

import com.jalriro.common.util.KeyValueUtil;
import com.jalriro.download.api.DownloadInfo;
import com.jalriro.download.core.Plan;
import com.jalriro.download.enums.TaskType;
import com.jalriro.juicer.view.JListView;
import com.jalriro.juicer.view.JViewPager;
import com.jalriro.player.VideoPlayerActivity;
import com.jalriro.tikcap.R;
import com.jalriro.tikcap.TestHost;
import com.jalriro.tikcap.main.MainActivity;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import standin.FolderDocumentsProvider;

/**
 * The download jobs, each run from the app's start against the stand-in live site.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {
    @Rule
    public final TestRule host = TestHost.endActivities();

    public static long add(Activity activity, String path, TaskType type) {
        // The name is t plus the path's hash code plus the path's extension, if there is one, so
        // /files/video.mp4 gives t followed by the hash and .mp4.
        DownloadInfo info = new DownloadInfo("t" + path.hashCode() + (path.contains(".") ? path.substring(path.lastIndexOf('.')) : ""), TestHost.liveSite().url(path));
        info.taskType = type;
        // Uses whatever directory is stored under DownloadLocation, or null when none is stored.
        info.location = KeyValueUtil.getString("DownloadLocation", null);
        return DownloadController.addTask(activity, info);
    }

    static Plan plan(long id) {
        return Plan.getPlan(id);
    }

    static void waitStatus(long id, String status) {
        // Polls for up to 30 seconds for a status text such as Downloading, Failed or Finish.
        TestHost.waitUntil(() -> status.equals(plan(id).status), 30000);
    }

    static byte[] fetch(String path) throws Exception {
        // Reads the served bytes straight from the test site, as the reference for byte-for-byte
        // comparisons.
        try (InputStream in = new URL(TestHost.liveSite().url(path)).openStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * Locates the written file by the plan's file name inside the given folder.
     */
    static File target(File folder, long id) {
        return new File(folder, plan(id).fileName);
    }

    static Notification notification(int id) {
        // Notifications are read from the shadow of the application's NotificationManager by their
        // posted id.
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        return shadowOf(nm).getNotification(id);
    }

    /** The downloads tab's page fragment view: 0 tasks, 1 finished. */
    static View page(MainActivity activity, int index) {
        // Tab child 2 is the downloads tab. Its fragment holds an inner pager, switched without
        // animation so the page view is ready after idling.
        activity.tab(((android.view.ViewGroup) activity.findViewById(R.id.tab)).getChildAt(2));
        shadowOf(Looper.getMainLooper()).idle();
        JViewPager pager = activity.findViewById(R.id.pager);
        JViewPager inner = pager.getAdapter().getItem(2).getView().findViewById(R.id.viewpager);
        inner.setCurrentItem(index, false);
        shadowOf(Looper.getMainLooper()).idle();
        return inner.getAdapter().getItem(index).getView();
    }

    /** The task rows, once the list's monitor shows the given count. */
    static ListView tasks(MainActivity activity, int rows) {
        ListView list = ((TaskListView) page(activity, 0).findViewById(R.id.list)).getListView();
        // Waits for up to 5 seconds, since rows appear as the task list refreshes.
        TestHost.waitUntil(() -> list.getCount() == rows, 5000);
        return list;
    }

    static void clickRow(AbsListView list, int row, int id) {
        // Builds a fresh row view and clicks the view with that id in it.
        list.getAdapter().getView(row, null, list).findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void menu(String title) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu items = popup.getMenu();
        // Clicks every item whose title is exactly equal; an absent title clicks nothing.
        for (int i = 0; i < items.size(); i++) {
            if (items.getItem(i).getTitle().toString().equals(title)) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(items.getItem(i));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void confirm() {
        // Presses the positive button of the latest alert dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void answerPicker(Activity activity, Uri tree) {
        // Takes the next activity started for result and checks that it is the document tree
        // picker. It then answers with the given tree URI as data.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(tree));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent nextActivity() {
        // Reads started activities from the application, so starts from receivers and pending
        // intents are seen as well.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void plainFileFinishesIsListedPlaysAndOpensFromNotification() throws Exception {
        File folder = TestHost.storage();
        MainActivity activity = TestHost.launch();
        long id = add(activity, "/files/video.mp4", TaskType.Automatic);
        // Right after adding, the status is already Downloading.
        assertEquals("Downloading", plan(id).status);
        waitStatus(id, "Finish");
        assertArrayEquals(fetch("/files/video.mp4"), Files.readAllBytes(target(folder, id).toPath()));

        // The completion notification's id is Integer.MAX_VALUE minus the plan id, so plan 1 uses
        // 2147483646.
        Notification done = notification(Integer.MAX_VALUE - (int) id);
        // Passes the saved content intent to the receiver directly, and the receiver must open the
        // finished file with ACTION_VIEW.
        new DownloadNotificationReceiver().onReceive(activity, shadowOf(done.contentIntent).getSavedIntent());
        Intent view = nextActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(plan(id).targetUri, view.getDataString());

        AbsListView grid = page(activity, 1).findViewById(R.id.grid);
        assertEquals(1, grid.getCount());
        // Tapping the finished item plays it with a playlist that includes the file's URI, at
        // position 0.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        Intent play = nextActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertTrue(play.getStringExtra("list").contains(plan(id).targetUri));
        assertEquals(0, play.getIntExtra("position", -1));
    }

    /** The download folder is gone when the ranges are joined; once back, Start joins the kept ranges. */
    @Test
    public void rangedFileDownloadsInParallelByteForByte() throws Exception {
        File folder = TestHost.storage();
        MainActivity activity = TestHost.launch();
        folder.delete();
        long id = add(activity, "/media/tone.wav", TaskType.Automatic);
        TestHost.waitUntil(() -> plan(id).type == 4, 10000);
        waitStatus(id, "Failed");
        // Recreating the folder lets Start finish the same task, and the joined file must equal
        // the served one.
        folder.mkdirs();
        clickRow(tasks(activity, 1), 0, R.id.start);
        waitStatus(id, "Finish");
        assertArrayEquals(fetch("/media/tone.wav"), Files.readAllBytes(target(folder, id).toPath()));
    }

    /** The live dialog's download asks for a directory when none is stored; Finish makes an mp4. */
    @Test
    public void flvLiveFromLiveDialogAsksDirectoryRecordsAndFinishes() throws Exception {
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "picked");
        // Registers the folder as a document tree so the picker answer has a URI that resolves to
        // it.
        Uri tree = FolderDocumentsProvider.register(folder);
        MainActivity activity = TestHost.launch();
        EditText edit = activity.findViewById(R.id.urlEdit);
        edit.setText(TestHost.liveSite().url("/tiktok/@flvjob/live"));
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestHost.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.list) != null, 10000);
        JListView streams = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        // Picks whichever of the first two rows has an FLV URL.
        clickRow(streams, streams.getAdapter().getItem(0).data.getString("url").contains(".flv") ? 0 : 1, R.id.download);
        answerPicker(activity, tree);
        assertEquals(tree.toString(), KeyValueUtil.getString("DownloadLocation", null));
        long id = Plan.getPlanList().get(0).getId();
        assertEquals(7, plan(id).type);

        // Waits for a first progress text and then for it to change, so the recording is known to
        // be moving.
        TestHost.waitUntil(() -> plan(id).progressText != null, 10000);
        String first = plan(id).progressText;
        TestHost.waitUntil(() -> !first.equals(plan(id).progressText), 10000);
        // The ongoing notification with id 12580 must mention flv-live in its text.
        assertTrue(notification(12580).extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("flv-live"));
        // a second start of the running task is ignored, the service goes on
        DownloadController.startTask(activity, id);
        assertFalse(shadowOf(TestHost.deliverServices()).isStoppedBySelf());

        // Merge on the task row ends the recording. The file then starts with an MP4 ftyp box in
        // bytes 4 to 7.
        clickRow(tasks(activity, 1), 0, R.id.merge);
        waitStatus(id, "Finish");
        assertEquals("ftyp", new String(Files.readAllBytes(target(folder, id).toPath()), 4, 4));
    }

    /** Settings reach the tasks: auto-end on and a short timeout end TS and FLV recordings by themselves. */
    @Test
    public void tsLiveAutoEndsAfterStreamGoesOffline() throws Exception {
        File folder = TestHost.storage();
        // Both settings are made before launch and before the tasks are added; the check that
        // follows shows the new task took auto-end as 1.
        DownloadController.setLiveAutoEnd(true);
        DownloadController.setLiveTimeoutMillis(300);
        MainActivity activity = TestHost.launch();
        long id = add(activity, "/live/bigo/tsauto_480p.ts", TaskType.Automatic);
        long flv = add(activity, "/live/bigo/tsauto_720p.flv", TaskType.FLV_Live);
        assertEquals(1, plan(id).liveAutoEnd);
        // Both recordings must show progress before the stream goes offline, so the ending is
        // tested on running tasks.
        TestHost.waitUntil(() -> plan(id).type == 8 && plan(id).progressText != null && plan(flv).progressText != null, 10000);
        // Takes tsauto offline on the test site. With auto-end on, both tasks must finish by
        // themselves as MP4 files.
        TestHost.liveSite().setOnline("bigo", "tsauto", false);
        waitStatus(id, "Finish");
        waitStatus(flv, "Finish");
        assertEquals("ftyp", new String(Files.readAllBytes(target(folder, id).toPath()), 4, 4));
        assertEquals("ftyp", new String(Files.readAllBytes(target(folder, flv).toPath()), 4, 4));
    }

    @Test
    public void taskRowActions() throws Exception {
        TestHost.storage();
        MainActivity activity = TestHost.launch();
        long id = add(activity, "/live/twitch/rows_720p.flv", TaskType.FLV_Live);
        ListView tasks = tasks(activity, 1);

        // Stop marks a running task Failed, and Start sets it back to Downloading at once.
        clickRow(tasks, 0, R.id.stop);
        assertEquals("Failed", plan(id).status);
        clickRow(tasks, 0, R.id.start);
        assertEquals("Downloading", plan(id).status);
        TestHost.waitUntil(() -> plan(id).progressText != null, 10000);
        // The row's auto-end button sets the plan's liveAutoEnd to 1.
        clickRow(tasks, 0, R.id.live_auto_end);
        assertEquals(1, plan(id).liveAutoEnd);

        clickRow(tasks, 0, R.id.more);
        menu("Copy URL");
        ClipboardManager clip = activity.getSystemService(ClipboardManager.class);
        assertEquals(plan(id).url, clip.getPrimaryClip().getItemAt(0).getText().toString());
        clickRow(tasks, 0, R.id.more);
        menu("Share URL");
        // Share starts a chooser-style intent whose wrapped intent carries the URL as EXTRA_TEXT.
        Intent share = nextActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(plan(id).url, share.getStringExtra(Intent.EXTRA_TEXT));
        clickRow(tasks, 0, R.id.more);
        menu("Open");
        // Open wraps an ACTION_SENDTO intent the same way.
        Intent mail = nextActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());

        Uri other = FolderDocumentsProvider.register(new File(activity.getFilesDir(), "other"));
        clickRow(tasks, 0, R.id.more);
        // Set Location opens the tree picker, and the answer moves the plan's location to the
        // other folder.
        menu("Set Location");
        answerPicker(activity, other);
        assertEquals(other.toString(), plan(id).locationUri);

        clickRow(tasks, 0, R.id.more);
        menu("Delete");
        confirm();
        // After confirmation, Delete removes the plan.
        assertNull(plan(id));
        TestHost.deliverServices();
    }

    @Test
    public void deleteAllOnBothTabs() throws Exception {
        File folder = TestHost.storage();
        MainActivity activity = TestHost.launch();
        long a = add(activity, "/files/video.mp4", TaskType.Automatic);
        long b = add(activity, "/files/hi.mp4", TaskType.Automatic);
        long live = add(activity, "/live/liveme/all_720p.flv", TaskType.FLV_Live);
        waitStatus(a, "Finish");
        waitStatus(b, "Finish");
        File fileA = target(folder, a), fileB = target(folder, b);
        // the earlier completion notification still opens its own file
        notification(Integer.MAX_VALUE - (int) a).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        // The first notification still opens file a even after b has finished.
        assertEquals(plan(a).targetUri, nextActivity().getDataString());

        View finished = page(activity, 1);
        AbsListView grid = finished.findViewById(R.id.grid);
        // A long press on grid item 0 opens its menu. Delete With File then removes plan a
        // together with its file.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getAdapter().getView(0, null, grid), 0, 0);
        menu("Delete With File");
        confirm();
        assertNull(plan(a));
        assertFalse(fileA.exists());

        // The tab's more button lies two parents up from the page and is found by its click tag.
        View more = ((View) finished.getParent().getParent()).findViewWithTag("click:more");
        more.performClick();
        menu("Delete All");
        confirm();
        assertNull(plan(b));
        // Delete All removes plan b but leaves its file on disk.
        assertTrue(fileB.exists());
        // The live task is still there as the single row of the tasks page.
        tasks(activity, 1);
        more.performClick();
        menu("Delete All With Files");
        confirm();
        // Delete All With Files removes the remaining live task as well.
        assertNull(plan(live));
        TestHost.deliverServices();
    }
}
