/*
 * Merges a downloaded HLS (m3u8) stream into one media file and reports the outcome through a
 * callback. merge is the entry point and picks one of three modes. In "hardware" mode, ffmpeg
 * reads the playlist (plus any subtitle playlists) and writes video.mp4 directly. In "software"
 * mode, a background thread concatenates the segment files byte by byte into video.ts (and
 * audio.ts), then remuxes them with ffmpeg. In "without-transcoding" mode, the concatenated
 * video.ts is saved as it is. Every path that reaches ffmpeg ends in onFfmpegFinished, which saves
 * the ffmpeg log and stores the output with DownloadTask.saveToDocument. buildPlaylist and
 * parseAttributes are standalone playlist helpers.
 */
package media.m3u8;

import android.content.Context;
import android.util.Log;

import com.jalriro.download.api.MergeResult;
import com.jalriro.download.core.DownloadTask;
import com.jalriro.download.core.FFmpegExecutor;
import com.jalriro.download.m3u8.ExtInf;
import com.jalriro.download.m3u8.ExtXMedia;
import com.jalriro.download.m3u8.M3U8;
import com.jalriro.download.m3u8.M3U8MergeData;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

import util.FileUtil;

public final class M3u8Merger {

    private static final String TAG = "M3u8Merger";

    /**
     * Builds the file by plain string concatenation, so parent must end with a separator. It
     * rejects any name whose canonical path escapes parent, such as "../x" or an absolute-looking
     * path. The separator is appended to the base before the prefix test so that a sibling
     * directory such as "/dl2/a" cannot pass as being inside "/dl".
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
     * ffmpeg's completion is delivered to onFfmpegFinished through FFmpegExecutor's callback, so
     * the result reaches the caller from that callback rather than from this method's return.
     */
    private static void runFfmpeg(Context context, M3U8MergeData mergeData, String ffmpegCommand, File targetFile, Consumer<MergeResult> callback) {
        Log.d(TAG, "执行ffmpeg命令:" + ffmpegCommand);
        FFmpegExecutor.execute(ffmpegCommand, (sessionId, returnCode) -> onFfmpegFinished(mergeData, context, targetFile, callback, sessionId, returnCode));
    }

    /**
     * 根据ts列表,构建m3u8的内容
     */
    public static String buildPlaylist(List<ExtInf> extInfList) {

        // 获取最长时长
        double maxDuration = 0;
        for (ExtInf extInf : extInfList) {
            if (extInf.duration > maxDuration) {
                maxDuration = extInf.duration;
            }
        }

        StringBuilder playlist = new StringBuilder();
        playlist.append("#EXTM3U");
        playlist.append("\n#EXT-X-VERSION:5");
        playlist.append("\n#EXT-X-PLAYLIST-TYPE:VOD");
        // 目标时长取最长分片时长加1秒
        playlist.append("\n#EXT-X-TARGETDURATION:" + (int) (maxDuration + 1));
        // Each segment becomes an "#EXTINF:<duration>," line followed by its url on the next line.
        // For example, durations 4.5 and 6.2 give a max of 6.2, and the target duration is
        // (int)(6.2+1)=7. An empty list gives a target of 1 and no entries.
        for (ExtInf extInf : extInfList) {
            playlist.append("\n#EXTINF:");
            playlist.append(extInf.duration + ",\n");

            playlist.append(extInf.url);
        }
        playlist.append("\n#EXT-X-ENDLIST");
        Log.d(TAG, "生成m3u8:" + playlist.toString());
        return playlist.toString();
    }

