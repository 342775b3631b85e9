package com.jalriro.download.core;

import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import com.jalriro.download.component.DownloadService;
import com.jalriro.download.m3u8.M3U8;
import com.jalriro.download.mpd.Mpd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

import util.FileUtil;
import util.HttpDownloader;
import util.SizeFormatter;

/**
 * Type 1, automatic detection. It opens the URL once and tells the kind from the content type,
 * the URL and the first bytes: an HLS or DASH manifest or a YouTube page is saved in the task
 * directory; a master playlist, a manifest or a page then waits for the user's choice, the other
 * kinds change the plan's type and restart as that kind. A plain file is downloaded here and saved
 * to the plan's directory.
 */
public final class DefaultTask extends DownloadTask {
    private static final String TAG = "DefaultTask";

    private ProgressInfo progress = new ProgressInfo();
    private volatile boolean running = false;

    public DefaultTask(DownloadService service, long taskId) {
        super(service, taskId);
    }

    private void detect(Plan plan) {
        InputStream in = null;
        try {
            URLConnection connection = HttpDownloader.openConnection(plan.url, plan.getHeader());
            connection.connect();
            String contentType = StringUtils.defaultString(connection.getContentType()).toLowerCase();
            long length = connection.getContentLengthLong();
            String finalUrl = connection.getURL().toString();
            in = connection.getInputStream();
            // Up to 1024 bytes, fewer only at the end of the body.
            byte[] head = new byte[1024];
            int headLength = IOUtils.read(in, head);
            head = Arrays.copyOf(head, headLength);
            String text = new String(head, StandardCharsets.UTF_8).trim();
            Log.d(TAG, "检测类型: " + contentType + ", length=" + length);

            if (text.startsWith("#EXTM3U") || contentType.contains("mpegurl")) {
                M3U8 m3u8 = M3U8.parse(finalUrl, readBody(head, in));
                // A live media playlist is polled by the live task itself, so it is not cached.
                if (!m3u8.isMaster() && m3u8.isLive()) {
                    restartAs(plan, 3);
                    return;
                }
                M3u8DownloadTask.saveM3U8(taskDir, plan.url, m3u8);
                if (m3u8.isMaster()) {
                    Plan.changeType(getTaskId(), plan.url, 2);
                    onResolved();
                } else {
                    restartAs(plan, 2);
                }
                return;
            }
            if (text.contains("<MPD") || contentType.contains("dash+xml")) {
                String xml = readBody(head, in);
                Mpd mpd = Mpd.parse(finalUrl, xml);
                FileUtils.writeStringToFile(new File(taskDir + "manifest.mpd"), xml, StandardCharsets.UTF_8);
                Plan.changeType(getTaskId(), plan.url, "dynamic".equals(mpd.type) ? 6 : 5);
                onResolved();
                return;
            }
            if (contentType.contains("text/html") && (plan.url.contains("youtube") || plan.url.contains("youtu.be"))) {
                FileUtils.writeStringToFile(new File(taskDir + "file"), readBody(head, in), StandardCharsets.UTF_8);
                Plan.changeType(getTaskId(), plan.url, 9);
                onResolved();
                return;
            }
            // A stream without a length is live: FLV starts with "FLV", TS with the sync byte 0x47
            // every 188 bytes.
            if (length < 0 && text.startsWith("FLV")) {
                restartAs(plan, 7);
                return;
            }
            if (length < 0 && headLength > 188 && head[0] == 0x47 && head[188] == 0x47) {
                restartAs(plan, 8);
                return;
            }
            if (length > 0 && "bytes".equalsIgnoreCase(connection.getHeaderField("Accept-Ranges"))) {
                restartAs(plan, 4);
                return;
            }
            download(plan, in, head, length);
        } catch (Exception e) {
            onError(e);
        } finally {
            FileUtil.closeQuietly(in);
        }
    }

    /**
     * The whole body as text: head joined to the rest as bytes, so the cut at 1024 bytes changes
     * no character or whitespace.
     */
    private static String readBody(byte[] head, InputStream in) throws IOException {
        return new String(ArrayUtils.addAll(head, IOUtils.toByteArray(in)), StandardCharsets.UTF_8);
    }

    /**
     * Stores the detected type; a task stopped meanwhile keeps it for its next start and is not
     * restarted now.
     */
    private void restartAs(Plan plan, int type) {
        Plan.changeType(getTaskId(), plan.url, type);
        if (running) {
            service.removeTask(getTaskId(), true);
        }
    }

    /**
     * Writes head and the rest of the body to "file", publishing progress every 1.5 s, then saves
     * it to the plan's directory. A stop leaves the partial file unsaved.
     */
    private void download(Plan plan, InputStream in, byte[] head, long length) throws IOException {
        File file = new File(taskDir + "file");
        long done = head.length, reported = 0, reportTime = System.currentTimeMillis();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(head);
            byte[] buffer = new byte[64 * 1024];
            int count;
            while (running && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                done += count;
                if (System.currentTimeMillis() - reportTime >= 1500) {
                    progress.setProgress(length > 0 ? (int) (done * 100 / length) : 0, SizeFormatter.format(done));
                    progress.setSpeed(done - reported);
                    publishProgress();
                    reported = done;
                    reportTime = System.currentTimeMillis();
                }
            }
        }
        if (!running) {
            return;
        }
        DocumentFile target = saveToDocument(getContext(), plan, file);
        Plan.updateTarget(getTaskId(), target);
        onFinished();
    }

    @Override
    public ProgressInfo getProgressInfo() {
        return progress;
    }

    @Override
    public void start() {
        Plan plan = Plan.getPlan(getTaskId());
        if (plan == null) return;
        running = true;
        new Thread(() -> detect(plan)).start();
    }

    @Override
    public void stop() {
        running = false;
    }
}
