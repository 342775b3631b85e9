package com.jalriro.download.mpd;

/**
 * media is absolute when the manifest was parsed with a base url.
 */
public class SegmentURL {
    public String media;
}
