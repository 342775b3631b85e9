/*
 * Screen where the user picks one video and one audio representation from a DASH manifest.
 * selectResolution writes the Mpd as JSON to a fixed cache file and opens this screen; onCreate
 * reads that file, deletes it, rebuilds the Mpd and fills the two single-choice lists. ok returns
 * the chosen representation ids as an MPDResolutionInfo, and the consumer receives them only when
 * the result is a success.
 */
package app.resolution;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.proxy.ProxyActivity;
import com.jalriro.download.mpd.AdaptationSet;
import com.jalriro.download.mpd.MPDResolutionInfo;
import com.jalriro.download.mpd.Mpd;
import com.jalriro.download.mpd.Representation;
import com.jalriro.juicer.view.JListView;

import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

import org.apache.commons.io.FileUtils;

import base.ActivityResultCallback;
import base.BaseActivity;
import res.Drawable;
import res.Id;
import res.Layout;

public class MpdResolutionActivity extends ProxyActivity {
    private Mpd mpd;
    private JListView videoListView;
    private JListView audioListView;

    private static void bindRepresentations(AdaptationSet adaptationSet) {
        // Called after parsing so that each representation can reach its parent adaptation set.
        adaptationSet.representationList.forEach(r -> bindAdaptationSet(adaptationSet, r));
    }

    private static void bindAdaptationSet(AdaptationSet adaptationSet, Representation r) {
        r.adaptationSet = adaptationSet;
    }

    public static void selectResolution(BaseActivity activity, Mpd mpd, Consumer<MPDResolutionInfo> consumer) {
        // The manifest is passed through a cache file rather than in the intent, so only one
        // handoff can be pending at a time.
        activity.startForResult(new ActivityResultCallback<MPDResolutionInfo> (){
            @Override
            public MPDResolutionInfo parseResult(int resultCode, Intent data) {
                return (MPDResolutionInfo) data.getSerializableExtra("resolutionInfo");
            }

            @Override
            public Intent createIntent(Context context) {
                try {
                    File file = new File(context.getCacheDir().getAbsolutePath() + "/intent_data.json");
                    // A stale file from an earlier run is removed before writing.
                    if (file.exists()) {
                        file.delete();
                    }
                    FileUtils.writeStringToFile(file, JSON.toJSONString(mpd), "utf-8");
                } catch (IOException e) {
                    // A write failure is rethrown unchecked, so the screen does not open.
                    throw new RuntimeException(e);
                }

                return ProxyActivity.createIntent(activity, MpdResolutionActivity.class);
            }

            @Override
            public void onActivityResult(boolean success, MPDResolutionInfo result) {
                if (success) {
                    consumer.accept(result);
                }
            }
        });
    }

    /**
     * Takes the first item marked selected in each list; if none is marked, that id field of the
     * result is left unset.
     */
    public void ok(View view) {
        Intent intent = new Intent();

        MPDResolutionInfo resolutionInfo = new MPDResolutionInfo();

        for (JListView.Item item : videoListView.getAdapter().getItems()) {
            if (item.data.getBooleanValue("selected")) {
                resolutionInfo.videoRepresentationId = item.data.getString("id");
                break;
            }
        }

        for (JListView.Item item : audioListView.getAdapter().getItems()) {
            if (item.data.getBooleanValue("selected")) {
                resolutionInfo.audioRepresentationId = item.data.getString("id");
                break;
            }
        }

        intent.putExtra("resolutionInfo", resolutionInfo);
        getActivity().setResult(Activity.RESULT_OK, intent);

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(Layout.mpd_resolution);

        String json;

        try {
            File file = new File(getContext().getCacheDir().getAbsolutePath() + "/intent_data.json");
            // If there is no handoff file (for example, it was already used up), the screen closes
            // at once without setting a result.
            if (!file.exists()) {
                finish();
                return;
            }
            json = FileUtils.readFileToString(file, "utf-8");
            // Deleting the file after reading makes the handoff single-use.
            file.delete();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        mpd = JSON.parseObject(json, Mpd.class);
        mpd.period.adaptationSetList.forEach(adaptationSet -> bindRepresentations(adaptationSet));

        videoListView = getView(Id.video_list, JListView.class);
        audioListView = getView(Id.audio_list, JListView.class);
        audioListView.setEmptyView(getView(Id.audio_empty));


        // Keeps the selection to exactly one item: every flag is cleared, then the clicked row is
        // marked and the list redrawn.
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

        // Adaptation sets whose content type is neither "video" nor "audio" are skipped; each list
        // is refreshed once after each set has been added.
        for (AdaptationSet as : mpd.period.adaptationSetList) {
            JListView list;
            if ("video".equals(as.contentType)) {
                for (Representation r : as.representationList) {
                    JSONObject item = new JSONObject();
                    item.put("id", r.id);
                    item.put("icon", Drawable.ic_video);
                    item.put("text", r.getSummaryInfo());

                    // Only the item added while the whole list is still empty starts selected, so
                    // with two video sets only the very first representation of the first set is
                    // preselected.
                    item.put("selected", videoListView.getAdapter().getItems().isEmpty());

                    videoListView.addItem(item, Layout.mpd_resolution_item,false);
                }

                list = videoListView;
            } else if ("audio".equals(as.contentType)){
                for (Representation r : as.representationList) {
                    JSONObject item = new JSONObject();
                    item.put("id", r.id);

                    item.put("icon", Drawable.ic_audio);
                    item.put("text", r.getSummaryInfo());
                    item.put("selected", audioListView.getAdapter().getItems().isEmpty());

                    audioListView.addItem(item, Layout.mpd_resolution_item, false);
                }

                list = audioListView;
            } else {
                continue;
            }

            list.getAdapter().notifyDataSetChanged();
        }

    }
}
