/*
 * Activity that plays a list of videos handed over as JSON in its Intent, starting at the given
 * index and moving through the list with the previous and next buttons and on completion. A
 * Handler on the main looper redraws the subtitle text every 200 ms while the activity is resumed.
 * A subtitle picked from the document picker, or one handed back by the delay dialog, replaces the
 * current one; a file that fails to parse leaves the old subtitle in place.
 */
package com.jalriro.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.alibaba.fastjson2.JSON;
import com.jalriro.player.component.SubtitleDialog;
import com.jalriro.player.dto.VideoPlayListItem;
import com.jalriro.tikcap.R;

import java.util.List;

import base.ActivityResultCallback;
import base.BaseActivity;
import player.Subtitle;

/**
 * Plays a list of videos from a given position, with an optional SRT subtitle under the video.
 */
public class VideoPlayerActivity extends BaseActivity {
    private List<VideoPlayListItem> list;
    private int position;
    private VideoView videoView;
    private TextView subtitleText;
    private Uri subtitleUri;
    private Subtitle subtitle;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One Runnable instance, so that removeCallbacks in onPause cancels exactly the posts that
     * showSubtitle made.
     */
    private final Runnable subtitleTicker = this::showSubtitle;

    /**
     * The list travels in the Intent as JSON; every caller passes null extras.
     */
    public static void start(Activity activity, List<VideoPlayListItem> list, int position, Bundle extras) {
        Intent intent = new Intent(activity, VideoPlayerActivity.class);
        intent.putExtra("list", JSON.toJSONString(list));
        intent.putExtra("position", position);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player_activity);
        list = JSON.parseArray(getIntent().getStringExtra("list"), VideoPlayListItem.class);
        position = getIntent().getIntExtra("position", 0);
        videoView = findView(R.id.video, VideoView.class);
        subtitleText = findView(R.id.subtitleText, TextView.class);
        // The end of a video plays the following one; on the last video next does nothing, so
        // playback stops there.
        videoView.setOnCompletionListener(mp -> next(null));
        play();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts the ticker, which keeps re-posting itself; onPause removes it so it does not run
        // while paused.
        handler.post(subtitleTicker);
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(subtitleTicker);
    }

    private void play() {
        VideoPlayListItem item = list.get(position);
        videoView.setVideoURI(Uri.parse(item.videoUri), item.headers);
        videoView.start();
    }

    private void showSubtitle() {
        // With no subtitle the text is cleared; otherwise the cue at the current playback time in
        // milliseconds is shown, or an empty string between cues.
        subtitleText.setText(subtitle == null ? "" : subtitle.textAt(videoView.getCurrentPosition()));
        handler.postDelayed(subtitleTicker, 200);
    }

    public void previous(View v) {
        if (position > 0) {
            position--;
            play();
        }
    }

    public void next(View v) {
        // The bound keeps position inside the list; at index size - 1 nothing changes.
        if (position < list.size() - 1) {
            position++;
            play();
        }
    }

    public void subtitle(View v) {
        startForResult(new ActivityResultCallback<Uri>() {
            @Override
            public Intent createIntent(Context context) {
                return new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
            }

            @Override
            public Uri parseResult(int resultCode, Intent data) {
                return data.getData();
            }

            @Override
            public void onActivityResult(boolean ok, Uri uri) {
                if (ok) {
                    loadSubtitle(uri);
                }
            }
        });
    }

    // The delay dialog shifts the shown subtitle and hands back its exported copy, shown next.
    public void delay(View v) {
        new SubtitleDialog(this, subtitleUri).showSubtitleDialog(this::loadSubtitle);
    }

    private void loadSubtitle(Uri uri) {
        try {
            subtitle = Subtitle.parse(this, uri);
            // subtitleUri is set only after a parse succeeds, so the delay dialog gets the URI of
            // the subtitle being shown, or null before any.
            subtitleUri = uri;
        } catch (Exception e) {
            Toast.makeText(this, "parse subtitle error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
