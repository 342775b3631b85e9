/*
 * Runs an FFmpeg command and, once it finishes, saves the session log next to the output file and
 * reports a MergeResult. A zero return code leads to saving the output to document storage through
 * DownloadTask.saveToDocument. Any other code gives a failed result carrying that code.
 */
package media.ffmpeg;

import android.content.Context;
import android.util.Log;

import com.jalriro.download.api.MergeResult;
import com.jalriro.download.core.DownloadTask;
import com.jalriro.download.core.FFmpegExecutor;
import com.jalriro.download.core.Plan;

import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

import org.apache.commons.io.FileUtils;

import util.FileUtil;

public final class FfmpegMerger {
    private static final String TAG = FfmpegMerger.class.getSimpleName();

    public static void merge(Context context, Plan plan, File outputFile, String ffmpegCommand, File documentOutputFile, Consumer<MergeResult> callback){
        Log.d(TAG, "执行ffmpeg命令:" + ffmpegCommand);
        FFmpegExecutor.execute(ffmpegCommand, (id, returnCode) -> {
            // The log goes to a file named "log" in the output file's folder. A failure writing it
            // is only printed and does not change the result.
            File logFile = new File(outputFile.getParentFile().getAbsolutePath() + "/log");
            try {
                FileUtil.prepareFile(logFile);
                FileUtils.writeStringToFile(logFile, FFmpegExecutor.getSessionLog(id), "utf-8");

            } catch (Exception e){
                e.printStackTrace();
            }

            if(returnCode == 0){
                MergeResult result = new MergeResult();
                result.success = true;

                try {
                    // If the document save throws, success is turned into failure carrying that
                    // exception. Each branch calls the callback exactly once.
                    result.targetFile = DownloadTask.saveToDocument(context, plan, documentOutputFile);
                } catch (Exception e){
                    e.printStackTrace();

                    result.success = false;
                    result.error = e;
                }
                callback.accept(result);

            } else {
                MergeResult result = new MergeResult();
                result.success = false;
                result.error = new IOException("ffmpeg error code: " + returnCode);
                callback.accept(result);
            }
        });
    }
}
