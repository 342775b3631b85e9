package com.jalriro.download.m3u8;

import java.io.Serializable;

/**
 * An EXT-X-MEDIA rendition of a master playlist.
 */
public class ExtXMedia implements Serializable {
    public String TYPE;
    public String NAME;
    public String LANGUAGE;
    public String URI;
}
