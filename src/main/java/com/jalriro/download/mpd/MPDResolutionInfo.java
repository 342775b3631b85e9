package com.jalriro.download.mpd;

import java.io.Serializable;

/**
 * Representation ids chosen on the MPD resolution screen; null when a kind was not chosen.
 */
public class MPDResolutionInfo implements Serializable {
    public String videoRepresentationId;
    public String audioRepresentationId;
}
