package com.jalriro.download.api;

import com.jalriro.download.enums.TaskType;

import java.util.HashMap;
import java.util.Map;

/**
 * What a new task needs; Plan.addPlan stores it.
 */
public final class DownloadInfo {
    public String url;
    public String fileName;
    public TaskType taskType = TaskType.Automatic;
    /**
     * Tree URI string of the directory the result is saved in.
     */
    public String location;
    public Map<String, String> headers = new HashMap<>();

    public DownloadInfo(String fileName, String url) {
        this.fileName = fileName;
        this.url = url;
    }
}
