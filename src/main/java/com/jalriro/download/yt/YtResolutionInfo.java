package com.jalriro.download.yt;

import java.io.Serializable;

/**
 * Stream urls chosen on the YouTube resolution screen. An empty videoUrl means audio only, and
 * boostAudio then raises the mp3 bitrate to 320k.
 */
public class YtResolutionInfo implements Serializable {
    public String videoUrl;
    public String audioUrl;
    public boolean boostAudio;
}
