/*
 * Bundles a YouTube URL, optional formats and the callback for the registered resolver.
 */
package app.download.manager;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.function.Consumer;

public class ResolveRequest {
    public String url;
    public JSONArray formats;
    public Consumer<JSONObject> callback;
}
