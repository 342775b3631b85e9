/*
 * Downloads an HLS playlist as separate segment files into the task directory, then builds a local
 * playlist for merging. start resets the counters and runs downloadSegments on a new thread. That
 * method resolves the chosen video, audio and subtitle media playlists through parseSegments and
 * submits each segment whose target file is missing to a fixed thread pool. Each SegmentTask
 * reports back through dispatchSegment, which records successes and resubmits failures. A monitor
 * thread publishes speed and progress while running is set, and checkCompletion starts the merge
 * once the recorded segments reach the total.
 */
package com.jalriro.download.core;

import android.util.Log;

import com.alibaba.fastjson2.JSON;
import com.jalriro.download.component.DownloadService;
import com.jalriro.download.m3u8.ExtInf;
import com.jalriro.download.m3u8.ExtXMedia;
import com.jalriro.download.m3u8.M3U8;
import com.jalriro.download.m3u8.M3U8MergeData;
import com.jalriro.download.m3u8.M3U8ResolutionInfo;

import java.io.File;
import java.io.IOException;
import java.net.ProtocolException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

import app.download.manager.DownloadController;
import util.FileUtil;
import util.HttpDownloader;
import util.StringHelper;
import util.UriHelper;

public final class M3u8DownloadTask extends DownloadTask {

    private static final String TAG = "M3u8DownloadTask";
    /**
     * Segments counted as finished, whether found on disk or reported successful. Its size is
     * compared with totalSegments for both progress and completion.
     */
    private Vector<SegmentTask> segmentTasks = new Vector<>();
    private ProgressInfo progress = new ProgressInfo();
    /**
     * Segment count across the video, audio and subtitle playlists. It is set before any segment
     * is submitted and is zero until then.
     */
    private volatile int totalSegments = 0;
    /**
     * Set after all segments are submitted and cleared by stop. It keeps the monitor loop alive
     * and decides whether checkCompletion may start a merge.
     */
    private volatile boolean running = false;
    /**
     * Created in downloadSegments and null before that and after stop. While it is null, failed
     * segments are dropped instead of resubmitted.
     */
    private ExecutorService executor;
    /**
     * Bytes received across all segments, added from pool threads through addDownloadedBytes and
     * sampled by the monitor to compute speed.
     */
    private long downloadedBytes = 0;

    public M3u8DownloadTask(DownloadService service, long taskId) {
        super(service, taskId);
    }

    /**
     * 从本地JSON缓存加载M3U8对象（主列表或媒体列表），不存在时返回null。
     */
    public static M3U8 loadM3U8(String root, String url) throws IOException {
        // The cache name is the hash of the playlist URL plus .json, placed directly under root,
        // so root must end with a separator.
        File json = new File(root + StringHelper.hash(url) + ".json");
        return json.exists() ? JSON.parseObject(FileUtils.readFileToString(json, "utf-8"), M3U8.class) : null;
    }

    /**
     * 保存M3U8对象到JSON文件。
     */
    public static void saveM3U8(String root, String url, M3U8 m3u8) throws IOException {
        // An empty url falls back to the playlist's own m3u8Url, so the cache can later be found
        // under that URL.
        if (StringUtils.isEmpty(url))
            url = m3u8.m3u8Url;
        FileUtils.writeStringToFile(new File(root + StringHelper.hash(url) + ".json"), JSON.toJSONString(m3u8), "utf-8");
    }

