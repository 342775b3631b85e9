package com.jalriro.download.mpd;

import com.jalriro.download.core.Plan;

import java.io.File;

/**
 * What MpdMerger needs: a local SegmentList manifest beside the segments and the plan it saves
 * for.
 */
public class MPDMergeData {
    public File mpdFile;
    public Plan plan;
}
