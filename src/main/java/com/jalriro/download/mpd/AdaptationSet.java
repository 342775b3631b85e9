package com.jalriro.download.mpd;

import java.util.ArrayList;
import java.util.List;

/**
 * String fields are XML attributes. contentType ("video"/"audio") falls back to the first part of
 * the mimeType of the set or of its first Representation.
 */
public class AdaptationSet {
    public String id;
    public String contentType;
    public String mimeType;
    public String lang;
    public List<Representation> representationList = new ArrayList<>();
}
