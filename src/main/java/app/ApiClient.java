/*
 * Sends JSON requests on a background task and passes the parsed answer to a JsonCallback. send
 * resolves the URL against the Api_Host setting and answers from the in-memory cache when the
 * options allow it; otherwise call runs off the main thread and returns the parsed body or throws.
 * deliver then either caches the object and passes it on, or shows a toast. The two static hooks
 * are shared by all requests and are read when each request runs.
 */
package app;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.util.KeyValueUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import http.JsonCallback;
import http.RequestOptions;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

import util.TaskRunner;

/**
 * JSON requests to the app server, made off the main thread. A success is HTTP 200 with a JSON
 * object as the body; a failure is any other status, with the reason in the body's "msg". HTTP 401
 * means the session is not signed in and goes to the error handler.
 */
public final class ApiClient {
    /**
     * Gets the header map after Content-Type is put, so it may add headers or replace that one; it
     * runs on the request's background thread.
     */
    private static Consumer<Map<String, String>> headerHook;
    private static Consumer<Context> errorHandler;
    // answers kept per resolved URL for requests made with useCache
    private static final Map<String, String> cache = new ConcurrentHashMap<>();

    /**
     * Carries the status beside the message so deliver can show the server's reason as is and tell
     * 401 apart from other failures.
     */
    private static class HttpError extends IOException {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public static void setHeaderHook(Consumer<Map<String, String>> hook) {
        headerHook = hook;
    }

    public static void setErrorHandler(Consumer<Context> handler) {
        errorHandler = handler;
    }

    /**
     * Replaces scheme, host and port with the "Api_Host" setting when it is set, e.g.
     * "http://127.0.0.1:8080".
     */
    public static String resolveUrl(String url) {
        String host = KeyValueUtil.getString("Api_Host", null);
        if (StringUtils.isEmpty(host)) {
            return url;
        }
        // Finds the first '/' after the scheme separator and keeps the url's path and query from
        // there, joined to the host without its trailing slash: a path of '/v1/app/config' and a
        // host ending in ':8080/' give the host up to ':8080' plus '/v1/app/config'; with no path
        // the host alone is returned.
        int path = url.indexOf('/', url.indexOf("://") + 3);
        return StringUtils.removeEnd(host, "/") + (path < 0 ? "" : url.substring(path));
    }

    public static void get(Activity ctx, String url, JSONObject params, RequestOptions options, JsonCallback callback) {
        send(ctx, "GET", url, params, options, callback);
    }

    public static void getDefault(Activity ctx, String url, JSONObject params, JsonCallback callback) {
        send(ctx, "GET", url, params, new RequestOptions(), callback);
    }

    public static void requestDefault(Activity ctx, String url, JSONObject params, JsonCallback callback) {
        send(ctx, "POST", url, params, new RequestOptions(), callback);
    }

    public static void postDefault(Activity ctx, String url, JSONObject params, JsonCallback callback) {
        send(ctx, "POST", url, params, new RequestOptions(), callback);
    }

    private static void send(Activity ctx, String method, String url, JSONObject params, RequestOptions options, JsonCallback callback) {
        // The resolved URL is also the cache key, so a changed Api_Host setting misses earlier
        // entries.
        String target = resolveUrl(url);
        String cached = options.useCache ? cache.get(target) : null;
        // A hit answers at once on the caller's thread, with no loading indicator; the stored
        // string is parsed again, so each caller gets its own object, with 200 as status.
        if (cached != null) {
            callback.onResponse(JSON.parseObject(cached), 200);
            return;
        }
        TaskRunner.TaskOptions taskOptions = new TaskRunner.TaskOptions();
        taskOptions.showLoading = options.showLoading;
        TaskRunner.execute(ctx, taskOptions, new TaskRunner.Task() {
            @Override
            public Object doInBackground(TaskRunner.TaskContext context) {
                try {
                    // IOException, HttpError included, is returned rather than thrown, so
                    // onPostExecute receives either the parsed object or the failure.
                    return call(method, target, params);
                } catch (IOException e) {
                    return e;
                }
            }

            @Override
            public void onPostExecute(Object answer) {
                deliver(ctx, target, options, callback, answer);
            }
        });
    }

    private static JSONObject call(String method, String target, JSONObject params) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
        try {
            conn.setRequestMethod(method);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json; charset=utf-8");
            if (headerHook != null) {
                headerHook.accept(headers);
            }
            headers.forEach(conn::setRequestProperty);
            // Only POST writes a body: params as JSON, or an empty object when params is null.
            if ("POST".equals(method)) {
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write((params == null ? "{}" : params.toJSONString()).getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = conn.getResponseCode();
            // Statuses of 400 and up have their body in the error stream, which can be null, hence
            // the empty-string fallback.
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            String body = in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8);
            // Any status but 200 fails, other 2xx and 3xx codes included; the message is the
            // body's msg when the body starts like a JSON object, else a generic text naming the
            // status.
            if (status != 200) {
                String msg = body.startsWith("{") ? JSON.parseObject(body).getString("msg") : null;
                throw new HttpError(status, StringUtils.defaultIfEmpty(msg, "request failed: HTTP " + status));
            }
            return JSON.parseObject(body);
        } finally {
            conn.disconnect();
        }
    }

    private static void deliver(Activity ctx, String target, RequestOptions options, JsonCallback callback, Object answer) {
        if (answer instanceof JSONObject) {
            if (options.useCache) {
                cache.put(target, ((JSONObject) answer).toJSONString());
            }
            callback.onResponse((JSONObject) answer, 200);
            return;
        }
        Exception e = (Exception) answer;
        // A failure never reaches the callback; only the toast reports it, and for 401 the error
        // handler runs after it if one is set.
        String msg = e instanceof HttpError ? e.getMessage() : "request failed: " + e;
        Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
        if (e instanceof HttpError && ((HttpError) e).status == HttpURLConnection.HTTP_UNAUTHORIZED && errorHandler != null) {
            errorHandler.accept(ctx);
        }
    }
}
