package com.jalriro.download.m3u8;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The variant, audio rendition (null for none) and subtitles chosen on the M3U8 resolution screen.
 */
public class M3U8ResolutionInfo implements Serializable {
    public String videoUrl;
    public String videoCODECS;
    public String videoBANDWIDTH;
    public ExtXMedia audio;
    public List<ExtXMedia> subtitleList = new ArrayList<>();
}
