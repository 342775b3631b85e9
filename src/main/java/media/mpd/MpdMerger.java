/*
 * Merges a downloaded DASH (MPD) download into video.mp4 and reports the result through a
 * callback. merge either lets ffmpeg read the manifest directly ("hardware") or, on a background
 * thread, concatenates each adaptation set's init and media segments into its own file and then
 * muxes video and audio with ffmpeg ("software"). Every ffmpeg run ends in onFfmpegFinished, which
 * saves the log and stores the output with DownloadTask.saveToDocument. parseDurationSeconds
 * converts ISO-8601 style durations. readAttributes and writeAttributes copy String fields to and
 * from XML element attributes by reflection.
 */
package media.mpd;

import android.content.Context;
import android.util.Log;

import com.jalriro.download.api.MergeResult;
import com.jalriro.download.core.DownloadTask;
import com.jalriro.download.core.FFmpegExecutor;
import com.jalriro.download.mpd.AdaptationSet;
import com.jalriro.download.mpd.MPDMergeData;
import com.jalriro.download.mpd.Mpd;
import com.jalriro.download.mpd.SegmentList;
import com.jalriro.download.mpd.SegmentURL;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.UUID;
import java.util.function.Consumer;

import org.apache.commons.io.FileUtils;
import org.dom4j.Element;

import util.FileUtil;
import util.SizeFormatter;

public class MpdMerger {

    /**
     * Same as the m3u8 version: the outcome is delivered asynchronously through the FFmpegExecutor
     * callback.
     */
    private static void runFfmpeg(Context context, MPDMergeData mergeData, String ffmpegCommand, File targetFile, Consumer<MergeResult> callback) {
        Log.d(MpdMerger.class.getSimpleName(), "执行ffmpeg命令:" + ffmpegCommand);
        FFmpegExecutor.execute(ffmpegCommand, (sessionId, returnCode) -> {
            onFfmpegFinished(mergeData, context, targetFile, callback, sessionId, returnCode);
        });
    }

