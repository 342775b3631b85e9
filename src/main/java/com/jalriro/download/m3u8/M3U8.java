/*
 * Parses HLS playlist text into a single object that is either a master playlist (variants and
 * renditions) or a media playlist (segments with their sequence, key, map and byte range), and
 * writes a local VOD playlist of saved segments. parse is one pass over the lines: tag lines set
 * state (current key, current map, a pending variant, a pending segment, the next byte-range
 * offset) that the following uri line picks up. Keys and maps stay in effect for every later
 * segment until another tag replaces them. toLocalM3U8File reads the parsed segments back and
 * keeps only those whose files exist.
 */
package com.jalriro.download.m3u8;

import com.alibaba.fastjson2.annotation.JSONField;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

import media.m3u8.M3u8Merger;

/**
 * A parsed HLS playlist, master (variants and renditions) or media (segments). Parsed with a
 * base url, every uri comes out absolute; parsed with "", uris stay as written.
 */
public class M3U8 {
    public String m3u8Url;
    public long mediaSequence;
    public boolean endList;
    public List<ExtInf> EXT_INF_LIST = new ArrayList<>();
    public List<ExtXStreamInf> EXT_X_STREAM_INF_LIST = new ArrayList<>();
    public List<ExtXMedia> EXT_X_MEDIA_LIST = new ArrayList<>();

