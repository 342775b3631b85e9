package com.jalriro.download.m3u8;

/**
 * An EXT-X-KEY line as it applies to one segment. Each segment gets its own copy, so sequence
 * always belongs to that segment.
 */
public class ExtXKey {
    public String METHOD;
    public String URI;
    /**
     * The IV attribute as written, e.g. "0x0000000000000000000000000000000A"; null when absent.
     */
    public String IV;
    /**
     * Media sequence number of the segment this key decrypts. Without IV, AES-128 uses this number
     * as the IV: a 16-byte big-endian integer, so sequence 10 gives 0x...0A.
     */
    public long sequence;
}
