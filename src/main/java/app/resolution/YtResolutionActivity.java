/*
 * Screen where the user picks YouTube video and audio formats. startForResult passes the URL in
 * the intent; onCreate asks DownloadController.resolveYoutube for the formats and fills both lists
 * from the result. ok returns the chosen format URLs and the boost-audio flag as a
 * YtResolutionInfo. An audio-only switch hides the video section, and ok then leaves videoUrl
 * unset.
 */
package app.resolution;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.proxy.ProxyActivity;
import com.jalriro.download.yt.YtResolutionInfo;
import com.jalriro.juicer.view.JListView;

import java.io.File;
import java.util.function.Consumer;

import app.download.manager.DownloadController;
import base.ActivityResultCallback;
import base.BaseActivity;
import res.Drawable;
import res.Id;
import res.Layout;

public class YtResolutionActivity extends ProxyActivity {
    private String htmlFile;
    private String url;
    private JListView videoListView;
    private JListView audioListView;
    private SwitchCompat audioOnlySwitch;
    private SwitchCompat boostAudioSwitch;

    /**
     * Clears both lists first, so a repeated callback replaces the entries instead of adding
     * duplicates; the result's own JSON objects get the icon and selected flags added.
     */
    private void populateLists(JSONObject extractResult) {
        videoListView.getAdapter().clear(false);
        JSONArray videoList = extractResult.getJSONArray("videoList");
        for (int i = 0; i < videoList.size(); i++) {
            JSONObject item = videoList.getJSONObject(i);
            item.put("icon", Drawable.ic_video);
            // Right after the clear, only the first video item sees an empty list and starts
            // selected; the audio loop gets the same effect with i == 0.
            item.put("selected", videoListView.getAdapter().getItems().isEmpty());
            videoListView.addItem(item, Layout.yt_resolution_item,false);
        }
        videoListView.getAdapter().notifyDataSetChanged();
        audioListView.getAdapter().clear(false);
        JSONArray audioList = extractResult.getJSONArray("audioList");
        for (int i = 0; i < audioList.size(); i++) {
            JSONObject item = audioList.getJSONObject(i);
            item.put("icon", Drawable.ic_audio);
            item.put("selected", i == 0);
            audioListView.addItem(item, Layout.yt_resolution_item, false);
        }
        audioListView.getAdapter().notifyDataSetChanged();
    }

    public static void startForResult(BaseActivity activity, File htmlFile, String url, Consumer<YtResolutionInfo> consumer) {
        activity.startForResult(new ActivityResultCallback<YtResolutionInfo> (){
            @Override
            public YtResolutionInfo parseResult(int resultCode, Intent data) {
                return (YtResolutionInfo) data.getSerializableExtra("resolutionInfo");
            }

            @Override
            public Intent createIntent(Context context) {
                Intent intent = ProxyActivity.createIntent(activity, YtResolutionActivity.class);

                intent.putExtra("htmlFile", htmlFile.getAbsolutePath());
                intent.putExtra("url", url);
                return intent;
            }

            @Override
            public void onActivityResult(boolean success, YtResolutionInfo result) {
                if (success) {
                    consumer.accept(result);
                }
            }
        });
    }

    /**
     * The container's visibility stands in for the audio-only switch: with audio-only on, the
     * container is GONE and videoUrl stays unset.
     */
    public void ok(View view) {
        Intent intent = new Intent();

        YtResolutionInfo resolutionInfo = new YtResolutionInfo();
        resolutionInfo.boostAudio = boostAudioSwitch.isChecked();

        if (getView(Id.video_container).getVisibility() == View.VISIBLE) {
            for (JListView.Item item : videoListView.getAdapter().getItems()) {
                if (item.data.getBooleanValue("selected")) {
                    resolutionInfo.videoUrl = item.data.getString("url");
                    break;
                }
            }
        }

        // Audio is always read; if no audio item is selected, audioUrl is left unset.
        for (JListView.Item item : audioListView.getAdapter().getItems()) {
            if (item.data.getBooleanValue("selected")) {
                resolutionInfo.audioUrl = item.data.getString("url");
                break;
            }
        }

        intent.putExtra("resolutionInfo", resolutionInfo);
        getActivity().setResult(Activity.RESULT_OK, intent);

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(Layout.yt_resolution);

        Intent intent = getIntent();
        htmlFile = intent.getStringExtra("htmlFile");
        url = intent.getStringExtra("url");

        videoListView = getView(Id.video_list, JListView.class);
        audioListView = getView(Id.audio_list, JListView.class);
        audioListView.setEmptyView(getView(Id.audio_empty));

        audioOnlySwitch = getView(Id.audio_only, SwitchCompat.class);
        audioOnlySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                getView(Id.video_container).setVisibility(isChecked ? View.GONE : View.VISIBLE);
            }
        });
        boostAudioSwitch = getView(Id.boost_audio, SwitchCompat.class);

        // Single choice: all flags are cleared, then only the clicked item is marked.
        videoListView.setOnListClickListener(new JListView.OnListClickListener() {
            @Override
            public void onItemClick(View itemView, JSONObject object, int position) {
                for (JListView.Item item: videoListView.getAdapter().getItems()) {
                    item.data.put("selected", false);
                }
                object.put("selected", true);
                videoListView.getAdapter().notifyDataSetChanged();
            }
        });

        audioListView.setOnListClickListener(new JListView.OnListClickListener() {
            @Override
            public void onItemClick(View itemView, JSONObject object, int position) {
                for (JListView.Item item: audioListView.getAdapter().getItems()) {
                    item.data.put("selected", false);
                }
                object.put("selected", true);
                audioListView.getAdapter().notifyDataSetChanged();
            }
        });

        // Passing null asks for no format filter; if no resolver is registered, a toast is shown
        // and the lists stay empty.
        try {
            DownloadController.resolveYoutube(getActivity(), url, null, extractResult -> {
                populateLists(extractResult);
            });
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "extract error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
