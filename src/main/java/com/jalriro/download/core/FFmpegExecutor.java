package com.jalriro.download.core;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.ExecuteCallback;
import com.arthenica.mobileffmpeg.FFmpeg;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs ffmpeg commands asynchronously and keeps each run's output as its session log until it is
 * read. The callback receives the session id and ffmpeg's return code exactly once.
 */
public final class FFmpegExecutor {
    private static final Map<Long, StringBuffer> logs = new ConcurrentHashMap<>();

    static {
        Config.enableLogCallback(message -> logs.computeIfAbsent(message.getExecutionId(), id -> new StringBuffer()).append(message.getText()));
    }

    public static long execute(String command, ExecuteCallback callback) {
        return FFmpeg.executeAsync(command, callback);
    }

    public static String getSessionLog(long sessionId) {
        StringBuffer log = logs.remove(sessionId);
        return log == null ? "" : log.toString();
    }
}
