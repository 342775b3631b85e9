/*
 * Segments of one Representation: an optional init segment, then the media segment urls in play
 * order.
 */
package com.jalriro.download.mpd;

import java.util.ArrayList;
import java.util.List;

/**
 * String fields are XML attributes.
 */
public class SegmentList {
    public String timescale;
    public String duration;
    public Initialization initialization;
    public List<SegmentURL> segmentURLList = new ArrayList<>();
}
