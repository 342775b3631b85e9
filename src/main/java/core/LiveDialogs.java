/*
 * Shows a dialog for one live source and lets the user play, download or follow it. showLiveDialog
 * binds the live metadata to the layout, fills a list with one row per stream, and wires the row
 * buttons and the dialog's cancel, follow and play buttons. Downloads first pass through
 * chooseDownloadDir, which reuses the saved folder or asks for one. addLiveTask then builds a
 * DownloadInfo with a generated file name and the stream's headers and queues it with
 * DownloadController.
 */
package core;

import android.app.Dialog;
import android.view.View;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import app.download.manager.DownloadController;
import app.download.manager.DownloadDirectory;

import base.BaseActivity;

import binding.ViewBinder;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.jalriro.download.api.DownloadInfo;
import com.jalriro.download.enums.TaskType;
import com.jalriro.juicer.view.JListView;
import com.jalriro.player.VideoPlayerActivity;
import com.jalriro.player.dto.VideoPlayListItem;
import com.jalriro.tikcap.R;
import com.jalriro.tikcap.dto.LiveMetaDto;
import com.jalriro.tikcap.dto.StreamDto;
import com.jalriro.tikcap.entity.Follow;

import java.util.Date;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

import util.DialogUtils;
import util.TimeFormatter;

public class LiveDialogs {

    /**
     * The saved folder is used only if it exists, is a directory and is writable; otherwise the
     * picker opens and action runs later, from the picker callback, with the folder chosen there.
     */
    public static void chooseDownloadDir(BaseActivity bactivity, Consumer<DocumentFile> action) {
        DocumentFile dir = DownloadDirectory.getDownloadDirectory(bactivity);
        if (dir == null || !dir.exists() || !dir.isDirectory() || !dir.canWrite()) {
            DownloadDirectory.pickDirectory(bactivity, true, (df) -> notifyDirChosen(action, df));
            Toast.makeText(bactivity, "select dir to save video file", Toast.LENGTH_LONG).show();
        } else {
            action.accept(dir);
        }
    }

    private static void notifyDirChosen(Consumer<DocumentFile> action, DocumentFile df) {
        action.accept(df);
    }

