/*
 * Fetches a live-room web page over HTTP and turns its HTML into a LiveMetaDto. openLiveGated runs
 * resolveLive as a background task and hands the result to the live dialog; resolveLive retries
 * the fetch and then calls parse. parse takes the streamer name, avatar and room title from og
 * meta tags, collects every http(s) URL containing .flv or .m3u8, and sorts them by video size. A
 * page with at least one such URL counts as online.
 */
package live;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import base.BaseActivity;

import com.jalriro.tikcap.dto.LiveMetaDto;
import com.jalriro.tikcap.dto.StreamDto;
import com.jalriro.tikcap.entity.Follow;

import core.LiveDialogs;

import util.TaskRunner;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Reads a live page: the streamer, the room and the stream URLs it carries.
 */
public class LiveResolver {
    private static final String TAG = "LiveResolver";

    private static final Pattern META = Pattern.compile("<meta\\s[^>]*>", Pattern.CASE_INSENSITIVE);
    /**
     * Lazy match up to the first .flv or .m3u8, then any query part, stopping at whitespace, a
     * quote or an angle bracket, so a quoted address ending in b.m3u8?t=1 is taken whole up to its
     * closing quote.
     */
    private static final Pattern STREAM = Pattern.compile("https?://[^\\s\"'<>]+?\\.(flv|m3u8)[^\\s\"'<>]*", Pattern.CASE_INSENSITIVE);
    /**
     * Matches a size such as 1280x720 or a height such as 720p; the first hit in a stream's path
     * becomes its resolution.
     */
    private static final Pattern RESOLUTION = Pattern.compile("\\d{3,4}x\\d{3,4}|\\d{3,4}p", Pattern.CASE_INSENSITIVE);

    /**
     * The gate is a non-empty URL. The page is read off the main thread behind a loading dialog,
     * then the live dialog shows it.
     */
    public static void openLiveGated(FragmentActivity activity, String liveUrl) {
        if (StringUtils.isEmpty(liveUrl)) {
            return;
        }
        TaskRunner.TaskOptions options = new TaskRunner.TaskOptions();
        options.showLoading = true;
        TaskRunner.execute(activity, options, new TaskRunner.Task() {
            @Override
            public Object doInBackground(TaskRunner.TaskContext context) {
                // Type is left null so resolveLive derives it from the URL; three retries means up
                // to four fetches.
                return resolveLive(activity, null, liveUrl, 3);
            }

            @Override
            public void onPostExecute(Object result) {
                if (result instanceof LiveMetaDto) {
                    LiveDialogs.showLiveDialog((BaseActivity) activity, (LiveMetaDto) result);
                } else {
                    Toast.makeText(activity, "resolve live failed", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * A null type is told from the URL. A failed fetch is tried again up to retries times; null
     * when every try fails.
     */
    public static LiveMetaDto resolveLive(Context context, String type, String liveUrl, int retries) {
        // i runs from 0 to retries inclusive, so retries = 3 gives four attempts; an exception
        // thrown by parse is caught and retried the same way as a failed fetch.
        for (int i = 0; i <= retries; i++) {
            try {
                String html = fetch(liveUrl);
                return parse(type == null ? typeOf(liveUrl) : type, liveUrl, html);
            } catch (Exception e) {
                Log.w(TAG, "fetch " + liveUrl + " failed: " + e);
            }
        }
        return null;
    }

    static String typeOf(String liveUrl) {
        // Names are checked in this order against the lowercased URL, so the first match wins; an
        // unknown site gives a null type.
        String url = liveUrl.toLowerCase();
        if (url.contains("tiktok")) {
            return Follow.Type_Tiktok;
        } else if (url.contains("bigo")) {
            return Follow.Type_Bigo;
        } else if (url.contains("liveme")) {
            return Follow.Type_LiveMe;
        } else if (url.contains("twitch")) {
            return Follow.Type_Twitch;
        }
        return null;
    }

    // The "@name" path part, else the last path part.
    static String authorIdOf(String liveUrl) {
        // A path /@name/live gives name, /room/123 gives 123, and a URL with no path gives null.
        String last = null;
        for (String part : Uri.parse(liveUrl).getPathSegments()) {
            if (part.startsWith("@")) {
                return part.substring(1);
            }
            last = part;
        }
        return last;
    }

    private static String fetch(String liveUrl) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(liveUrl).openConnection();
        // Both timeouts are 15 s; a slow page throws and counts as one failed try in resolveLive.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        try (InputStream in = conn.getInputStream()) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        } finally {
            conn.disconnect();
        }
    }

    static LiveMetaDto parse(String type, String liveUrl, String html) {
        LiveMetaDto meta = new LiveMetaDto();
        meta.type = type;
        meta.liveUrl = liveUrl;
        meta.authorId = authorIdOf(liveUrl);
        meta.nickname = meta(html, "og:title");
        meta.avatarUrl = meta(html, "og:image");
        meta.roomTitle = meta(html, "og:description");
        // The set drops URLs repeated in the page while keeping first-seen order; because
        // unescaping runs first, an entity-escaped copy and a plain copy of the same URL collapse
        // to one entry.
        Set<String> urls = new LinkedHashSet<>();
        Matcher m = STREAM.matcher(html);
        while (m.find()) {
            urls.add(StringEscapeUtils.unescapeHtml4(m.group()));
        }
        for (String url : urls) {
            StreamDto stream = new StreamDto();
            stream.url = url;
            Matcher r = RESOLUTION.matcher(Uri.parse(url).getPath());
            stream.resolution = r.find() ? r.group() : null;
            meta.streamList.add(stream);
        }
        // Ascending by getVideoSize.
        meta.streamList.sort(Comparator.comparingInt(StreamDto::getVideoSize));
        meta.online = !meta.streamList.isEmpty();
        return meta;
    }

    // The content of the meta tag whose property or name is the given one.
    private static String meta(String html, String property) {
        Matcher m = META.matcher(html);
        while (m.find()) {
            String tag = m.group();
            // A tag matches on either its property or its name attribute; the first matching tag
            // in the page wins.
            if (property.equals(attr(tag, "property")) || property.equals(attr(tag, "name"))) {
                return attr(tag, "content");
            }
        }
        return null;
    }

    private static String attr(String tag, String name) {
        // Only double-quoted values are found; the required whitespace keeps, for example,
        // data-name from matching name.
        Matcher m = Pattern.compile("\\s" + name + "\\s*=\\s*\"([^\"]*)\"", Pattern.CASE_INSENSITIVE).matcher(tag);
        return m.find() ? StringEscapeUtils.unescapeHtml4(m.group(1)) : null;
    }
}
