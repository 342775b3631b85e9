package com.jalriro.download.m3u8;

/**
 * An EXT-X-STREAM-INF variant of a master playlist; url is the line that follows it.
 */
public class ExtXStreamInf {
    public String url;
    public String BANDWIDTH;
    public String RESOLUTION;
    public String CODECS;
}
