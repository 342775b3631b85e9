/*
 * Serializable holder for a live room's author, room and online details, its streams and live page
 * URL.
 */
package com.jalriro.tikcap.dto;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class LiveMetaDto implements Serializable {
    public String type;
    public String authorId;
    public String avatarUrl;
    public String nickname;
    public String roomCoverUrl;
    public String roomTitle;
    public boolean online;

    public List<StreamDto> streamList = new LinkedList<>();

    public String liveUrl;
}
