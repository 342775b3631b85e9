/*
 * Feeds one inline DASH manifest to Mpd.parse and checks that template-based and list-based
 * representations both come out as explicit segment lists with absolute urls. The manifest is then
 * written as a local file with an empty base and parsed back. Non-manifest input must be rejected.
 */
package com.jalriro.download.mpd;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.dom4j.DocumentException;
import org.junit.Test;

public class MpdTest {
    /**
     * Video is described by a SegmentTemplate and a mimeType, audio by a contentType and an
     * explicit SegmentList; BaseURL "media/" applies to both.
     */
    static final String XML = "<MPD type=\"static\" mediaPresentationDuration=\"PT2.5S\"><BaseURL>media/</BaseURL><Period>"
            + "<AdaptationSet mimeType=\"video/mp4\"><SegmentTemplate timescale=\"1000\" duration=\"1000\" startNumber=\"5\""
            + " initialization=\"$RepresentationID$/init.mp4\" media=\"$RepresentationID$/$Number%03d$.m4s\"/>"
            + "<Representation id=\"v1\" width=\"320\" height=\"240\" bandwidth=\"2500000\"/></AdaptationSet>"
            + "<AdaptationSet contentType=\"audio\"><Representation id=\"a1\"><SegmentList><Initialization sourceURL=\"a/i.mp4\"/>"
            + "<SegmentURL media=\"a/1.m4s\"/><SegmentURL media=\"http://o/2.m4s\"/></SegmentList></Representation></AdaptationSet>"
            + "</Period></MPD>";

    @Test
    public void templateAndListBecomeSegmentLists() throws Exception {
        Mpd mpd = Mpd.parse("http://h/d/x.mpd", XML);
        AdaptationSet video = mpd.period.adaptationSetList.get(0), audio = mpd.period.adaptationSetList.get(1);
        assertEquals("video", video.contentType);
        Representation r = video.representationList.get(0);
        // Width and height plus bandwidth 2500000 give "320x240 2.5 Mbps".
        assertEquals("320x240 2.5 Mbps", r.getSummaryInfo());
        assertEquals("http://h/d/media/v1/init.mp4", r.segmentList.initialization.sourceURL);
        // 2.5 s of 1 s segments from number 5
        assertEquals(3, r.segmentList.segmentURLList.size());
        // Each segment is 1000/1000 = 1 s, so PT2.5S needs three segments numbered from 5. %03d
        // formats them as 005 through 007.
        assertEquals("http://h/d/media/v1/005.m4s", r.segmentList.segmentURLList.get(0).media);
        assertEquals("http://h/d/media/v1/007.m4s", r.segmentList.segmentURLList.get(2).media);
        SegmentList list = audio.representationList.get(0).segmentList;
        assertEquals("http://h/d/media/a/i.mp4", list.initialization.sourceURL);
        // An absolute SegmentURL is kept as written.
        assertEquals("http://o/2.m4s", list.segmentURLList.get(1).media);
        // local manifests keep names as written and round-trip through the SegmentList form
        File file = File.createTempFile("local", ".mpd");
        Mpd.parse("", XML).toLocalMpdFile(file);
        Mpd local = Mpd.parse("", Files.readString(file.toPath()));
        file.delete();
        // The written file lists the expanded template segments, so index 1 reads back as 006
        // relative to media/.
        assertEquals("media/v1/006.m4s", local.period.adaptationSetList.get(0).representationList.get(0).segmentList.segmentURLList.get(1).media);
        assertEquals("media/a/1.m4s", local.period.adaptationSetList.get(1).representationList.get(0).segmentList.segmentURLList.get(0).media);
    }

    @Test
    public void notAManifest() {
        // An html root with a Period raises IOException. Text that is not XML fails earlier in
        // dom4j with DocumentException.
        assertThrows(IOException.class, () -> Mpd.parse("", "<html><Period/></html>"));
        assertThrows(DocumentException.class, () -> Mpd.parse("", "#EXTM3U"));
    }
}
