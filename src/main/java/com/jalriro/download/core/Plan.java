/*
 * Stores download tasks as rows of t_plan through ActiveAndroid, with static helpers that read,
 * insert, delete and update rows by Id. Each update helper writes the listed columns directly to
 * the row, so a Plan object loaded earlier keeps its old field values until it is read again;
 * StreamTask re-reads the plan on every loop for that reason. Two columns hold JSON text: headers,
 * decoded into a fresh map by getHeader, and extral, where each chosen resolution lives under its
 * own key and setExtral changes only the in-memory field.
 */
package com.jalriro.download.core;

import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.jalriro.download.api.DownloadInfo;
import com.jalriro.download.enums.TaskType;
import com.jalriro.download.m3u8.M3U8ResolutionInfo;
import com.jalriro.download.mpd.MPDResolutionInfo;
import com.jalriro.download.yt.YtResolutionInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import app.download.manager.DownloadController;
import util.DbUtils;

/**
 * A stored download task. Type numbers: 1 file, 2 HLS, 3 HLS live, 4 parallel, 5 DASH, 6 DASH
 * live, 7 FLV live, 8 TS live, 9 YouTube. Status is one of Downloading, Merging, Resolution,
 * Failed and Finish.
 */
@Table(name = "t_plan")
public final class Plan extends Model {
    @Column(name = "type")
    public int type;
    @Column(name = "url")
    public String url;
    @Column(name = "fileName")
    public String fileName;
    @Column(name = "status")
    public String status;
    @Column(name = "targetUri")
    public String targetUri;
    @Column(name = "locationUri")
    public String locationUri;
    @Column(name = "fileSize")
    public long fileSize;
    @Column(name = "speed")
    public long speed;
    @Column(name = "progress")
    public int progress;
    @Column(name = "progressText")
    public String progressText;
    @Column(name = "liveAutoEnd")
    public int liveAutoEnd;
    @Column(name = "m3u8EncryptMethod")
    public String m3u8EncryptMethod;
    @Column(name = "remark")
    public String remark;
    /**
     * JSON object holding the chosen resolution under "m3u8", "mpd" or "yt".
     */
    @Column(name = "extral")
    public String extral;
    /**
     * Request headers as a JSON object.
     */
    @Column(name = "headers")
    private String headers;

    /**
     * Id is the row id column of ActiveAndroid's Model, the value addPlan returns.
     */
    public static Plan getPlan(long id) {
        return DbUtils.queryFirst(new Select().from(Plan.class).where("Id=?", id));
    }

    public static List<Plan> getPlanList() {
        return DbUtils.queryList(new Select().from(Plan.class));
    }

    public static List<Plan> getFinishTaskList() {
        return DbUtils.queryList(new Select().from(Plan.class).where("status=?", "Finish"));
    }

    /**
     * FLV_Live becomes type 7 and Automatic type 1. A live task's auto-end starts from the stored
     * setting.
     */
    public static long addPlan(DownloadInfo info) {
        Plan plan = new Plan();
        plan.url = info.url;
        // The name falls back to the last path segment of the url, then to "file"; for a url whose
        // path is /a/movie.mp4 with no fileName given, the name is movie.mp4.
        plan.fileName = StringUtils.defaultIfEmpty(info.fileName, StringUtils.defaultIfEmpty(Uri.parse(info.url).getLastPathSegment(), "file"));
        // Every task type other than FLV_Live is stored as 1; changeType later sets the url and
        // type once the kind of stream is known.
        plan.type = info.taskType == TaskType.FLV_Live ? 7 : 1;
        plan.status = "Downloading";
        plan.locationUri = info.location;
        plan.headers = JSON.toJSONString(info.headers);
        // The setting is copied once at creation; later changes to the config do not reach this
        // task, only updateLiveAutoEnd does.
        plan.liveAutoEnd = DownloadController.getService().getConfig().liveAutoEnd ? 1 : 0;
        DbUtils.insert(plan);
        // getId is read after insert, when the row has its id.
        return plan.getId();
    }

    public static void delete(long id) {
        DbUtils.delete(new Delete().from(Plan.class).where("Id=?", id));
    }

    /**
     * set is an SQL SET fragment whose ? placeholders take args in order, and the statement runs
     * at once against the single row with this Id.
     */
    private static void update(long id, String set, Object... args) {
        new Update(Plan.class).set(set, args).where("Id=?", id).execute();
    }

    public static void changeType(long id, String url, int type) {
        update(id, "url=?, type=?", url, type);
    }

    public static void updateStatus(long id, String status) {
        update(id, "status=?", status);
    }

    public static void updateProgress(long id, long speed, int progress, String progressText) {
        update(id, "speed=?, progress=?, progressText=?", speed, progress, progressText);
    }

    public static void updateTarget(long id, DocumentFile file) {
        // fileSize records the document's length at the moment of this call.
        update(id, "targetUri=?, fileSize=?", file.getUri().toString(), file.length());
    }

    public static void updateRemark(long id, String remark) {
        update(id, "remark=?", remark);
    }

    public static void updateExtral(long id, String extral) {
        update(id, "extral=?", extral);
    }

    public static void updateFileName(long id, String fileName) {
        update(id, "fileName=?", fileName);
    }

    public static void updateLiveAutoEnd(long id, boolean liveAutoEnd) {
        // Stored as 1 or 0 in the int column; StreamTask.record treats any nonzero value as on.
        update(id, "liveAutoEnd=?", liveAutoEnd ? 1 : 0);
    }

    public static void updateLocationUri(long id, Uri uri) {
        update(id, "locationUri=?", uri.toString());
    }

    public static void updateM3U8EncryptMethod(long id, String method) {
        update(id, "m3u8EncryptMethod=?", method);
    }

    /**
     * A new map on each call, so callers may change it freely.
     */
    public Map<String, String> getHeader() {
        // Values go through String.valueOf, so a header stored as the number 3 comes back as the
        // text "3".
        Map<String, String> map = new HashMap<>();
        if (StringUtils.isNotEmpty(headers)) {
            JSON.parseObject(headers).forEach((key, value) -> map.put(key, String.valueOf(value)));
        }
        return map;
    }

    private <T> T getExtral(String key, Class<T> type) {
        // The whole extral text is parsed on each call; an empty extral gives null without
        // parsing.
        return StringUtils.isEmpty(extral) ? null : JSON.parseObject(extral).getObject(key, type);
    }

    private void setExtral(String key, Object value) {
        // Other keys are kept: with extral holding "m3u8", setting "mpd" leaves both; the row
        // changes only through updateExtral or a save of this object.
        JSONObject object = StringUtils.isEmpty(extral) ? new JSONObject() : JSON.parseObject(extral);
        object.put(key, value);
        extral = object.toJSONString();
    }

    public M3U8ResolutionInfo getExtralM3U8ResolutionInfo() {
        return getExtral("m3u8", M3U8ResolutionInfo.class);
    }

    public void setExtralM3U8ResolutionInfo(M3U8ResolutionInfo info) {
        setExtral("m3u8", info);
    }

    public MPDResolutionInfo getExtralMPDResolutionInfo() {
        return getExtral("mpd", MPDResolutionInfo.class);
    }

    public void setExtralMPDResolutionInfo(MPDResolutionInfo info) {
        setExtral("mpd", info);
    }

    public YtResolutionInfo getExtralYtResolutionInfo() {
        return getExtral("yt", YtResolutionInfo.class);
    }

    public void setExtralYtResolutionInfo(YtResolutionInfo info) {
        setExtral("yt", info);
    }
}
