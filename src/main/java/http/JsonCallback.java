package http;

import com.alibaba.fastjson2.JSONObject;

/**
 * Receives a successful JSON answer on the main thread; failures never reach it.
 */
public abstract class JsonCallback {
    public abstract void onResponse(JSONObject response, int statusCode);
}
