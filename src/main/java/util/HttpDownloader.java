package util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Plain HTTP fetches with the task's headers. A 404 surfaces as FileNotFoundException.
 */
public final class HttpDownloader {
    private static final int TIMEOUT_MILLIS = 15000;

    public static URLConnection openConnection(String url, Map<String, String> headers) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        if (headers != null) {
            headers.forEach(connection::setRequestProperty);
        }
        return connection;
    }

    /**
     * Writes the body to filePath, replacing it, and reports each chunk's size to deltaBytes
     * (may be null). Returns the URL after redirects, the base for relative playlist entries.
     */
    public static String download(String url, Map<String, String> headers, String filePath, Consumer<Long> deltaBytes) throws IOException {
        URLConnection connection = openConnection(url, headers);
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(filePath)) {
            byte[] buffer = new byte[64 * 1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                if (deltaBytes != null) {
                    deltaBytes.accept((long) count);
                }
            }
        }
        return connection.getURL().toString();
    }

    /**
     * Asks on a new thread; the callback gets the length, or -1 when it is unknown or the request
     * fails.
     */
    public static void getContentLength(String url, Map<String, String> headers, Consumer<Long> callback) {
        new Thread(() -> {
            long length = -1;
            try {
                URLConnection connection = openConnection(url, headers);
                connection.connect();
                length = connection.getContentLengthLong();
                ((HttpURLConnection) connection).disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
            callback.accept(length);
        }).start();
    }
}
