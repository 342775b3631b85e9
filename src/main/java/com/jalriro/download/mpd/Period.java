package com.jalriro.download.mpd;

import java.util.ArrayList;
import java.util.List;

/**
 * The first Period of a manifest. String fields are its XML attributes.
 */
public class Period {
    public String id;
    public String start;
    public String duration;
    public List<AdaptationSet> adaptationSetList = new ArrayList<>();
}
