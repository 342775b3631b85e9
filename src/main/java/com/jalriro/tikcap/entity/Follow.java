/*
 * ActiveAndroid table of followed live authors, looked up by source type plus author id. upset
 * fills it from a LiveMetaDto. The other static helpers find, list, rename and delete rows through
 * DbUtils, and toVmObject turns a row into JSON with an icon for its type.
 */
package com.jalriro.tikcap.entity;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.jalriro.tikcap.R;
import com.jalriro.tikcap.dto.LiveMetaDto;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

import util.DbUtils;

@Table(name = "t_follow")
public final class Follow extends Model {

    /**
     * Values stored in the type column; toVmObject maps each one to an icon.
     */
    public final static String Type_Tiktok = "TikTok";
    public final static String Type_Bigo = "Bigo";
    public final static String Type_LiveMe = "LiveMe";
    public final static String Type_Twitch = "Twitch";

    @Column(name = "type")
    public String type;
    @Column(name = "liveUrl")
    public String liveUrl;
    @Column(name = "authorId")
    public String authorId;
    @Column(name = "nickname")
    public String nickname;
    @Column(name = "avatarUrl")
    public String avatarUrl;


    /**
     * Returns only the first match, so if several rows share type and author id, just one of them
     * is seen.
     */
    public static Follow getByAuthorId(String type, String authorId){
        return DbUtils.queryFirst(new Select().from(Follow.class).where("type=? and authorId=?", type, authorId));
    }

    public static void updateNickname(long id, String nickname){
        Follow follow = DbUtils.queryFirst(new Select().from(Follow.class).where("id=?", id));
        follow.nickname = nickname;
        DbUtils.update(follow);
    }

    public static List<Follow> getList(){
        return DbUtils.queryList(new Select().from(Follow.class));
    }

    public static void delete(long id){
        DbUtils.delete(new Delete().from(Follow.class).where("id=?", id));
    }

    /**
     * Insert or update. Authors without an id are ignored. An existing row only gets its avatar
     * refreshed, so a renamed nickname and the stored live URL are kept. A new row copies all five
     * fields.
     */
    public static void upset(LiveMetaDto liveDto) {
        if(StringUtils.isEmpty(liveDto.authorId)){
            return;
        }
        Follow follow = DbUtils.queryFirst(new Select().from(Follow.class).where("authorId=? and type=?", liveDto.authorId, liveDto.type));
        if(follow != null){
            follow.avatarUrl = liveDto.avatarUrl;
            DbUtils.update(follow);
        } else {
            follow = new Follow();
            follow.authorId = liveDto.authorId;
            follow.nickname = liveDto.nickname;
            follow.avatarUrl = liveDto.avatarUrl;
            follow.type = liveDto.type;
            follow.liveUrl = liveDto.liveUrl;
            DbUtils.insert(follow);
        }
    }

    public JSONObject toVmObject(){
        // Round-trips this row through fastjson to get a plain map of its fields, then adds
        // typeUrl holding a drawable resource id, not a URL. An unknown type adds no typeUrl, and
        // a null type makes the switch throw NullPointerException.
        JSONObject object = JSON.parseObject(JSON.toJSONString(this));
        switch (type){
            case Follow.Type_Tiktok: object.put("typeUrl", R.drawable.app_tiktok); break;
            case Follow.Type_LiveMe: object.put("typeUrl", R.drawable.app_liveme); break;
            case Follow.Type_Bigo: object.put("typeUrl", R.drawable.app_bigo); break;
            case Follow.Type_Twitch: object.put("typeUrl", R.drawable.app_twitch); break;
        }
        return object;
    }
}