    public static void showLiveDialog(BaseActivity bactivity, LiveMetaDto liveMeta) {
        Dialog dialog = DialogUtils.createDialog(bactivity, R.layout.dialog_live);
        // Round-tripping through a JSON string turns the DTO into a JSONObject whose keys
        // ViewBinder can bind to the layout.
        JSONObject liveData = JSON.parseObject(JSON.toJSONString(liveMeta));

        ViewBinder binder = new ViewBinder(dialog.getWindow().getDecorView().getRootView(), liveData);
        JListView jlist = binder.findView(R.id.list, JListView.class);
        jlist.setOnListClickListener(new JListView.OnListClickListener() {
            @Override
            public void onItemClick(View view, JSONObject item, int position) {
            }

            @Override
            public void onItemChildClick(View v, JSONObject item, int pos) {
                // Both row buttons are refused while the streamer is offline, before the clicked
                // view is checked.
                if (!liveMeta.online) {
                    Toast.makeText(bactivity, "the streamer is offline", Toast.LENGTH_SHORT).show();
                    return;
                }
                int id = v.getId();
                if (id == R.id.play) {
                    VideoPlayListItem vpi = new VideoPlayListItem();
                    vpi.videoUri = item.getString("url");
                    // Headers are set on the player item only when the stream row has them,
                    // leaving the item's field untouched otherwise.
                    Map header = (Map) item.get("header");
                    if (header != null) {
                        vpi.headers = header;
                    }
                    VideoPlayerActivity.start(bactivity, VideoItemListFactory.toList(vpi), 0, null);
                } else if (id == R.id.download) {
                    // The task is added only once a folder is known, possibly after the user picks
                    // one; addLiveTask closes the dialog, not this handler.
                    chooseDownloadDir(bactivity, (df) -> addLiveTask(liveMeta, item, bactivity, dialog, df));
                }
            }

            // file name is "<followed nickname or platform type>_<timestamp>.mp4"
            private static void addLiveTask(LiveMetaDto liveMeta, JSONObject item, BaseActivity bactivity, Dialog dialog, DocumentFile df) {
                StringBuilder fileName = new StringBuilder();
                String nickname = null;
                // The follow record is looked up only when both type and authorId are set; with
                // either empty, no record or no saved nickname, the platform type becomes the name
                // prefix.
                if (StringUtils.isNotEmpty(liveMeta.type) && StringUtils.isNotEmpty(liveMeta.authorId)) {
                    Follow fo = Follow.getByAuthorId(liveMeta.type, liveMeta.authorId);
                    if (fo != null && StringUtils.isNotEmpty(fo.nickname)) {
                        nickname = fo.nickname;
                    }
                }
                if (StringUtils.isNotEmpty(nickname)) {
                    fileName.append(nickname);
                } else {
                    fileName.append(liveMeta.type);
                }
                fileName.append("_");
                fileName.append(TimeFormatter.format(new Date().getTime(), "yyyy-MM-dd-HH-mm"));
                fileName.append(".mp4");

                DownloadInfo di = new DownloadInfo(null, item.getString("url"));
                di.fileName = fileName.toString();
                // Any url containing .flv, even in its query string, is queued as an FLV live
                // task; all others use automatic detection.
                di.taskType = di.url.contains(".flv") ? TaskType.FLV_Live : TaskType.Automatic;
                di.location = df.getUri().toString();
                Map header = (Map) item.get("header");
                if (header != null) {
                    // Headers are merged into the task's existing header map rather than replacing
                    // it.
                    di.headers.putAll(header);
                }
                DownloadController.addTask(bactivity, di);
                Toast.makeText(bactivity, "add live task success", Toast.LENGTH_SHORT).show();
                DialogUtils.dismiss(dialog);
            }
        });

        // Each stream becomes one row object with url, resolution, header and type; the adapter is
        // notified once after the loop.
        for (StreamDto stream : liveMeta.streamList) {
            JSONObject item = new JSONObject();
            item.put("url", stream.url);
            item.put("resolution", stream.resolution);
            item.put("header", stream.header);
            item.put("type", stream.getType());

            jlist.addItem(item, R.layout.dialog_live_item, false);
        }

        jlist.getAdapter().notifyDataSetChanged();

        DialogUtils.show(dialog);

        binder.findView(R.id.cancel)
                .setOnClickListener((v) -> dismissDialog(dialog, v));

        binder.findView(androidx.appcompat.R.id.add)
                .setOnClickListener((v) -> followStreamer(liveMeta, bactivity, v));

        // This play button always plays the first stream in the list, unlike the per-row play
        // buttons.
        binder.findView(R.id.play)
                .setOnClickListener((v) -> playStream(liveMeta, bactivity, v));
    }

    private static void dismissDialog(Dialog dialog, View v) {
        DialogUtils.dismiss(dialog);
    }

    private static void followStreamer(LiveMetaDto liveMeta, BaseActivity bactivity, View v) {
        Follow.upset(liveMeta);
        Toast.makeText(bactivity, "follow success", Toast.LENGTH_SHORT).show();
    }

    private static void playStream(LiveMetaDto liveMeta, BaseActivity bactivity, View v) {
        // An empty stream list is treated the same as an offline streamer.
        if (liveMeta.online && !liveMeta.streamList.isEmpty()) {
            StreamDto stream = liveMeta.streamList.get(0);
            VideoPlayListItem vpi = new VideoPlayListItem();
            vpi.videoUri = stream.url;
            vpi.headers = stream.header;
            VideoPlayerActivity.start(bactivity, ItemListFactory.toList(vpi), 0, null);
        } else {
            Toast.makeText(bactivity, "the streamer is offline", Toast.LENGTH_SHORT).show();
        }
    }
}
