package com.jalriro.download.m3u8;

import com.alibaba.fastjson2.annotation.JSONField;

/**
 * An EXT-X-MAP line: the init section that is written before the data of each segment it applies
 * to.
 */
public class ExtXMap {
    public String URI;
    public long byteRangeOffset;
    /**
     * Zero or less means the whole resource.
     */
    public long byteRangeLength;

    public long getByteRangeOffset() {
        return byteRangeOffset;
    }

    public long getByteRangeLength() {
        return byteRangeLength;
    }

    @JSONField(serialize = false)
    public String getFileName() {
        return "map_" + ExtInf.localName(URI, byteRangeOffset, byteRangeLength);
    }
}
