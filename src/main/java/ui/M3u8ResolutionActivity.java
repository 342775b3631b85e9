/*
 * Lets the user choose from a master playlist and returns the choice to the caller. startForResult
 * sends the playlist as JSON in the Intent. onCreate parses it into the m3u8 field and fills three
 * lists, one each for variants, audio renditions and subtitles. Each row's JSON holds "index", its
 * position in the playlist list it came from, and "selected", which taps change in place. ok reads
 * those flags against m3u8, builds the result, sets RESULT_OK and finishes, so it only works after
 * onCreate has filled the field and the lists.
 */
package ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.proxy.ProxyActivity;
import com.jalriro.download.m3u8.ExtXMedia;
import com.jalriro.download.m3u8.ExtXStreamInf;
import com.jalriro.download.m3u8.M3U8;
import com.jalriro.download.m3u8.M3U8ResolutionInfo;
import com.jalriro.juicer.view.JListView;
import com.jalriro.tikcap.R;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import base.ActivityResultCallback;
import base.BaseActivity;
import res.Drawable;

/**
 * Lets the user pick one variant, at most one audio rendition and any subtitles of a master
 * playlist, and returns them as an M3U8ResolutionInfo under the "resolutionInfo" extra.
 */
public class M3u8ResolutionActivity extends ProxyActivity {
    private M3U8 m3u8;
    private JListView videoListView;
    private JListView audioListView;
    private JListView subtitleListView;

