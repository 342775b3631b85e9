/*
 * Starts VideoPlayerActivity from a launched activity with a play list and checks which uri and
 * Referer header the VideoView receives as the user steps through the list. It also loads SRT
 * subtitles through a faked picker result: a file with no cue is refused, and a valid cue is
 * shifted by the delay dialog, written to the app's "subtitle" file and shown on screen.
 */
package com.jalriro.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;
import android.widget.VideoView;

import com.jalriro.player.dto.VideoPlayListItem;
import com.jalriro.tikcap.R;
import com.jalriro.tikcap.TestHost;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The player: a list from a position with headers, and an SRT subtitle (a file with no cue refused) shifted by the delay dialog. */
@RunWith(RobolectricTestRunner.class)
public class PlayerJobsTest {
    @Rule
    public final TestRule host = TestHost.endActivities();

    /**
     * Gives each item a Referer header equal to its own uri, so a mismatch between playing uri and
     * header is visible. The player is then built from the intent the main activity started.
     */
    VideoPlayerActivity player(int position, String... uris) {
        Activity main = TestHost.launch();
        List<VideoPlayListItem> list = new java.util.ArrayList<>();
        for (String uri : uris) {
            VideoPlayListItem item = new VideoPlayListItem();
            item.videoUri = uri;
            item.headers.put("Referer", uri);
            list.add(item);
        }
        VideoPlayerActivity.start(main, list, position, null);
        return Robolectric.buildActivity(VideoPlayerActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /**
     * Reads the VideoView's private mUri and mHeaders fields by reflection and returns them as
     * "uri referer".
     */
    static String playing(VideoPlayerActivity p) {
        VideoView v = p.findViewById(R.id.video);
        Map<?, ?> headers = ReflectionHelpers.getField(v, "mHeaders");
        return ReflectionHelpers.getField(v, "mUri") + " " + headers.get("Referer");
    }

    @Test
    public void playsListFromPositionWithHeaders() {
        // Playback starts at index 1; previous goes to 0 and next returns to 1.
        VideoPlayerActivity p = player(1, "http://a/0.mp4", "http://a/1.mp4");
        assertEquals("http://a/1.mp4 http://a/1.mp4", playing(p));
        p.findViewById(R.id.previous).performClick();
        assertEquals("http://a/0.mp4 http://a/0.mp4", playing(p));
        p.findViewById(R.id.next).performClick();
        assertEquals("http://a/1.mp4 http://a/1.mp4", playing(p));
    }

    @Test
    public void subtitleShiftedByDelayDialog() throws Exception {
        VideoPlayerActivity p = player(0, "http://a/0.mp4");
        File srt = new File(p.getCacheDir(), "a.srt");
        Files.writeString(srt.toPath(), "not a subtitle");
        p.findViewById(R.id.subtitle).performClick();
        // The subtitle button starts a picker, answered here with the file's uri.
        shadowOf(p).receiveResult(shadowOf(p).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(srt)));
        assertEquals("parse subtitle error: no srt cue found", ShadowToast.getTextOfLatestToast());
        p.findViewById(R.id.delay).performClick();
        // The delay dialog is refused because the only load so far failed.
        assertEquals("please load a srt subtitle", ShadowToast.getTextOfLatestToast());
        // One cue from 1.000 s to 2.500 s, with CRLF line endings.
        Files.writeString(srt.toPath(), "1\r\n00:00:01,000 --> 00:00:02,500\r\nHello\r\n");
        p.findViewById(R.id.subtitle).performClick();
        shadowOf(p).receiveResult(shadowOf(p).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(srt)));
        p.findViewById(R.id.delay).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // Eleven decreases and one increase give ten net steps down. The saved cue below moves
        // 1000 ms earlier, from 1,000–2,500 to 0,000–1,500.
        for (int i = 0; i < 11; i++) {
            d.findViewById(R.id.delayDecrease).performClick();
        }
        d.findViewById(R.id.delayIncrease).performClick();
        d.findViewById(R.id.okay).performClick();
        // Waits for the dialog to close before reading the rewritten file.
        TestHost.waitUntil(() -> !d.isShowing(), 5000);
        assertTrue(Files.readString(p.getFileStreamPath("subtitle").toPath()).contains("00:00:00,000 --> 00:00:01,500"));
        // Runs the main looper 200 ms ahead so the player's scheduled work shows the shifted cue,
        // which now begins at zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("Hello", ((TextView) p.findViewById(R.id.subtitleText)).getText().toString());
    }
}