    /**
     * 构建合并所需的数据，包括流列表、音频和字幕。
     */
    public static M3U8MergeData buildMergeData(long taskId, String taskDir) throws IOException {
        // Expects the plan's playlist and each selected media playlist to be cached already by
        // parseSegments.
        Plan plan = Plan.getPlan(taskId);
        M3U8ResolutionInfo extralM3U8ResolutionInfo = plan.getExtralM3U8ResolutionInfo();
        M3U8MergeData mergeData = new M3U8MergeData();
        mergeData.plan = plan;

        M3U8 m3u8 = loadM3U8(taskDir, plan.url);
        // A master playlist only lists variants, so the cached playlist of the chosen video
        // variant is used instead.
        if (m3u8.isMaster())
            m3u8 = loadM3U8(taskDir, extralM3U8ResolutionInfo.videoUrl);
        // 生成本地video列表
        File videoM3U8 = new File(taskDir + "video.m3u8");
        m3u8.toLocalM3U8File(videoM3U8, taskDir);

        boolean hasAudio = false, hasSubtitle = false;
        if (extralM3U8ResolutionInfo != null) {
            if (extralM3U8ResolutionInfo.audio != null)
                hasAudio = true;
            if (!extralM3U8ResolutionInfo.subtitleList.isEmpty())
                hasSubtitle = true;
        }
        // 无需合并直接返回
        if (!hasAudio && !hasSubtitle) {
            // With no audio and no subtitles, the local video playlist is merged directly.
            mergeData.m3u8File = videoM3U8;
            return mergeData;
        }
        File audioM3U8 = new File(taskDir + "audio.m3u8");
        if (hasAudio)
            loadM3U8(taskDir, extralM3U8ResolutionInfo.audio.URI).toLocalM3U8File(audioM3U8, taskDir);
        // 合并字幕
        List<File> subtitleList = new LinkedList<>();
        for (ExtXMedia media : extralM3U8ResolutionInfo.subtitleList) {

            // Uses the first three characters of NAME when it has at least three, otherwise
            // LANGUAGE. For example, "English" gives "eng.m3u8". Slashes are replaced so the file
            // stays inside taskDir. A name already taken gets the list position, e.g. "eng1.m3u8".
            String name = StringUtils.isNotEmpty(media.NAME) && media.NAME.length() >= 3 ? media.NAME.substring(0, 3) : media.LANGUAGE;
            name = name.toLowerCase().replace('/', '_').replace('\\', '_');
            File subtitle = new File(taskDir + name + ".m3u8");
            if (subtitleList.contains(subtitle))
                subtitle = new File(taskDir + name + subtitleList.size() + ".m3u8");
            loadM3U8(taskDir, media.URI).toLocalM3U8File(subtitle, taskDir);
            // Only subtitle playlists that were actually written are returned, so the size used
            // for the duplicate suffix counts only those.
            if (subtitle.exists())
                subtitleList.add(subtitle);
        }

        // stream.m3u8 is a small master playlist with one variant pointing at video.m3u8 and, when
        // present, an AUDIO group pointing at audio.m3u8. Subtitles are not listed in it and are
        // carried in subtitleFileList instead.
        File stream = new File(taskDir + "stream.m3u8");
        FileUtil.delete(stream);

        StringBuilder text = new StringBuilder();
        text.append("#EXTM3U");
        text.append("\n#EXT-X-VERSION:5");
        text.append("\n#EXT-X-STREAM-INF:CODECS=\"")
                .append(extralM3U8ResolutionInfo.videoCODECS)
                .append("\",BANDWIDTH=")
                .append(extralM3U8ResolutionInfo.videoBANDWIDTH);
        // The variant names the audio group only when audio.m3u8 exists, keeping this attribute in
        // step with the EXT-X-MEDIA entry below.
        if (audioM3U8.exists())
            text.append(",AUDIO=\"AudioGroup\"");
        text.append("\n").append(videoM3U8.getName());

        if (audioM3U8.exists()) {
            text.append("\n#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"AudioGroup\",NAME=\"Audio\",URI=\"")
                    .append(audioM3U8.getName())
                    .append("\"");
        }
        FileUtils.writeStringToFile(stream, text.toString(), StandardCharsets.UTF_8);
        Log.d(TAG, "生成stream.m3u8: " + text.toString());
        Log.d(TAG, "下载完成开始合并");

        mergeData.m3u8File = stream;
        mergeData.subtitleFileList = subtitleList;
        return mergeData;
    }

    /**
     * 合并下载的分段。
     */
    private void mergeSegments() {
        try {
            // This runs on its own thread started by checkCompletion, so failures in building or
            // merging go to onError instead of propagating.
            M3U8MergeData mergeData = buildMergeData(getTaskId(), taskDir);
            Log.d(TAG, "下载完成开始合并");
            mergeM3u8(mergeData);
        } catch (Exception e) {
            onError(e);
        }
    }

