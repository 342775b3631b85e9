/*
 * Runs tasks through automatic kind detection against the test host's local site and checks the
 * type and status each one settles on. It then checks that a missing file and an offline live
 * stream each end as Failed with a remark. Each test first prepares storage and launches the
 * activity through TestHost, adds tasks with DownloadJobsTest.add, and polls Plan.getPlan until
 * the expected state appears or the time limit runs out.
 */
package com.jalriro.download.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;

import app.download.manager.DownloadController;

import com.jalriro.download.component.DownloadJobsTest;
import com.jalriro.download.enums.TaskType;
import com.jalriro.tikcap.TestHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Automatic detection (DefaultTask) and the error paths of the tasks.
 */
@RunWith(RobolectricTestRunner.class)
public class DefaultTaskTest {
    /**
     * TestHost.endActivities supplies the rule that wraps every test in this class.
     */
    @Rule
    public final TestRule host = TestHost.endActivities();

    /**
     * Looks up the notification posted under the given id through Robolectric's shadow
     * notification manager and reads one extra from it. If nothing is posted under that id it
     * returns an empty string, so a missing notification compares as unequal instead of throwing.
     */
    private static CharSequence text(int id, String key) {
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Notification n = shadowOf(nm).getNotification(id);
        return n == null ? "" : n.extras.getCharSequence(key);
    }

    /** Each kind gets its type; waiting kinds ask for a choice, the others restart as that kind. */
    @Test
    public void detectsKindAndRestartsAsIt() {
        TestHost.storage();
        Activity activity = TestHost.launch();
        // The three arrays are matched by index: entry i of types and states is what path i must
        // reach. For example, /hls/master.m3u8 must become type 2 in Resolution, while
        // /hls/media.m3u8 finishes as type 2. Reordering one array without the others breaks the
        // check.
        String[] paths = {"/files/video.mp4", "/media/video.mp4", "/hls/media.m3u8", "/hls/master.m3u8", "/dash/static.mpd",
                "/live/bigo/kind_480p.mpd", "/youtube/watch?v=abc", "/live/bigo/kind_480p.m3u8", "/live/bigo/kind_480p.ts",
                "/live/bigo/kind_720p.flv"};
        int[] types = {1, 4, 2, 2, 5, 6, 9, 3, 8, 7};
        String[] states = {"Finish", "Finish", "Finish", "Resolution", "Resolution", "Resolution", "Resolution", "Downloading",
                "Downloading", "Downloading"};
        long[] ids = new long[paths.length];
        for (int i = 0; i < paths.length; i++) {
            ids[i] = DownloadJobsTest.add(activity, paths[i], TaskType.Automatic);
        }
        // The wait passes only when, on the same poll, every plan matches and the running
        // notification names all three live kinds. Any mismatch returns false, and polling repeats
        // for up to 30 s.
        TestHost.waitUntil(() -> {
            for (int i = 0; i < paths.length; i++) {
                Plan plan = Plan.getPlan(ids[i]);
                if (plan.type != types[i] || !plan.status.equals(states[i])) return false;
            }
            String running = text(12580, Notification.EXTRA_TEXT).toString();
            return running.contains("m3u8-live") && running.contains("ts-live") && running.contains("flv-live");
        }, 30000);
        // A task's resolution prompt is posted under Integer.MAX_VALUE minus its id, e.g. task id
        // 4 gives 2147483643. ids[3] is the master playlist, which waits in Resolution.
        assertEquals("Select Resolution", text(Integer.MAX_VALUE - (int) ids[3], Notification.EXTRA_TITLE));
        // Cancels every task, including the live recordings still downloading, passing false as
        // the third argument.
        for (long id : ids) {
            DownloadController.cancelTask(activity, id, false);
        }
        TestHost.deliverServices();
    }

    /** A 404 and a live stream without any data fail with a remark. */
    @Test
    public void errorsFailTheTaskWithARemark() {
        TestHost.storage();
        Activity activity = TestHost.launch();
        // Takes the liveme stream "gone" offline on the test site before its task is added, so the
        // FLV live task never receives data.
        TestHost.liveSite().setOnline("liveme", "gone", false);
        long missing = DownloadJobsTest.add(activity, "/files/missing.mp4", TaskType.Automatic);
        long gone = DownloadJobsTest.add(activity, "/live/liveme/gone_720p.flv", TaskType.FLV_Live);
        // Both tasks must reach Failed within 10 s. The missing file's remark is checked exactly
        // below, the live one only for being present.
        TestHost.waitUntil(() -> "Failed".equals(Plan.getPlan(missing).status) && "Failed".equals(Plan.getPlan(gone).status), 10000);
        assertEquals("file not found 404", Plan.getPlan(missing).remark);
        assertNotNull(Plan.getPlan(gone).remark);
    }
}
