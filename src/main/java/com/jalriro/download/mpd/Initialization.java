/*
 * Holds the url of the init segment of one SegmentList, as sourceURL.
 */
package com.jalriro.download.mpd;

public class Initialization {
    public String sourceURL;
}