    /**
     * Calls callback exactly once. A nonzero return code fails without moving anything. A zero
     * code still fails if saveToDocument throws.
     */
    private static void onFfmpegFinished(M3U8MergeData mergeData, Context context, File targetFile, Consumer<MergeResult> callback, long sessionId, int returnCode) {

        // 保存执行ffmpeg的日志
        File logFile = new File(mergeData.m3u8File.getParentFile().getAbsolutePath() + "/log");
        // The log goes to a file named "log" next to the playlist. A failure to write it is only
        // printed, so it never changes the merge result.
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
                // The result's targetFile is whatever saveToDocument returns, not the ffmpeg
                // output file passed in.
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
     * 将多个ts片段合并成一个ts
     */
    private static void mergeWithTranscode(M3U8MergeData mergeData, File targetFile, String targetAudioCodec, Context context, Consumer<MergeResult> callback) {
        Log.d(TAG, "开始进行软合并m3u8");
        // The trailing "/" is required because resolveInside joins parent and name by plain
        // concatenation.
        String parent = mergeData.m3u8File.getParent() + "/";
        File dstVideoFile = null;
        File dstAudioFile = null;
        try {
            // 拼接ts片段
            M3U8 m3u8 = M3U8.parse(
                    "",
                    FileUtils.readFileToString(mergeData.m3u8File, "utf-8"));
            // For a master playlist, only the first variant stream and the first alternate media
            // rendition are used; all others are ignored.
            if (m3u8.isMaster()) {
                // master m3u8 默认取第一个
                String variantUrl = m3u8.EXT_X_STREAM_INF_LIST.get(0).url;
                M3U8 variantM3U8 = M3U8.parse("",
                        FileUtils.readFileToString(resolveInside(parent, variantUrl), "utf-8"));

                // Segments are appended (append=true), so the previous video.ts must be deleted
                // first, or old bytes would stay at the front of the file.
                File videoFile = new File(parent + "video.ts");
                FileUtil.delete(videoFile);
                for (ExtInf extInf : variantM3U8.EXT_INF_LIST) {
                    File tempFile = resolveInside(parent, extInf.url);
                    // A segment that is missing on disk is skipped silently, so the output can
                    // have gaps without raising an error.
                    if (tempFile.exists()) {
                        FileUtils.writeByteArrayToFile(
                                videoFile,
                                FileUtils.readFileToByteArray(tempFile),
                                true
                        );
                    }
                }
                dstVideoFile = videoFile;

                // An alternate audio rendition is concatenated into its own audio.ts and later
                // becomes ffmpeg's second input.
                if (!m3u8.EXT_X_MEDIA_LIST.isEmpty()) {
                    ExtXMedia extXMedia = m3u8.EXT_X_MEDIA_LIST.get(0);
                    M3U8 audioM3U8 = M3U8.parse("",
                            FileUtils.readFileToString(resolveInside(parent, extXMedia.URI), "utf-8"));

                    File audioFile = new File(parent + "audio.ts");
                    FileUtil.delete(audioFile);
                    for (ExtInf extInf : audioM3U8.EXT_INF_LIST) {
                        File tempFile = resolveInside(parent, extInf.url);
                        if (tempFile.exists()) {
                            FileUtils.writeByteArrayToFile(
                                    audioFile,
                                    FileUtils.readFileToByteArray(tempFile),
                                    true
                            );
                        }
                    }
                    dstAudioFile = audioFile;
                }

            } else {
                File videoFile = new File(parent + "video.ts");
                FileUtil.delete(videoFile);
                for (ExtInf extInf : m3u8.EXT_INF_LIST) {
                    File tempFile = resolveInside(parent, extInf.url);
                    if (tempFile.exists()) {
                        FileUtils.writeByteArrayToFile(
                                videoFile,
                                FileUtils.readFileToByteArray(tempFile),
                                true
                        );
                    }
                }
                dstVideoFile = videoFile;
            }

            Log.d(TAG, "软合并成功，开始转换格式");

            // 进行格式转换
            String ffmpegCommand = "-i \"" + dstVideoFile + "\"";
            // With no audio file, ffmpeg gets a single input; otherwise video and audio are muxed
            // together with stream copy.
            if (dstAudioFile != null) {
                ffmpegCommand += " -i \"" + dstAudioFile.getAbsolutePath() + "\"";
            }
            ffmpegCommand += " -c copy \"" + targetFile.getAbsolutePath() + "\"";
            // Swapping "-c copy" keeps the video stream copied but re-encodes the audio to AAC,
            // and applies the aac_adtstoasc bitstream filter needed to put ADTS AAC into MP4.
            if (targetAudioCodec.equals("aac")) {
                ffmpegCommand = ffmpegCommand.replace("-c copy", "-vcodec copy -acodec aac -absf aac_adtstoasc");
            }
            runFfmpeg(context, mergeData, ffmpegCommand, targetFile, callback);

        } catch (IOException e) {
            // This cleanup only deletes the files already assigned to dstVideoFile and
            // dstAudioFile. The callback then receives a failure carrying the exception.
            e.printStackTrace();
            FileUtil.delete(dstVideoFile);
            FileUtil.delete(dstAudioFile);

            MergeResult mergeResult = new MergeResult();
            mergeResult.success = false;
            mergeResult.error = e;
            callback.accept(mergeResult);
        }
    }

    /**
     * Does the same concatenation as the software mode but never runs ffmpeg. Alternate audio
     * renditions are ignored, and the raw video.ts is handed to saveToDocument.
     */
    private static void mergeWithoutTranscode(M3U8MergeData mergeData, Context context, Consumer<MergeResult> callback) {
        Log.d(TAG, "开始进行软合并不转码m3u8");
        String parent = mergeData.m3u8File.getParent() + "/";

        File dstVideoFile = null;
        try {
            M3U8 m3u8 = M3U8.parse(
                    "",
                    FileUtils.readFileToString(mergeData.m3u8File, "utf-8"));
            if (m3u8.isMaster()) {
                // master m3u8 默认取第一个
                String variantUrl = m3u8.EXT_X_STREAM_INF_LIST.get(0).url;
                M3U8 variantM3U8 = M3U8.parse("",
                        FileUtils.readFileToString(resolveInside(parent, variantUrl), "utf-8"));

                File videoFile = new File(parent + "video.ts");
                FileUtil.delete(videoFile);
                for (ExtInf extInf : variantM3U8.EXT_INF_LIST) {
                    File tempFile = resolveInside(parent, extInf.url);
                    if (tempFile.exists()) {
                        FileUtils.writeByteArrayToFile(
                                videoFile,
                                FileUtils.readFileToByteArray(tempFile),
                                true
                        );
                    }
                }
                dstVideoFile = videoFile;
            } else {
                File videoFile = new File(parent + "video.ts");
                FileUtil.delete(videoFile);
                for (ExtInf extInf : m3u8.EXT_INF_LIST) {
                    File tempFile = resolveInside(parent, extInf.url);
                    if (tempFile.exists()) {
                        FileUtils.writeByteArrayToFile(
                                videoFile,
                                FileUtils.readFileToByteArray(tempFile),
                                true
                        );
                    }
                }
                dstVideoFile = videoFile;
            }

            MergeResult mergeResult = new MergeResult();
            mergeResult.success = true;
            // An IOException from saveToDocument also lands in the catch below, which deletes
            // video.ts and reports a failure.
            mergeResult.targetFile = DownloadTask.saveToDocument(context, mergeData.plan, dstVideoFile);
            callback.accept(mergeResult);
        } catch (IOException e) {
            e.printStackTrace();
            FileUtil.delete(dstVideoFile);

            MergeResult mergeResult = new MergeResult();
            mergeResult.success = false;
            mergeResult.error = e;
            callback.accept(mergeResult);
        }
    }

    /**
     * 合并入口方法
     */
    public static void merge(Context context, M3U8MergeData mergeData, String mergeMode, String targetAudioCodec, Consumer<MergeResult> callback) {

        // The output is always video.mp4 beside the playlist, and it is deleted first so ffmpeg
        // starts from an empty target.
        final File targetFile = new File(mergeData.m3u8File.getParent() + "/video.mp4");
        FileUtil.delete(targetFile);
        // Mode strings are compared exactly. Hardware mode starts ffmpeg from the calling thread,
        // while both software modes run their file copying on a new thread.
        if ("hardware".equals(mergeMode)) {
            // 硬合并
            String ffmpegCommand;
            List<File> subtitleFileList = mergeData.subtitleFileList;
            // With subtitles, ffmpeg input 0 is the main playlist and inputs 1..n are the subtitle
            // files, in list order.
            if (subtitleFileList != null && !subtitleFileList.isEmpty()) {
                /**
                 * -map 0:v -map 0:a -map 1 -map 2 这两个命令用于指定输出文件中要包含的流。-map 选项用于选择要包含在输出文件中的流。
                 *
                 * 0:v：选择第一个输入文件（通常是主文件）中的视频流。
                 * 0:a：选择第一个输入文件中的音轨。
                 * 1：选择第二个输入文件（在这里是第一个字幕文件）中的所有流。
                 * 2：选择第三个输入文件（在这里是第二个字幕文件）中的所有流。
                 */
                ffmpegCommand = "-i \"" + mergeData.m3u8File.getAbsolutePath() + "\" ";
                for (File subtitleFile : mergeData.subtitleFileList) {
                    ffmpegCommand += "-i \"" + subtitleFile.getAbsolutePath() + "\" ";
                }
                ffmpegCommand += "-map 0:v -map 0:a ";

                // Indices start at 1 because input 0 is the main playlist. For example, two
                // subtitle files give "-map 1 -map 2".
                int i = 1;
                for (File subtitleFile : mergeData.subtitleFileList) {
                    ffmpegCommand += "-map " + i + " ";
                    i++;
                }

                ffmpegCommand += "-c copy ";

                /**
                 * -c:s mov_text表示设置字幕流的编码为mov_text，这是一个适用于MP4和M4V文件的文本编码
                 */
                ffmpegCommand += "-c:s mov_text ";

                /**
                 * -metadata:s:s:j language="..."表示设置第j个字幕流（从0开始）的元数据，即把字幕的语言设为字幕文件名（去掉.m3u8）
                 */
                int j = 0;
                // The subtitle language is the file name with ".m3u8" removed. For example,
                // eng.m3u8 becomes language "eng" on subtitle stream 0.
                for (File file : mergeData.subtitleFileList) {
                    ffmpegCommand += "-metadata:s:s:" + j + " language=\"" + file.getName().replace(".m3u8", "") + "\" ";
                    j++;
                }

                ffmpegCommand += "\"" + targetFile.getAbsolutePath() + "\"";

            } else {
                ffmpegCommand = "-i \"" + mergeData.m3u8File.getAbsolutePath() + "\" -c copy \"" + targetFile.getAbsolutePath() + "\"";
            }
            // The replace only matches the literal "-c copy", so "-c:s mov_text" is left untouched
            // and subtitles stay mov_text.
            if (targetAudioCodec.equals("aac")) {
                ffmpegCommand = ffmpegCommand.replace("-c copy", "-vcodec copy -acodec aac -absf aac_adtstoasc");
            }
            runFfmpeg(context, mergeData, ffmpegCommand, targetFile, callback);


        } else {
            // 软合并
            Thread thread;
            if ("software".equals(mergeMode)) {
                // 软合并并转码
                thread = new Thread(() -> {
                    mergeWithTranscode(mergeData, targetFile, targetAudioCodec, context, callback);
                });
            } else if ("without-transcoding".equals(mergeMode)) {
                // 不转码
                thread = new Thread(() -> {
                    mergeWithoutTranscode(mergeData, context, callback);
                });
            } else {
                // An unrecognized mode starts no thread, and callback is never invoked.
                thread = null;
            }
            if (thread != null)
                thread.start();
        }
    }

    /**
     * Parses an HLS attribute-list tag into an upper-cased key map. Everything up to the first ':'
     * is dropped; if there is no ':', indexOf gives -1 and the whole string is parsed. A key that
     * appears again overwrites the earlier value.
     */
    public static Map<String, String> parseAttributes(String content) {
        Map<String, String> map = new HashMap<>();
        String attributes = content.substring(content.indexOf(":") + 1);
        String[] ss = attributes.split(",");
        // Splitting on commas also splits quoted values, so quoted values are re-read from the
        // full text below. Example: TYPE=AUDIO,NAME="A,B" splits into TYPE=AUDIO, NAME="A and B".
        // The last piece has no '=' and is skipped, and NAME is recovered as A,B. A key is matched
        // only at the start or after a comma, so LANGUAGE is not read from ASSOC-LANGUAGE.
        for (String s : ss) {
            int i = s.indexOf("=");
            // Pieces without '=' are ignored. These are either empty or the tail of a quoted value
            // split at a comma.
            if (i >= 0) {
                String key = s.substring(0, i);
                String value = s.substring(i + 1);
                if (value.contains("\"")) {

                    Pattern pattern = Pattern.compile("(?:^|,)" + key + "= *\"(.*?)\"");
                    Matcher matcher = pattern.matcher(attributes);
                    if (matcher.find()) {
                        value = matcher.group(1);

                        map.put(key.toUpperCase().trim(), value.trim());
                    }
                } else {
                    // Unquoted values have any stray quote characters removed and are trimmed. For
                    // example, BANDWIDTH=800000 maps to "800000".
                    map.put(key.toUpperCase().trim(), value.replace("\"", "").trim());
                }
            }


        }
        return map;
    }
}
