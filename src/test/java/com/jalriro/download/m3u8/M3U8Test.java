/*
 * Feeds inline playlists to M3U8.parse and checks the parsed model. A media playlist yields
 * segments with resolved urls, byte ranges, init maps and per-segment keys. A master playlist
 * yields variants and renditions, and non-playlist text must raise IOException. Relative uris
 * resolve against BASE unless the base is empty.
 */
package com.jalriro.download.m3u8;

import static org.junit.Assert.*;

import java.io.IOException;

import org.junit.Test;

public class M3U8Test {
    static final String BASE = "http://h/a/list.m3u8";

    @Test
    public void mediaPlaylistSegments() throws IOException {
        // Media sequence 7 with three segments: two share one file through byte ranges, the key
        // changes twice, and no EXT-X-ENDLIST appears.
        M3U8 m3u8 = M3U8.parse(BASE, "#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:7\n"
                + "#EXT-X-MAP:URI=\"init.mp4\",BYTERANGE=\"616@0\"\n"
                + "#EXT-X-KEY:METHOD=AES-128,URI=\"/k.key\",IV=0x0A\n"
                + "#EXTINF:4.004,first\n#EXT-X-BYTERANGE:100@616\nall.mp4\n"
                + "#EXT-X-KEY:METHOD=AES-128,URI=\"http://o/k2\"\n"
                + "#EXTINF:2,\n#EXT-X-BYTERANGE:50\nall.mp4\n"
                + "#EXT-X-KEY:METHOD=NONE\n#EXTINF:1.5,\n../b/c.ts?x=1\n");
        assertFalse(m3u8.isMaster());
        // Without EXT-X-ENDLIST the playlist counts as live; the same kind of playlist with
        // ENDLIST below is not.
        assertTrue(m3u8.isLive());
        assertEquals("AES-128", m3u8.getEncryptMethod());
        ExtInf a = m3u8.EXT_INF_LIST.get(0), b = m3u8.EXT_INF_LIST.get(1), c = m3u8.EXT_INF_LIST.get(2);
        assertEquals(4.004, a.duration, 0);
        assertEquals(1.5, c.duration, 0);
        assertEquals("http://h/a/all.mp4", a.url);
        assertEquals("http://h/b/c.ts?x=1", c.url);
        // an implicit offset follows the previous range
        assertEquals(616, a.getByteRangeOffset());
        // The first range is 100 bytes at offset 616, so b's missing offset becomes 616 + 100 =
        // 716.
        assertEquals(716, b.getByteRangeOffset());
        assertEquals(50, b.getByteRangeLength());
        // Two segments of the same url with different ranges still get different file names.
        assertNotEquals(a.getFileName(), b.getFileName());
        // The init map declared once also applies to later segments, including the last one.
        assertEquals("http://h/a/init.mp4", c.extXMap.URI);
        assertEquals(616, a.extXMap.getByteRangeLength());
        assertEquals("http://h/k.key", a.extXKey.URI);
        assertEquals("0x0A", a.extXKey.IV);
        // A key's sequence is the media sequence of the segment it applies to: 7 for the first and
        // 8 for the second.
        assertEquals(7, a.extXKey.sequence);
        assertEquals("http://o/k2", b.extXKey.URI);
        assertNull(b.extXKey.IV);
        assertEquals(8, b.extXKey.sequence);
        // METHOD=NONE leaves the segment with no key at all.
        assertNull(c.extXKey);
        assertFalse(M3U8.parse("", "#EXTM3U\n#EXTINF:1,\nx.ts\n#EXT-X-ENDLIST\n").isLive());
    }

    @Test
    public void masterPlaylist() throws IOException {
        String text = "#EXTM3U\n#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"English\",LANGUAGE=\"en\",URI=\"audio/a.m3u8\"\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=1280000,RESOLUTION=320x240,CODECS=\"avc1.42c01e,mp4a.40.2\",AUDIO=\"aud\"\nhi.m3u8\n";
        M3U8 master = M3U8.parse(BASE, text);
        assertTrue(master.isMaster());
        assertFalse(master.isLive());
        ExtXStreamInf variant = master.EXT_X_STREAM_INF_LIST.get(0);
        assertEquals("http://h/a/hi.m3u8", variant.url);
        assertEquals("avc1.42c01e,mp4a.40.2", variant.CODECS);
        assertEquals("320x240", variant.RESOLUTION);
        ExtXMedia audio = master.EXT_X_MEDIA_LIST.get(0);
        assertEquals("AUDIO", audio.TYPE);
        assertEquals("http://h/a/audio/a.m3u8", audio.URI);
        // without a base, uris stay as written
        assertEquals("hi.m3u8", M3U8.parse("", text).EXT_X_STREAM_INF_LIST.get(0).url);
    }

    @Test
    public void notAPlaylist() {
        assertThrows(IOException.class, () -> M3U8.parse(BASE, "<html></html>"));
        // A duration that is not a number also raises IOException.
        assertThrows(IOException.class, () -> M3U8.parse(BASE, "#EXTM3U\n#EXTINF:long,\nx.ts"));
    }
}
