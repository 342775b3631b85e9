/*
 * Records a live HLS media playlist by polling it and saving each segment whose media sequence
 * number is past the last one saved, then merges what was saved. Each poll downloads live.m3u8,
 * parses it against the url the download returns, and hands each new segment to saveSegment.
 * saveSegment decrypts the segment when it has a key, puts its init map in front and renames the
 * result into place, so a segment file that exists is always complete. The recorded list is shared
 * between the recording thread (poll) and the merge thread, and both lock on it.
 */
package com.jalriro.download.core;

import com.jalriro.download.component.DownloadService;
import com.jalriro.download.m3u8.ExtInf;
import com.jalriro.download.m3u8.M3U8;
import com.jalriro.download.m3u8.M3U8MergeData;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

import app.download.manager.DownloadController;
import util.FileUtil;
import util.HttpDownloader;
import util.StringHelper;

/**
 * Records a live media playlist (plan.url): each poll saves the segments whose sequence is past the
 * last saved one, until #EXT-X-ENDLIST, auto-end or finishLive. Segments are saved decrypted and
 * with their init map in front, as M3u8DownloadTask saves them.
 */
public final class M3U8LiveTask extends StreamTask {
    /**
     * The saved segments, in order, with their remote urls.
     */
    private final M3U8 recorded = new M3U8();

    public M3U8LiveTask(DownloadService service, long taskId) {
        super(service, taskId);
    }

    /**
     * Returns whether the playlist carries #EXT-X-ENDLIST; StreamTask.record finishes the task
     * when this is true and running still holds.
     */
    @Override
    protected boolean poll(Plan plan) throws Exception {
        Map<String, String> header = plan.getHeader();
        File file = new File(taskDir + "live.m3u8");
        // The value HttpDownloader.download returns is parse's base url, so relative segment, key
        // and map uris in the playlist come out absolute.
        M3U8 m3u8 = M3U8.parse(HttpDownloader.download(plan.url, header, file.getAbsolutePath(), null),
                FileUtils.readFileToString(file, "utf-8"));
        M3u8DownloadTask.checkEncryption(getTaskId(), m3u8);
        List<ExtInf> saved = recorded.EXT_INF_LIST;
        // With nothing recorded yet, next is Long.MIN_VALUE and the first poll saves every listed
        // segment; if the last saved sequence is 41, next is 42 and segments 40 and 41 are
        // skipped.
        long next = saved.isEmpty() ? Long.MIN_VALUE : saved.get(saved.size() - 1).sequence + 1;
        for (ExtInf extInf : m3u8.EXT_INF_LIST) {
            // Returning false while stopped keeps record from treating an interrupted poll as the
            // end of the stream.
            if (!running) return false;
            if (extInf.sequence < next) continue;
            saveSegment(extInf, header);
            // The segment joins recorded only after its file is complete, so a merge at any moment
            // lists only saved segments; the lock pairs with the one in merge.
            synchronized (recorded) {
                saved.add(extInf);
            }
            // record compares this counter before and after each poll to reset its idle timer for
            // auto-end.
            savedSegments++;
        }
        return m3u8.endList;
    }

    /**
     * The data is decrypted first and then written after the init map into
     * taskDir + getFileName().
     */
    private void saveSegment(ExtInf extInf, Map<String, String> header) throws Exception {
        File target = new File(taskDir + extInf.getFileName());
        // The target appears only through the rename below, so an existing one is a finished
        // segment from an earlier poll or run.
        if (target.exists()) return;
        File data = fetch(extInf.url, header, extInf.getByteRangeOffset(), extInf.getByteRangeLength(), extInf.getFileName() + "_data");
        if (extInf.extXKey != null) {
            // The key file is named by a hash of its uri, and fetch skips existing files, so a key
            // shared by many segments is downloaded once.
            fetch(extInf.extXKey.URI, header, 0, 0, StringHelper.hash(extInf.extXKey.URI) + ".key");
            File plain = new File(taskDir + extInf.getFileName() + "_plain");
            DownloadController.getService().decrypt(data, plain, extInf.extXKey);
            FileUtil.delete(data);
            data = plain;
        }
        File merged = new File(taskDir + extInf.getFileName() + "_merged");
        // The segment data below is appended, so a leftover _merged file from a failed attempt
        // must go first or it would end up in front of this segment.
        FileUtil.delete(merged);
        if (extInf.extXMap != null) {
            File map = fetch(extInf.extXMap.URI, header, extInf.extXMap.getByteRangeOffset(), extInf.extXMap.getByteRangeLength(), extInf.extXMap.getFileName());
            FileUtils.writeByteArrayToFile(merged, FileUtils.readFileToByteArray(map));
        }
        FileUtils.writeByteArrayToFile(merged, FileUtils.readFileToByteArray(data), true);
        FileUtil.delete(data);
        if (!merged.renameTo(target)) {
            throw new IOException("can not save " + target.getName());
        }
    }

    @Override
    protected void merge() throws IOException {
        File playlist = new File(taskDir + "video.m3u8");
        // Holds the same lock as poll's add so the list cannot grow while the playlist is written.
        synchronized (recorded) {
            if (recorded.EXT_INF_LIST.isEmpty()) {
                throw new IOException("no segment downloaded");
            }
            recorded.toLocalM3U8File(playlist, taskDir);
        }
        M3U8MergeData mergeData = new M3U8MergeData();
        mergeData.plan = Plan.getPlan(getTaskId());
        mergeData.m3u8File = playlist;
        mergeM3u8(mergeData);
    }
}
