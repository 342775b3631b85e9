package json.filter;

import com.alibaba.fastjson2.JSONWriter;

public interface FieldWriteFilter extends ValueFilter {
    /**
     * Returns whether field of data is to be written by walker.
     */
    boolean shouldWrite(JSONWriter walker, Object data, String field);
}