    /**
     * Throws IOException when the text does not start with #EXTM3U or a tag holds a bad number.
     */
    public static M3U8 parse(String baseUrl, String text) throws IOException {
        M3U8 m3u8 = new M3U8();
        m3u8.m3u8Url = baseUrl;
        // Carriage returns are dropped and the text trimmed so CRLF playlists and leading blank
        // lines pass the #EXTM3U check; empty text splits to one empty line and fails it.
        String[] lines = text.replace("\r", "").trim().split("\n");
        if (!lines[0].trim().startsWith("#EXTM3U")) {
            throw new IOException("not a m3u8 playlist");
        }
        // State carried from tag lines to the next uri line; the pending segment exists only
        // between #EXTINF or #EXT-X-BYTERANGE and its uri.
        ExtXKey key = null;
        ExtXMap map = null;
        ExtXStreamInf streamInf = null;
        ExtInf extInf = null;
        long nextOffset = 0;
        for (String line : lines) {
            line = line.trim();
            try {
                if (line.isEmpty()) {
                    continue;
                } else if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                    // Sequence numbers are computed when each segment's uri is read, so this tag
                    // only affects segments listed after it.
                    m3u8.mediaSequence = Long.parseLong(value(line));
                } else if (line.startsWith("#EXT-X-ENDLIST")) {
                    m3u8.endList = true;
                } else if (line.startsWith("#EXT-X-STREAM-INF:")) {
                    Map<String, String> a = M3u8Merger.parseAttributes(line);
                    streamInf = new ExtXStreamInf();
                    streamInf.BANDWIDTH = a.get("BANDWIDTH");
                    streamInf.RESOLUTION = a.get("RESOLUTION");
                    streamInf.CODECS = a.get("CODECS");
                } else if (line.startsWith("#EXT-X-MEDIA:")) {
                    Map<String, String> a = M3u8Merger.parseAttributes(line);
                    ExtXMedia media = new ExtXMedia();
                    media.TYPE = a.get("TYPE");
                    media.NAME = a.get("NAME");
                    media.LANGUAGE = a.get("LANGUAGE");
                    media.URI = resolve(baseUrl, a.get("URI"));
                    m3u8.EXT_X_MEDIA_LIST.add(media);
                } else if (line.startsWith("#EXT-X-KEY:")) {
                    Map<String, String> a = M3u8Merger.parseAttributes(line);
                    // METHOD=NONE clears the key, so the segments that follow are saved
                    // unencrypted.
                    key = null;
                    if (!"NONE".equals(a.get("METHOD"))) {
                        key = new ExtXKey();
                        key.METHOD = a.get("METHOD");
                        key.URI = resolve(baseUrl, a.get("URI"));
                        key.IV = a.get("IV");
                    }
                } else if (line.startsWith("#EXT-X-MAP:")) {
                    Map<String, String> a = M3u8Merger.parseAttributes(line);
                    map = new ExtXMap();
                    map.URI = resolve(baseUrl, a.get("URI"));
                    if (a.get("BYTERANGE") != null) {
                        // A map byte range without @offset starts at 0.
                        long[] range = byteRange(a.get("BYTERANGE"), 0);
                        map.byteRangeLength = range[0];
                        map.byteRangeOffset = range[1];
                    }
                } else if (line.startsWith("#EXTINF:")) {
                    extInf = new ExtInf();
                    // Only the part before the comma is the duration: "#EXTINF:6.006,title" gives
                    // 6.006.
                    extInf.duration = Double.parseDouble(StringUtils.substringBefore(value(line), ","));
                } else if (line.startsWith("#EXT-X-BYTERANGE:")) {
                    if (extInf == null) extInf = new ExtInf();
                    // Without @offset the range starts where the previous segment's range ended.
                    long[] range = byteRange(value(line), nextOffset);
                    extInf.byteRangeLength = range[0];
                    extInf.byteRangeOffset = range[1];
                    // For "1000@0" the range is {1000, 0} and nextOffset becomes 1000; a following
                    // "500" then gives {500, 1000} and nextOffset 1500.
                    nextOffset = range[0] + range[1];
                } else if (line.startsWith("#")) {
                    // Every other tag is ignored.
                    continue;
                } else if (streamInf != null) {
                    streamInf.url = resolve(baseUrl, line);
                    m3u8.EXT_X_STREAM_INF_LIST.add(streamInf);
                    streamInf = null;
                } else {
                    if (extInf == null) extInf = new ExtInf();
                    extInf.url = resolve(baseUrl, line);
                    // With EXT-X-MEDIA-SEQUENCE 100, the third segment (two already in the list)
                    // gets sequence 102.
                    extInf.sequence = m3u8.mediaSequence + m3u8.EXT_INF_LIST.size();
                    // The map object is shared by every segment it applies to, unlike the key,
                    // which is copied per segment with its sequence.
                    extInf.extXMap = map;
                    if (key != null) {
                        extInf.extXKey = new ExtXKey();
                        extInf.extXKey.METHOD = key.METHOD;
                        extInf.extXKey.URI = key.URI;
                        extInf.extXKey.IV = key.IV;
                        extInf.extXKey.sequence = extInf.sequence;
                    }
                    m3u8.EXT_INF_LIST.add(extInf);
                    // Cleared so the next segment's duration and byte range start fresh.
                    extInf = null;
                }
            } catch (NumberFormatException e) {
                // Bad numbers become IOException; a malformed uri from resolve already is one,
                // since MalformedURLException extends IOException.
                throw new IOException("bad m3u8 line: " + line);
            }
        }
        return m3u8;
    }

    private static String value(String line) {
        // Everything after the first colon, so a value that contains colons stays whole.
        return line.substring(line.indexOf(':') + 1).trim();
    }

    /**
     * "length@offset" gives {length, offset}; without "@" the offset is defaultOffset.
     */
    private static long[] byteRange(String s, long defaultOffset) {
        String[] parts = s.split("@");
        // A part that is not a number throws NumberFormatException, which parse turns into
        // IOException.
        return new long[]{Long.parseLong(parts[0].trim()), parts.length > 1 ? Long.parseLong(parts[1].trim()) : defaultOffset};
    }

    private static String resolve(String baseUrl, String uri) throws IOException {
        // A null uri stays null, and an empty base leaves uris as written; otherwise java.net.URL
        // resolves the uri against the base, and an absolute uri replaces the base entirely.
        if (uri == null || StringUtils.isEmpty(baseUrl)) return uri;
        return new URL(new URL(baseUrl), uri).toString();
    }

    @JSONField(serialize = false)
    public boolean isMaster() {
        // Any variant line makes the playlist a master, whatever else it holds.
        return !EXT_X_STREAM_INF_LIST.isEmpty();
    }

    /**
     * A media playlist without #EXT-X-ENDLIST.
     */
    @JSONField(serialize = false)
    public boolean isLive() {
        return !isMaster() && !endList;
    }

    @JSONField(serialize = false)
    public boolean isEncrypted() {
        return getEncryptMethod() != null;
    }

    /**
     * METHOD of the first encrypted segment, or null.
     */
    @JSONField(serialize = false)
    public String getEncryptMethod() {
        for (ExtInf extInf : EXT_INF_LIST) {
            if (extInf.extXKey != null) return extInf.extXKey.METHOD;
        }
        return null;
    }

    /**
     * Writes a VOD playlist of the segments whose files exist in taskDir, each under its
     * ExtInf.getFileName(). The files are already decrypted and carry their init map.
     */
    public void toLocalM3U8File(File out, String taskDir) throws IOException {
        // Each copy carries only the local file name and duration, with no key, map or byte range,
        // because the saved file is already decrypted and prefixed with its map.
        List<ExtInf> local = new ArrayList<>();
        for (ExtInf extInf : EXT_INF_LIST) {
            // A segment whose file is missing is left out, so the playlist lists only what was
            // downloaded.
            if (new File(taskDir + extInf.getFileName()).exists()) {
                ExtInf copy = new ExtInf();
                copy.url = extInf.getFileName();
                copy.duration = extInf.duration;
                local.add(copy);
            }
        }
        FileUtils.writeStringToFile(out, M3u8Merger.buildPlaylist(local), StandardCharsets.UTF_8);
    }
}
