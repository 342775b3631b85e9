package json.filter;

import com.alibaba.fastjson2.JSONWriter;
import com.alibaba.fastjson2.filter.Filter;

public interface FieldWriteFilter extends Filter {
    /**
     * Returns whether field of data is to be written by writer.
     */
    boolean shouldWrite(JSONWriter writer, Object data, String field);
}
