package com.jalriro.player.dto;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * One entry of the player's list: the video and the headers sent when it is fetched.
 */
public class VideoPlayListItem implements Serializable {
    public String videoUri;
    public Map<String, String> headers = new HashMap<>();
}
