package com.arthenica.mobileffmpeg;

/**
 * Stand-in for mobile-ffmpeg's LogCallback (library not served): receives ffmpeg's output.
 */
public interface LogCallback {
    void apply(LogMessage message);
}