    /**
     * Canonical-path containment check. The appended separator stops a sibling directory with the
     * same prefix from being accepted.
     */
    private static File resolveInside(String parent, String name) throws IOException {
        File file = new File(parent + name);
        String base = new File(parent).getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base += File.separator;
        }
        if (!file.getCanonicalPath().startsWith(base)) {
            throw new IOException("path outside of " + parent + ": " + name);
        }
        return file;
    }

    /**
     * Handles only hours, minutes and seconds after "PT". For example, "PT1H2M3.5S" gives 1*3600 +
     * 2*60 + 3 = 3723.
     */
    public static int parseDurationSeconds(String s) {
        int h = 0;
        int m = 0;
        int seconds = 0;
        s = s.replace("PT", "");
        if (s.contains("H")) {
            String[] ss = s.split("H");
            h = Integer.parseInt(ss[0]);
            s = ss.length > 1 ? ss[1] : "";
        }
        if (s.contains("M")) {
            String[] ss = s.split("M");
            m = Integer.parseInt(ss[0]);
            s = ss.length > 1 ? ss[1] : "";
        }
        if (s.contains("S")) {
            String[] ss = s.split("S");
            // Fractional seconds are truncated, not rounded, so 3.9S counts as 3.
            seconds = (int) Double.parseDouble(ss[0]);
        }


        return h * 60 * 60 + m * 60 + seconds;
    }


    /**
     * Same as the m3u8 version: log saving is best effort, and callback runs once per call. A zero
     * return code can still fail if saveToDocument throws.
     */
    private static void onFfmpegFinished(MPDMergeData mergeData, Context context, File targetFile, Consumer<MergeResult> callback, long sessionId, int returnCode) {
        // 保存执行ffmpeg的日志
        File logFile = new File(mergeData.mpdFile.getParentFile().getAbsolutePath() + "/log");
        // A failure to write the log is printed only and does not affect the result passed to
        // callback.
        try {
            FileUtil.delete(logFile);
            FileUtils.writeStringToFile(logFile, FFmpegExecutor.getSessionLog(sessionId), "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (returnCode == 0) {
            MergeResult mergeResult = new MergeResult();
            mergeResult.success = true;
            try {
                mergeResult.targetFile = DownloadTask.saveToDocument(context, mergeData.plan, targetFile);
            } catch (Exception e) {
                e.printStackTrace();
                mergeResult.success = false;
                mergeResult.error = e;
            }
            callback.accept(mergeResult);
        } else {
            MergeResult mergeResult = new MergeResult();
            mergeResult.success = false;
            mergeResult.error = new IOException("ffmpeg error code: " + returnCode);
            callback.accept(mergeResult);
        }
    }

    /**
     * 将音视频片段合并成一个文件
     */
    private static void mergeSegments(MPDMergeData mergeData, File targetFile, String audioCodec, Context context, Consumer<MergeResult> callback) {
        Log.d(MpdMerger.class.getSimpleName(), "开始软合并");
        String parent = mergeData.mpdFile.getParent() + "/";

        // These stay null until a set with contentType "video" or "audio" is found. The catch
        // deletes whichever were assigned.
        File videoFile = null;
        File audioFile = null;
        try {
            Mpd mpd = Mpd.parse("", FileUtils.readFileToString(mergeData.mpdFile, "utf-8"));
            // Only the first representation of each adaptation set is used.
            for (AdaptationSet as : mpd.period.adaptationSetList) {
                SegmentList segmentList = as.representationList.get(0).segmentList;
                String media = segmentList.segmentURLList.get(0).media;
                // The extension comes from the first segment's URL. For example, "chunk-1.m4s"
                // gives ".m4s".
                String ext = media.substring(media.lastIndexOf("."));
                // A random UUID name keeps each adaptation set's output file distinct within the
                // same directory.
                File asFile = resolveInside(parent, UUID.randomUUID().toString() + ext);
                FileUtil.delete(asFile);
                // 初始化包
                if (segmentList.initialization != null) {
                    // The initialization segment is written before the media segments, so the
                    // concatenated file starts with it.
                    File temp = resolveInside(parent, segmentList.initialization.sourceURL);
                    if (temp.exists()) {
                        FileUtils.writeByteArrayToFile(
                                asFile,
                                FileUtils.readFileToByteArray(temp),
                                true
                        );
                    }
                }
                for (SegmentURL segmentURL : segmentList.segmentURLList) {
                    File tempFile = resolveInside(parent, segmentURL.media);
                    if (tempFile.exists()) {
                        FileUtils.writeByteArrayToFile(
                                asFile,
                                FileUtils.readFileToByteArray(tempFile),
                                true
                        );
                    }
                }
                // If several sets share a content type, the last one processed wins.
                if ("video".equals(as.contentType)) {
                    videoFile = asFile;
                }
                if ("audio".equals(as.contentType)) {
                    audioFile = asFile;
                }
            }
            Log.d(MpdMerger.class.getSimpleName(), "音频大小" + SizeFormatter.format(audioFile.length()));
            Log.d(MpdMerger.class.getSimpleName(), "视频大小" + SizeFormatter.format(videoFile.length()));
            Log.d(MpdMerger.class.getSimpleName(), "软合并成功，开始转换格式");

            // Video is ffmpeg input 0 and audio is input 1, with stream copy unless AAC is
            // requested.
            String ffmpegCommand = "-i \"" + videoFile + "\"";
            ffmpegCommand += " -i \"" + audioFile.getAbsolutePath() + "\"";
            ffmpegCommand += " -c copy \"" + targetFile.getAbsolutePath() + "\"";
            if (audioCodec.equals("aac")) {
                ffmpegCommand = ffmpegCommand.replace("-c copy", "-vcodec copy -acodec aac -absf aac_adtstoasc");
            }
            runFfmpeg(context, mergeData, ffmpegCommand, targetFile, callback);

        } catch (Exception e) {
            // Any exception, not only an IOException, is turned into a failure result after the
            // intermediate files are removed.
            e.printStackTrace();
            FileUtil.delete(videoFile);
            FileUtil.delete(audioFile);

            MergeResult mergeResult = new MergeResult();
            mergeResult.success = false;
            mergeResult.error = e;
            callback.accept(mergeResult);
        }
    }


    /**
     * 合并入口方法
     */
    public static void merge(Context context, MPDMergeData mergeData, String mergeMode, String audioCodec, Consumer<MergeResult> callback) {

        File targetFile = new File(mergeData.mpdFile.getParent() + "/video.mp4");
        FileUtil.delete(targetFile);
        // A manifest larger than 40*1024 = 40960 bytes forces software mode, whatever mode was
        // requested.
        if (mergeData.mpdFile.length() > 1024 * 40) {
            Log.d(MpdMerger.class.getSimpleName(), "mpd文件超过50K， " + "文件大小为: " + SizeFormatter.format(mergeData.mpdFile.length()));
            mergeMode = "software";
        }
        // Hardware mode passes -allowed_extensions ALL before the input. Any mode other than
        // "hardware" or "software" does nothing and never calls callback.
        if ("hardware".equals(mergeMode)) {
            // 硬合并
            String ffmpegCommand = "-allowed_extensions ALL -i \"" + mergeData.mpdFile.getAbsolutePath() + "\" -c copy \"" + targetFile.getAbsolutePath() + "\"";
            if (audioCodec.equals("aac")) {
                ffmpegCommand = ffmpegCommand.replace("-c copy", "-vcodec copy -acodec aac -absf aac_adtstoasc");
            }
            runFfmpeg(context, mergeData, ffmpegCommand, targetFile, callback);

        } else if ("software".equals(mergeMode)) {
            // 软合并
            new Thread(() -> {
                mergeSegments(mergeData, targetFile, audioCodec, context, callback);
            }).start();
        }
    }

    /**
     * Sets every non-static String field declared directly on o's class from the attribute of the
     * same name. dom4j returns null for an absent attribute, so such fields become null.
     */
    public static void readAttributes(Object o, Element element) {
        try {
            Field[] fields = o.getClass().getDeclaredFields();
            for (Field field : fields) {
                if (Modifier.isStatic(field.getModifiers()) || field.getType() != String.class) continue;
                // 实现了私有变量赋值
                field.setAccessible(true);
                // The attribute name must match the Java field name exactly. Inherited fields are
                // not covered, since getDeclaredFields only lists the class's own fields.
                field.set(o, element.attributeValue(field.getName()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The inverse of readAttributes: it writes each non-static String field declared on o's class
     * as an attribute named after the field.
     */
    public static void writeAttributes(Object o, Element element) {
        try {
            Field[] fields = o.getClass().getDeclaredFields();
            for (Field field : fields) {
                if (Modifier.isStatic(field.getModifiers()) || field.getType() != String.class) continue;
                field.setAccessible(true);
                Object object = field.get(o);
                // Null fields are skipped, so no attribute is written for them rather than an
                // empty one.
                if (object == null) continue;
                element.addAttribute(field.getName(), (String) object);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
