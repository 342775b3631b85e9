package com.arthenica.mobileffmpeg;

/**
 * Stand-in for mobile-ffmpeg's Config (library not served): holds the log callback.
 */
public final class Config {
    private static volatile LogCallback logCallback;

    public static void enableLogCallback(LogCallback callback) {
        logCallback = callback;
    }

    static void log(long executionId, String text) {
        LogCallback callback = logCallback;
        if (callback != null) {
            callback.apply(new LogMessage(executionId, text));
        }
    }
}