    /**
     * The playlist travels as JSON in the Intent. The consumer (raw, as ResolutionConsumer is)
     * receives the M3U8ResolutionInfo only when the result is a success.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void startForResult(BaseActivity activity, M3U8 master, Consumer consumer) {
        activity.startForResult(new ActivityResultCallback<M3U8ResolutionInfo>() {
            @Override
            public M3U8ResolutionInfo parseResult(int resultCode, Intent data) {
                return (M3U8ResolutionInfo) data.getSerializableExtra("resolutionInfo");
            }

            @Override
            public Intent createIntent(Context context) {
                Intent intent = ProxyActivity.createIntent(activity, M3u8ResolutionActivity.class);
                // The playlist is rebuilt with JSON.parseObject in onCreate, so only what survives
                // a fastjson round trip reaches the screen.
                intent.putExtra("m3u8", JSON.toJSONString(master));
                return intent;
            }

            @Override
            public void onActivityResult(boolean success, M3U8ResolutionInfo result) {
                if (success) {
                    // Nothing is passed to the consumer when the result is not a success.
                    consumer.accept(result);
                }
            }
        });
    }

    /**
     * Items keep their index into the playlist's lists under "index".
     */
    public void ok(View view) {
        M3U8ResolutionInfo resolutionInfo = new M3U8ResolutionInfo();
        // The video list is single choice, so at most one row is flagged after a tap; if several
        // were, the last one in list order would win. With no variants, videoUrl stays null.
        for (int index : selected(videoListView)) {
            ExtXStreamInf variant = m3u8.EXT_X_STREAM_INF_LIST.get(index);
            resolutionInfo.videoUrl = variant.url;
            resolutionInfo.videoCODECS = variant.CODECS;
            resolutionInfo.videoBANDWIDTH = variant.BANDWIDTH;
        }
        // audio stays null when the audio list is empty or no row is flagged.
        for (int index : selected(audioListView)) {
            resolutionInfo.audio = m3u8.EXT_X_MEDIA_LIST.get(index);
        }
        // "index" points into EXT_X_MEDIA_LIST, not into the subtitle rows. For example, if media
        // 0 is AUDIO and media 1 is SUBTITLES, the first subtitle row carries index 1.
        for (int index : selected(subtitleListView)) {
            resolutionInfo.subtitleList.add(m3u8.EXT_X_MEDIA_LIST.get(index));
        }
        Intent intent = new Intent();
        intent.putExtra("resolutionInfo", resolutionInfo);
        // RESULT_OK is what makes onActivityResult report success, so the consumer runs.
        getActivity().setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private static List<Integer> selected(JListView listView) {
        List<Integer> indexes = new ArrayList<>();
        for (JListView.Item item : listView.getAdapter().getItems()) {
            // A missing "selected" key reads as false.
            if (item.data.getBooleanValue("selected")) indexes.add(item.data.getIntValue("index"));
        }
        return indexes;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.m3u8_resolution);
        m3u8 = JSON.parseObject(getIntent().getStringExtra("m3u8"), M3U8.class);

        videoListView = getView(R.id.video_list, JListView.class);
        audioListView = getView(R.id.audio_list, JListView.class);
        subtitleListView = getView(R.id.subtitle_list, JListView.class);
        audioListView.setEmptyView(getView(R.id.audio_empty));
        subtitleListView.setEmptyView(getView(R.id.subtitle_empty));
        // Video and audio allow a single choice, and subtitles allow several.
        videoListView.setOnListClickListener(choice(videoListView, false));
        audioListView.setOnListClickListener(choice(audioListView, false));
        subtitleListView.setOnListClickListener(choice(subtitleListView, true));

        // The first variant and the first audio rendition start selected, no subtitle does.
        for (int i = 0; i < m3u8.EXT_X_STREAM_INF_LIST.size(); i++) {
            ExtXStreamInf variant = m3u8.EXT_X_STREAM_INF_LIST.get(i);
            String text = (variant.RESOLUTION != null ? variant.RESOLUTION + " " : "")
                    + (variant.BANDWIDTH != null ? variant.BANDWIDTH + "bps " : "")
                    + (variant.CODECS != null ? variant.CODECS : "");
            // Rows are added without notify, and each list is notified once after the loops.
            videoListView.addItem(item(i, Drawable.ic_video, text, i == 0), R.layout.mpd_resolution_item, false);
        }
        // Renditions without a URI are carried inside the variants, so they are not listed.
        for (int i = 0; i < m3u8.EXT_X_MEDIA_LIST.size(); i++) {
            ExtXMedia media = m3u8.EXT_X_MEDIA_LIST.get(i);
            if (media.URI == null) continue;
            String text = media.NAME + (media.LANGUAGE != null ? " (" + media.LANGUAGE + ")" : "");
            if ("AUDIO".equals(media.TYPE)) {
                // A row starts selected only while the audio list is still empty, so only the
                // first AUDIO rendition with a URI is flagged.
                audioListView.addItem(item(i, Drawable.ic_audio, text, audioListView.getAdapter().getItems().isEmpty()), R.layout.mpd_resolution_item, false);
            } else if ("SUBTITLES".equals(media.TYPE)) {
                // Subtitle rows get icon 0.
                subtitleListView.addItem(item(i, 0, text, false), R.layout.mpd_resolution_item, false);
            }
        }
        videoListView.getAdapter().notifyDataSetChanged();
        audioListView.getAdapter().notifyDataSetChanged();
        subtitleListView.getAdapter().notifyDataSetChanged();
    }

    private static JSONObject item(int index, int icon, String text, boolean selected) {
        JSONObject item = new JSONObject();
        item.put("index", index);
        item.put("icon", icon);
        item.put("text", text);
        item.put("selected", selected);
        return item;
    }

    /**
     * A tap toggles the row in a multiple choice; otherwise it clears every flag and sets its own.
     */
    private static JListView.OnListClickListener choice(JListView listView, boolean multiple) {
        return new JListView.OnListClickListener() {
            @Override
            public void onItemClick(View itemView, JSONObject object, int position) {
                for (JListView.Item item : listView.getAdapter().getItems()) {
                    if (!multiple) item.data.put("selected", false);
                }
                // In single choice the tapped row is always set true, so a tap on the selected row
                // keeps it selected and the list never ends up empty. In multiple choice it flips:
                // true becomes false and false becomes true.
                object.put("selected", !multiple || !object.getBooleanValue("selected"));
                // The rows are bound again from the changed data, so the new flags show.
                listView.getAdapter().notifyDataSetChanged();
            }
        };
    }
}
