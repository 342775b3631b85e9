package com.jalriro.download.yt;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.alibaba.fastjson2.JSONReader;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.function.Consumer;

import org.apache.commons.io.IOUtils;

import app.download.manager.ResolveRequest;
import util.HttpDownloader;
import util.SizeFormatter;

/**
 * The resolver installed as DownloadController.youtubeResolver. It fetches the watch page on a new
 * thread, reads streamingData.adaptiveFormats of its ytInitialPlayerResponse (formats with a direct
 * url only) and calls back on the main thread with {videoList: [...], audioList: [...]}, each item
 * carrying url and text. A failure calls back with empty lists.
 */
public class YoutubeResolver implements Consumer<ResolveRequest> {
    private static final String TAG = "YoutubeResolver";

    @Override
    public void accept(ResolveRequest request) {
        new Thread(() -> {
            JSONObject result = new JSONObject();
            JSONArray videoList = new JSONArray(), audioList = new JSONArray();
            result.put("videoList", videoList);
            result.put("audioList", audioList);
            try {
                for (Object o : readFormats(request.url)) {
                    JSONObject format = (JSONObject) o;
                    String mimeType = format.getString("mimeType");
                    if (format.getString("url") == null || mimeType == null) {
                        continue;
                    }
                    JSONObject item = new JSONObject();
                    item.put("url", format.getString("url"));
                    String type = mimeType.split(";")[0];
                    String size = format.containsKey("contentLength") ? " " + SizeFormatter.format(format.getLongValue("contentLength")) : "";
                    if (mimeType.startsWith("video/")) {
                        item.put("text", format.getString("qualityLabel") + " " + type + size);
                        videoList.add(item);
                    } else if (mimeType.startsWith("audio/")) {
                        item.put("text", format.getLongValue("bitrate") / 1000 + "kbps " + type + size);
                        audioList.add(item);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "resolve failed: " + request.url, e);
            }
            new Handler(Looper.getMainLooper()).post(() -> request.callback.accept(result));
        }).start();
    }

    private static JSONArray readFormats(String url) throws Exception {
        URLConnection connection = HttpDownloader.openConnection(url, new HashMap<>());
        String html;
        try (InputStream in = connection.getInputStream()) {
            html = IOUtils.toString(in, StandardCharsets.UTF_8);
        }
        int name = html.indexOf("ytInitialPlayerResponse");
        if (name < 0) {
            throw new IOException("no ytInitialPlayerResponse in " + url);
        }
        int start = html.indexOf('{', name);
        // The reader stops at the end of the first object, so the script after it is ignored.
        JSONObject player = JSONReader.of(html.substring(start)).read(JSONObject.class);
        return player.getJSONObject("streamingData").getJSONArray("adaptiveFormats");
    }
}