    /**
     * 按间隔监控下载速度。
     */
    private void monitorSpeed() {
        // before stays zero until the first sample, so the first 1.5-second tick only records a
        // baseline.
        long before = 0;
        while (running) {

            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                Log.d(TAG, "监控下载被中断");
                // Clearing running ends this loop and stops checkCompletion from starting a merge.
                running = false;
                break;
            }

            if (before == 0) {
                before = getDownloadedBytes();
                continue;
            }

            // delta is the number of bytes received in one 1.5-second interval, and it is passed
            // to setSpeed unchanged.
            long now = getDownloadedBytes(), delta = now - before;

            // Progress is published only when new bytes arrived, so a stalled download keeps its
            // last published values.
            if (delta > 0) {

                int total = getTotalSegments(), downloaded = segmentTasks.size();
                // Uses integer percentage: 30 finished of 120 gives 30*100/120 = 25 with the text
                // "30 / 120".
                progress.setProgress(downloaded * 100 / total, downloaded + " / " + total);
                progress.setSpeed(delta);

                //通知下载服务更新进度信息
                publishProgress();
            }
            before = now;
        }
        Log.d(TAG, "监控下载停止");
    }

    // ---------- Thread-safe helpers ----------
    private synchronized void addDownloadedBytes(long bytes) {
        downloadedBytes += bytes;
    }

    private synchronized long getDownloadedBytes() {
        return downloadedBytes;
    }

    /**
     * 分段成功则记录并检查是否全部完成，失败则重新提交到线程池。
     */
    private synchronized void dispatchSegment(SegmentTask task, boolean success) {
        // Synchronized with checkCompletion and stop, so the add, the completion test and any
        // resubmission all see the same executor state.
        if (success) {
            segmentTasks.add(task);
            checkCompletion();
        } else if (executor != null) {
            // A failed segment goes back into the same pool and is retried each time it fails,
            // until stop clears the executor.
            executor.submit(task);
        }
    }

    private synchronized void setTotalSegments(int total) {
        totalSegments = total;
    }

    private synchronized int getTotalSegments() {
        return totalSegments;
    }

    /**
     * The merge runs on a new thread. Stop then shuts the pool and nulls it, so later failures are
     * not retried. Only a running download merges: stop clears running, so a segment callback and
     * the download thread's own check never both start a merge.
     */
    private synchronized void checkCompletion() {
        if (running && segmentTasks.size() >= getTotalSegments()) {
            new Thread(this::mergeSegments).start();
            stop();
        }
    }

    /**
     * The encryption rule of parseSegments, which M3U8LiveTask applies to each playlist it polls.
     */
    static void checkEncryption(long taskId, M3U8 m3u8) {
        // 加密m3u8仅支持AES-128，且需要专业版
        if (m3u8.isEncrypted()) {
            // The method is saved on the plan before it is checked, so an unsupported method is
            // still recorded.
            String encryptMethod = m3u8.getEncryptMethod();
            Plan.updateM3U8EncryptMethod(taskId, encryptMethod);
            if (!encryptMethod.equals("AES-128")) {
                throw new UnsupportedOperationException("unsupport " + encryptMethod + " encrypted m3u8");
            }
            // The pro check comes after the method check, so a method other than AES-128 reports
            // the method error first.
            if (!DownloadController.getService().getConfig().pro)
                throw new UnsupportedOperationException("only pro version allow to download encrypted m3u8");
        }
    }

    /**
     * Synchronized on the task, so it cannot overlap dispatchSegment or stop. An empty URL gives
     * an empty list, which lets callers add optional media without checks.
     */
    private synchronized List<SegmentTask> parseSegments(String m3u8Url, Map<String, String> header) throws IOException {

        if (StringUtils.isEmpty(m3u8Url)) {
            return new LinkedList<>();
        }
        // 加载本地M3U8 json文件
        M3U8 m3u8 = loadM3U8(taskDir, m3u8Url);
        // On a cache miss the playlist is fetched once and saved as JSON, so a restart reuses the
        // same parsed segments and file names.
        if (m3u8 == null) {
            Log.d(TAG, "本地m3u8.json不存在，开始下载");
            // 下载m3u8，解析成 json文件保存起来
            if (m3u8Url.startsWith("http")) {
                File m3u8File = new File(taskDir + "tmp.m3u8");
                // The value returned by HttpDownloader.download is the first argument to
                // M3U8.parse, and the downloaded text is the second. tmp.m3u8 is removed after
                // parsing.
                m3u8 = M3U8.parse(HttpDownloader.download(m3u8Url, header, m3u8File.getAbsolutePath(), null),
                        FileUtils.readFileToString(m3u8File, "utf-8"));
                m3u8File.delete();
            } else {
                // A URL not starting with http is turned into a Uri and read through the app
                // context, with an empty first argument to parse.
                m3u8 = M3U8.parse("", FileUtil.readText(getContext(), UriHelper.toUri(m3u8Url)));
            }
            saveM3U8(taskDir, m3u8Url, m3u8);
        }
        Log.d(TAG, "m3u8加载完成");

        checkEncryption(getTaskId(), m3u8);

        // Keys and init maps are fetched here, before any segment task is built. A file already
        // present is not downloaded again, and any failure aborts parsing with an IOException.
        for (ExtInf inf : m3u8.EXT_INF_LIST) {
            // inf 缓存加密key
            if (inf.extXKey != null) {
                // The key file is named after the hash of the key URI, so segments sharing a key
                // share one file.
                File keyFile = new File(taskDir + StringHelper.hash(inf.extXKey.URI) + ".key");
                if (!keyFile.exists()) {
                    try {
                        HttpDownloader.download(inf.extXKey.URI, header, keyFile.getAbsolutePath(), null);
                    } catch (Exception e) {
                        throw new IOException("download encrypt key error: " + e.getMessage());
                    }
                }
            }
            // inf extXMap
            if (inf.extXMap != null) {
                try {
                    File map = new File(taskDir + inf.extXMap.getFileName());
                    if (!map.exists()) {
                        Map<String, String> mapHeader = new HashMap<>();
                        // Copied so the Range header for the map is not added to the plan's header
                        // map.
                        mapHeader.putAll(header);
                        if (inf.extXMap.getByteRangeLength() > 0) {
                            // A Range end is inclusive: offset 100 and length 50 request
                            // bytes=100-149.
                            mapHeader.put("Range", "bytes=" + inf.extXMap.getByteRangeOffset() + "-" + (inf.extXMap.getByteRangeOffset() + inf.extXMap.getByteRangeLength() - 1));
                        }
                        HttpDownloader.download(inf.extXMap.URI, mapHeader, map.getAbsolutePath(), null);
                    }
                } catch (Exception e) {
                    throw new IOException("download ext-x-map error: " + e.getMessage());
                }
            }
        }

        List<SegmentTask> taskList = new LinkedList<>();
        for (ExtInf extInf : m3u8.EXT_INF_LIST) {
            Map<String, String> map = new HashMap<>();
            map.putAll(header);
            // Uses the same inclusive range for segments stored as sub-ranges of one resource. A
            // length of zero or less fetches the whole URL.
            if (extInf.getByteRangeLength() > 0)
                map.put("Range", "bytes=" + extInf.getByteRangeOffset() + "-" + (extInf.getByteRangeOffset() + extInf.getByteRangeLength() - 1));
            // downloadSegments skips a segment on restart when this target file already exists.
            String target = taskDir + extInf.getFileName();
            Log.d(TAG, "目标文件:" + target);
            SegmentTask task = new SegmentTask(this, extInf, map, target);
            taskList.add(task);
        }
        return taskList;
    }

    private void downloadSegments(Plan plan) {
        try {
            List<SegmentTask> taskList = new LinkedList<>();

            M3U8ResolutionInfo extralM3U8ResolutionInfo = plan.getExtralM3U8ResolutionInfo();
            M3U8 m3u8 = loadM3U8(taskDir, plan.url);
            // For a master playlist, segments come from the selected video variant. Otherwise the
            // plan URL is itself the media playlist.
            if (m3u8.isMaster())
                taskList.addAll(parseSegments(extralM3U8ResolutionInfo.videoUrl, plan.getHeader()));
            else
                taskList.addAll(parseSegments(plan.url, plan.getHeader()));
            // 处理audio
            if (extralM3U8ResolutionInfo != null) {
                if (extralM3U8ResolutionInfo.audio != null)
                    taskList.addAll(parseSegments(extralM3U8ResolutionInfo.audio.URI, plan.getHeader()));

                // 处理subtitle
                for (ExtXMedia media : extralM3U8ResolutionInfo.subtitleList) {
                    taskList.addAll(parseSegments(media.URI, plan.getHeader()));
                }
            }
            // 提交分段到线程池
            setTotalSegments(taskList.size());
            executor = Executors.newFixedThreadPool(DownloadController.getService().getConfig().threadCount);

            for (SegmentTask task : taskList) {
                File file = new File(task.targetPath);
                // A target file that already exists counts as done without downloading, which is
                // how an interrupted task resumes.
                if (file.exists()) {

                    segmentTasks.add(task);
                    Log.d(TAG, "下载任务已完成:" + task.segment.url);
                } else {
                    executor.submit(task);
                    Log.d(TAG, "提交下载任务:" + task.segment.url);
                }
            }

            // 监控下载状态
            running = true;
            Thread monitor = new Thread(this::monitorSpeed);
            monitor.setPriority(Thread.MIN_PRIORITY);
            monitor.start();
            Log.d(TAG, "监控下载开始");

            // Covers the case where every file already exists and no segment will call back, and
            // segments that finished before running was set.
            checkCompletion();
        } catch (Exception e) {
            // Failures while loading playlists, keys or init maps are reported through onError.
            onError(e);
        }
    }

    @Override
    public ProgressInfo getProgressInfo() {
        return progress;
    }

    @Override
    public synchronized void start() {

        Plan plan = Plan.getPlan(getTaskId());
        if (plan == null) return;
        // The counters and the finished list are reset under the lock before the download thread
        // starts, so segments found on disk are counted again.
        totalSegments = 0;
        downloadedBytes = 0;
        segmentTasks.clear();

        // 启动下载线程
        new Thread(() -> downloadSegments(plan)).start();
    }

    @Override
    public synchronized void stop() {
        running = false;
        // 关闭线程池
        if (executor != null) {
            // shutdownNow interrupts running segment downloads. A segment that then fails sees a
            // null executor in dispatchSegment and is not resubmitted.
            executor.shutdownNow();
            executor = null;
        }
    }

    /**
     * Downloads one segment to targetPath with a _downloading suffix, so only a complete file
     * carries the final name checked on restart.
     */
    private static class SegmentTask implements Runnable {

        private ExtInf segment;
        private Map<String, String> headers;
        private String targetPath;
        private M3u8DownloadTask owner;

        public SegmentTask(M3u8DownloadTask owner, ExtInf segment, Map<String, String> headers, String targetPath) {
            this.owner = owner;
            this.segment = segment;
            this.headers = headers;
            this.targetPath = targetPath;
        }

        /**
         * Adds each length reported by HttpDownloader to the task's byte total used by the speed
         * monitor.
         */
        private void onProgress(Long length) {
            owner.addDownloadedBytes(length);
        }

        @Override
        public void run() {
            File file = new File(targetPath + "_downloading");
            // Removes any partial file from an earlier attempt so this attempt starts from an
            // empty file.
            FileUtil.delete(file);
            try {
                HttpDownloader.download(segment.url, headers, file.getAbsolutePath(), this::onProgress);

                //是否合成InitSegment
                if (segment.extXMap != null) {
                    // The init map is looked up in the same directory as the segment, where
                    // parseSegments saved it.
                    File map = new File(file.getParent() + "/" + segment.extXMap.getFileName());
                    if (map.exists()) {
                        //需要合并InitSegment
                        File merge = new File(targetPath + "_map_merge");
                        FileUtil.delete(merge);
                        byte[] mapData = FileUtils.readFileToByteArray(map);
                        // The map bytes are written first and the segment bytes appended. The
                        // combined file then takes the temporary name, so the decrypt or rename
                        // step below treats both cases alike.
                        FileUtils.writeByteArrayToFile(merge, mapData, false);
                        byte[] tsData = FileUtils.readFileToByteArray(file);
                        FileUtils.writeByteArrayToFile(merge, tsData, true);

                        file.delete();
                        merge.renameTo(file);
                    }
                }
                // 解密分段

                if (segment.extXKey != null) {
                    // Decryption writes straight to targetPath, and the encrypted temporary file
                    // is removed afterwards.
                    DownloadController.getService().decrypt(file, new File(targetPath), segment.extXKey);
                    file.delete();
                } else {
                    file.renameTo(new File(targetPath));
                }
                // 通知下载完成
                owner.dispatchSegment(this, true);
            } catch (Exception e) {
                e.printStackTrace();
                // A ProtocolException is reported as success, so that segment counts as finished
                // and is not retried.
                if (e instanceof ProtocolException) {
                    owner.dispatchSegment(this, true);
                } else
                    owner.dispatchSegment(this, false);
            }
        }
    }
}
