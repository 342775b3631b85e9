/*
 * Downloads one url as fixed-size byte ranges and appends each range to the target file, keeping
 * chunk counts and speed for a progress display. download blocks on a content length lookup, then
 * loops from downloaded to total, so calling download again on the same instance resumes after the
 * last appended chunk. cancel only sets a flag, which is checked before each chunk; the counters
 * are volatile so other threads can read them.
 */
package com.jalriro.download.yt;

import com.jalriro.download.core.ProgressInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import util.FileUtil;
import util.HttpDownloader;

/**
 * Downloads one stream as consecutive Range requests of chunkSize bytes. Each chunk goes to
 * tmpPrefix + ".part" and is then appended to targetPath.
 */
public class YtDownloader {
    private final String url;
    private final Map<String, String> headers;
    private final String tmpPrefix;
    private final String targetPath;
    private final long chunkSize;
    private final ProgressInfo progress = new ProgressInfo();
    /**
     * Number of chunks, 0 until the content length is known.
     */
    private volatile int total;
    private volatile int downloaded;
    private volatile boolean cancelled;

    /**
     * headers may be null.
     */
    public YtDownloader(String url, Map<String, String> headers, String tmpPrefix, String targetPath, long chunkSize) {
        this.url = url;
        this.headers = headers == null ? new HashMap<>() : headers;
        this.tmpPrefix = tmpPrefix;
        this.targetPath = targetPath;
        this.chunkSize = chunkSize;
    }

    /**
     * Blocks until every chunk is appended. Throws when the length is unknown, a chunk comes back
     * with another size than asked, or cancel() was called.
     */
    public void download() throws Exception {
        CompletableFuture<Long> contentLength = new CompletableFuture<>();
        HttpDownloader.getContentLength(url, new HashMap<>(headers), contentLength::complete);
        long length = contentLength.get();
        if (length <= 0) {
            throw new IOException("can not get content length of " + url);
        }
        // Rounds up: a length of 2500 with chunkSize 1000 gives 3 chunks.
        total = (int) ((length + chunkSize - 1) / chunkSize);
        File part = new File(tmpPrefix + ".part");
        for (int i = downloaded; i < total; i++) {
            if (cancelled) {
                throw new IOException("download cancelled");
            }
            // Ranges are inclusive: for i = 2, start is 2000 and end is min(2500, 3000) - 1 =
            // 2499.
            long start = i * chunkSize, end = Math.min(length, start + chunkSize) - 1;
            Map<String, String> chunkHeaders = new HashMap<>(headers);
            chunkHeaders.put("Range", "bytes=" + start + "-" + end);
            // The part file is removed first so that the size check below measures only this
            // chunk.
            FileUtil.delete(part);
            long begin = System.currentTimeMillis();
            HttpDownloader.download(url, chunkHeaders, part.getAbsolutePath(), null);
            // A short response, or a whole body sent in place of the range, fails here before
            // anything reaches targetPath.
            if (part.length() != end - start + 1) {
                throw new IOException("chunk " + i + " has " + part.length() + " bytes instead of " + (end - start + 1));
            }
            // Opened in append mode and never truncated here, so targetPath must start empty or
            // hold exactly the earlier chunks.
            try (OutputStream out = new FileOutputStream(targetPath, true)) {
                Files.copy(part.toPath(), out);
            }
            // Bytes per second over this chunk.
            progress.setSpeed(part.length() * 1000 / Math.max(1, System.currentTimeMillis() - begin));
            // Set only after the append, so downloaded counts chunks that are fully in targetPath
            // and marks where a resume starts.
            downloaded = i + 1;
        }
        // On success the part file is removed; a failure or cancel leaves it in place.
        FileUtil.delete(part);
    }

    public void cancel() {
        cancelled = true;
    }

    public int getTotal() {
        return total;
    }

    public int getDownloaded() {
        return downloaded;
    }

    public ProgressInfo getProgressInfo() {
        return progress;
    }
}
