package com.jalriro.download.m3u8;

import com.jalriro.download.core.Plan;

import java.io.File;
import java.util.List;

/**
 * What M3u8Merger needs: the local playlist beside the segments, the plan it saves for, and the
 * local subtitle playlists (may be null).
 */
public class M3U8MergeData {
    public Plan plan;
    public File m3u8File;
    public List<File> subtitleFileList;
}
