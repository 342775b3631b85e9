package com.jalriro.download.m3u8;

import com.alibaba.fastjson2.annotation.JSONField;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * One media segment: its EXTINF duration, its url and the key, map and byte range that apply to it.
 */
public class ExtInf {
    public String url;
    public double duration;
    /**
     * Media sequence number: EXT-X-MEDIA-SEQUENCE plus the segment's index in the playlist.
     */
    public long sequence;
    public ExtXKey extXKey;
    public ExtXMap extXMap;
    public long byteRangeOffset;
    /**
     * Zero or less means the whole resource.
     */
    public long byteRangeLength;

    public long getByteRangeOffset() {
        return byteRangeOffset;
    }

    public long getByteRangeLength() {
        return byteRangeLength;
    }

    /**
     * Local file name of the segment, the same for the same url and byte range. The extension of
     * the url is kept (".ts" when it has none) because ffmpeg checks it.
     */
    @JSONField(serialize = false)
    public String getFileName() {
        return localName(url, byteRangeOffset, byteRangeLength);
    }

    /**
     * Local file name for a url and byte range, also used for DASH segments: a name-based UUID of
     * both plus the url's extension.
     */
    public static String localName(String url, long offset, long length) {
        String path = url.replaceAll("[?#].*$", "");
        path = path.substring(path.lastIndexOf('/') + 1);
        int dot = path.lastIndexOf('.');
        String ext = dot > 0 && path.length() - dot <= 8 ? path.substring(dot).toLowerCase() : ".ts";
        String key = url + "@" + offset + "-" + length;
        return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "") + ext;
    }
}
