package com.jalriro.download.mpd;

import com.alibaba.fastjson2.annotation.JSONField;

import org.apache.commons.lang3.StringUtils;

/**
 * String fields are XML attributes. segmentList holds the segments whatever form the manifest gave
 * them in (SegmentList or SegmentTemplate).
 */
public class Representation {
    public String id;
    public String bandwidth;
    public String width;
    public String height;
    public String codecs;
    public String mimeType;
    public SegmentList segmentList;
    /**
     * Owning set; left out of JSON (it would be a cycle) and set again after parsing.
     */
    @JSONField(serialize = false, deserialize = false)
    public transient AdaptationSet adaptationSet;

    /**
     * Text for the resolution list, e.g. "1280x720 avc1.64001f 2.5 Mbps".
     */
    @JSONField(serialize = false)
    public String getSummaryInfo() {
        StringBuilder text = new StringBuilder();
        if (width != null && height != null) text.append(width).append("x").append(height).append(" ");
        if (codecs != null) text.append(codecs).append(" ");
        if (StringUtils.isNumeric(bandwidth)) {
            long bps = Long.parseLong(bandwidth);
            text.append(bps >= 1000000 ? String.format("%.1f Mbps", bps / 1000000.0) : bps / 1000 + " kbps");
        }
        return text.toString().trim();
    }
}
