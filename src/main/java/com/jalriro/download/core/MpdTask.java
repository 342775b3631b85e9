package com.jalriro.download.core;

import com.jalriro.download.component.DownloadService;
import com.jalriro.download.m3u8.ExtInf;
import com.jalriro.download.mpd.AdaptationSet;
import com.jalriro.download.mpd.Initialization;
import com.jalriro.download.mpd.MPDMergeData;
import com.jalriro.download.mpd.MPDResolutionInfo;
import com.jalriro.download.mpd.Mpd;
import com.jalriro.download.mpd.Representation;
import com.jalriro.download.mpd.SegmentList;
import com.jalriro.download.mpd.SegmentURL;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import util.HttpDownloader;

/**
 * Downloads the video and audio representations chosen in plan.getExtralMPDResolutionInfo(),
 * then writes them as a local SegmentList manifest and merges it. The manifest is fetched again
 * into taskDir + "manifest.mpd" on each poll; a dynamic one is polled until auto-end or
 * finishLive, or until it turns static.
 */
public class MpdTask extends StreamTask {
    /**
     * Local segment lists by representation id, and the remote urls already saved.
     */
    private final Map<String, SegmentList> saved = new HashMap<>();
    private final Set<String> savedUrls = new HashSet<>();
    /**
     * The last manifest, reduced to the chosen representations, whose segment lists are the local
     * ones.
     */
    private Mpd local;

    public MpdTask(DownloadService service, long taskId) {
        super(service, taskId);
    }

    @Override
    protected boolean poll(Plan plan) throws Exception {
        Map<String, String> header = plan.getHeader();
        Mpd mpd = Mpd.readMpdFromFile(taskDir, HttpDownloader.download(plan.url, header, taskDir + "manifest.mpd", null));
        MPDResolutionInfo info = plan.getExtralMPDResolutionInfo();
        for (AdaptationSet set : mpd.period.adaptationSetList) {
            set.representationList.removeIf(r -> info == null || r.id == null
                    || !(r.id.equals(info.videoRepresentationId) || r.id.equals(info.audioRepresentationId)));
        }
        mpd.period.adaptationSetList.removeIf(set -> set.representationList.isEmpty());
        boolean live = "dynamic".equals(mpd.type);
        // Each chosen representation gets its local list at once, so a merge at any time sees
        // only saved segments.
        Map<SegmentList, SegmentList> remoteLists = new LinkedHashMap<>();
        int total = 0;
        for (AdaptationSet set : mpd.period.adaptationSetList) {
            for (Representation r : set.representationList) {
                total += r.segmentList.segmentURLList.size();
                SegmentList list = saved.computeIfAbsent(r.id, id -> new SegmentList());
                remoteLists.put(list, r.segmentList);
                r.segmentList = list;
            }
        }
        totalSegments = live ? 0 : total;
        synchronized (this) {
            local = mpd;
        }
        for (Map.Entry<SegmentList, SegmentList> entry : remoteLists.entrySet()) {
            SegmentList list = entry.getKey(), remote = entry.getValue();
            if (remote.initialization != null) {
                String name = ExtInf.localName(remote.initialization.sourceURL, 0, 0);
                fetch(remote.initialization.sourceURL, header, 0, 0, name);
                list.initialization = new Initialization();
                list.initialization.sourceURL = name;
            }
            for (SegmentURL url : remote.segmentURLList) {
                if (!running) return false;
                if (savedUrls.contains(url.media)) continue;
                SegmentURL localUrl = new SegmentURL();
                localUrl.media = ExtInf.localName(url.media, 0, 0);
                fetch(url.media, header, 0, 0, localUrl.media);
                synchronized (this) {
                    list.segmentURLList.add(localUrl);
                    savedUrls.add(url.media);
                }
                savedSegments++;
            }
        }
        return !live;
    }

    /**
     * Joins the media segments of a list into one file named name plus their extension. ffmpeg's
     * dash demuxer reads only the first two SegmentURLs of a list, and one joined segment after
     * the Initialization is still a valid fragmented stream.
     */
    private SegmentList join(SegmentList list, String name) throws IOException {
        String media = list.segmentURLList.get(0).media;
        SegmentURL joined = new SegmentURL();
        joined.media = name + media.substring(media.lastIndexOf('.'));
        try (OutputStream out = new FileOutputStream(taskDir + joined.media)) {
            for (SegmentURL url : list.segmentURLList) {
                Files.copy(new File(taskDir + url.media).toPath(), out);
            }
        }
        SegmentList result = new SegmentList();
        result.initialization = list.initialization;
        result.segmentURLList.add(joined);
        return result;
    }

    @Override
    protected void merge() throws IOException {
        File file = new File(taskDir + "local.mpd");
        synchronized (this) {
            if (savedSegments == 0) {
                throw new IOException("no segment downloaded");
            }
            local.type = "static";
            local.minimumUpdatePeriod = local.availabilityStartTime = local.timeShiftBufferDepth = null;
            // ffmpeg only takes a manifest as DASH when it names a DASH profile.
            local.profiles = StringUtils.defaultIfEmpty(local.profiles, "urn:mpeg:dash:profile:isoff-live:2011");
            for (AdaptationSet set : local.period.adaptationSetList) {
                set.representationList.removeIf(r -> r.segmentList.segmentURLList.isEmpty());
            }
            local.period.adaptationSetList.removeIf(set -> set.representationList.isEmpty());
            int track = 0;
            for (AdaptationSet set : local.period.adaptationSetList) {
                for (Representation r : set.representationList) {
                    r.segmentList = join(r.segmentList, "track" + track++);
                }
            }
            local.toLocalMpdFile(file);
        }
        MPDMergeData mergeData = new MPDMergeData();
        mergeData.plan = Plan.getPlan(getTaskId());
        mergeData.mpdFile = file;
        mergeMpd(mergeData);
    }
}
