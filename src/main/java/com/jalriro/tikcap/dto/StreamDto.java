/*
 * Serializable description of one stream, with helpers that guess its format and a size from the
 * URL and resolution label.
 */
package com.jalriro.tikcap.dto;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class StreamDto implements Serializable {
    public String resolution;

    public String url;
    public Map<String, String> header = new HashMap<>();

    public String getType(){
        // The format comes from a substring anywhere in the URL, and FLV is checked before HLS.
        if(url.toLowerCase().contains(".flv")) {
            return "FLV";
        } else if(url.toLowerCase().contains(".m3u8")) {
            return "HLS";
        }
        return "UNKNOWN";
    }

    public int getVideoSize() {
        try {
            if (resolution.toLowerCase().contains("x")) {
                // "1280x720" gives 1280 and "720p" gives 720; a null or unparseable label gives
                // Integer.MAX_VALUE.
                return Integer.parseInt(resolution.toLowerCase().split("x")[0]);
            }
            return Integer.parseInt(resolution.toUpperCase().replace("P", "").trim());
        } catch (Exception e){
            return Integer.MAX_VALUE;
        }
    }
}
