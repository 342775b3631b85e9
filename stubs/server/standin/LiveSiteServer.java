package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.IntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Stand-in for the live sites (TikTok, Bigo, LiveMe, Twitch pages and streams), the media servers
 * the app downloads from and a YouTube watch page. Tests and the start run it in-process on a free
 * loopback port. Its media is made once per JVM into a temp dir with Debian's ffmpeg from testsrc +
 * sine (4 s, 160x120 and 320x240, 15 fps, H.264 level 3.0, a keyframe each second, AAC 48 kHz).
 *
 * Streamers: any name ([\w.-]+) on tiktok, bigo, liveme or twitch, online until
 * setOnline(platform, name, false), and online again with true.
 *
 * Paths:
 * - /tiktok/@NAME/live, /bigo/NAME, /liveme/NAME, /twitch/NAME: live page (text/html). Nickname
 *   in og:title (NAME with a capital first letter), avatar in og:image (/avatar/NAME.jpg), room
 *   title in og:description and in title ("NICKNAME live on PLATFORM"). While online the page
 *   text also holds the absolute stream URLs /live/PLATFORM/NAME_720p.flv and
 *   /live/PLATFORM/NAME_480p.m3u8; offline it holds none.
 * - /live/PLATFORM/NAME_RES.flv and .ts (RES any digits + "p"): live FLV / TS, chunked with no
 *   length, a piece every 150 ms at the media's own rate, looping the clip. When the streamer goes
 *   offline the stream ends (last chunk sent, so the client reads its end); offline gives 404.
 * - /live/PLATFORM/NAME_RES.m3u8: live HLS, a 3-segment window of 1 s segments whose media
 *   sequence grows by one each second (DISCONTINUITY where the clip loops). Offline: the window
 *   stops where it was and gets #EXT-X-ENDLIST. Segments NAME_RES/N.ts.
 * - /live/PLATFORM/NAME_RES.mpd: dynamic DASH, SegmentList of the same 3-segment window for video
 *   (id 0) and audio (id 1), segments NAME_RES/init-ID.m4s and NAME_RES/ID-N.m4s. Offline: the
 *   window stops and the MPD turns type="static".
 * - /hls/master.m3u8: two variants (lo.m3u8 160x120, hi.m3u8 320x240, video only), the audio
 *   rendition audio.m3u8 (EXT-X-MEDIA TYPE=AUDIO) and the subtitles "English" sub1.m3u8 (one
 *   WebVTT cue) and "English SDH" sub2.m3u8 (two cues); /hls/media.m3u8: finished playlist of muxed
 *   segments; /hls/enc.m3u8: the same AES-128 encrypted, key /hls/enc.key (IV in the playlist).
 * - /dash/static.mpd: static MPD, video with SegmentTemplate ($RepresentationID$, $Number$,
 *   duration), audio with SegmentList.
 * - /files/FILE: plain file, no Range support; /media/FILE: the same with Range support (206).
 *   FILE: video.mp4 (4 s, 160x120 with audio), yt-video.mp4, hi.mp4 (video only), yt-audio.m4a,
 *   tone.wav (60 s stereo sine, about 11 MB: more than two of the app's 5 MB download ranges).
 * - /youtube/watch?v=ID: watch page with var ytInitialPlayerResponse = {...}; whose
 *   streamingData.adaptiveFormats point at /media/hi.mp4, /media/yt-video.mp4, /media/yt-audio.m4a.
 */
public class LiveSiteServer {
    private static final int CLIP_SECONDS = 4;
    private static final int WINDOW = 3;
    private static final int PIECE_MILLIS = 150;
    // H.264 Constrained Baseline level 3.0, as made below
    private static final String VIDEO_CODEC = "avc1.42c01e";
    private static final Pattern TIKTOK_PAGE = Pattern.compile("/(tiktok)/@([\\w.-]+)/live");
    private static final Pattern PAGE = Pattern.compile("/(bigo|liveme|twitch)/([\\w.-]+)");
    private static final Pattern LIVE = Pattern.compile("/live/(\\w+)/([\\w.-]+)_(\\d+p)(\\.flv|\\.ts|\\.m3u8|\\.mpd|/(.+))");
    private static final Pattern STATIC = Pattern.compile("/(files|media|hls|dash|avatar)/([\\w.-]+)");
    private static final Map<String, String> TYPES = Map.of("m3u8", "application/vnd.apple.mpegurl",
            "mpd", "application/dash+xml", "ts", "video/mp2t", "flv", "video/x-flv", "mp4", "video/mp4",
            "m4s", "video/iso.segment", "m4a", "audio/mp4", "jpg", "image/jpeg");

    private static File dir;
    private static List<String> hlsSegments;
    private static int dashSegments;
    private static long[] timescales;

    private final HttpServer server;
    private final ExecutorService executor;
    private final long startMillis = System.currentTimeMillis();
    private final Map<String, Long> offlineSince = new ConcurrentHashMap<>();
    private volatile boolean stopped;

    private LiveSiteServer() throws IOException {
        executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "live-site");
            thread.setDaemon(true);
            return thread;
        });
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    public static LiveSiteServer start() {
        try {
            makeMedia();
            LiveSiteServer site = new LiveSiteServer();
            site.server.start();
            return site;
        } catch (IOException e) {
            throw new IllegalStateException("live site stand-in failed to start", e);
        }
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void setOnline(String platform, String name, boolean online) {
        String key = platform.toLowerCase() + "/" + name;
        if (online) {
            offlineSince.remove(key);
        } else {
            offlineSince.putIfAbsent(key, System.currentTimeMillis());
        }
    }

    public void stop() {
        stopped = true;
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Matcher m;
        if ((m = TIKTOK_PAGE.matcher(path)).matches() || (m = PAGE.matcher(path)).matches()) {
            sendPage(ex, m.group(1), m.group(2));
        } else if ((m = LIVE.matcher(path)).matches()) {
            sendLive(ex, m.group(1) + "/" + m.group(2), m.group(2) + "_" + m.group(3), m.group(4), m.group(5));
        } else if ((m = STATIC.matcher(path)).matches()) {
            String folder = m.group(1).equals("hls") || m.group(1).equals("dash") ? m.group(1) : "";
            File file = m.group(1).equals("avatar") ? new File(dir, "avatar.jpg") : new File(new File(dir, folder), m.group(2));
            if (file.isFile()) {
                sendFile(ex, file, m.group(1).equals("media"));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes());
            }
        } else if (path.equals("/youtube/watch")) {
            sendWatchPage(ex);
        } else {
            send(ex, 404, "text/plain", "not found".getBytes());
        }
    }

    private void sendPage(HttpExchange ex, String platform, String name) throws IOException {
        String nickname = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        String room = nickname + " live on " + platform;
        String streams = "";
        if (!offlineSince.containsKey(platform + "/" + name)) {
            streams = "\"flv\":\"" + url("/live/" + platform + "/" + name + "_720p.flv")
                    + "\",\"hls\":\"" + url("/live/" + platform + "/" + name + "_480p.m3u8") + "\"";
        }
        String html = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">\n<title>" + room + "</title>\n"
                + "<meta property=\"og:title\" content=\"" + nickname + "\">\n"
                + "<meta property=\"og:image\" content=\"" + url("/avatar/" + name + ".jpg") + "\">\n"
                + "<meta property=\"og:description\" content=\"" + room + "\">\n</head><body>\n"
                + "<script>var streams = {" + streams + "};</script>\n</body></html>\n";
        send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private void sendLive(HttpExchange ex, String key, String streamDir, String kind, String segment) throws IOException {
        boolean online = !offlineSince.containsKey(key);
        // the window ends at the segment of now, or of the moment the streamer went offline
        long last = (offlineSince.getOrDefault(key, System.currentTimeMillis()) - startMillis) / 1000 + WINDOW - 1;
        if (segment != null) {
            sendLiveSegment(ex, segment);
        } else if (!online && (kind.equals(".flv") || kind.equals(".ts"))) {
            send(ex, 404, "text/plain", "offline".getBytes());
        } else if (kind.equals(".flv")) {
            byte[] flv = Files.readAllBytes(new File(dir, "live.flv").toPath());
            int loopMillis = flvLoopMillis(flv);
            stream(ex, key, "video/x-flv", loop -> flvPass(flv, loop, loopMillis), loopMillis);
        } else if (kind.equals(".ts")) {
            byte[] ts = Files.readAllBytes(new File(dir, "live.ts").toPath());
            stream(ex, key, "video/mp2t", loop -> ts, CLIP_SECONDS * 1000);
        } else if (kind.equals(".m3u8")) {
            int n = hlsSegments.size() / 2;
            StringBuilder text = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:1\n");
            text.append("#EXT-X-MEDIA-SEQUENCE:").append(last - WINDOW + 1)
                    .append("\n#EXT-X-DISCONTINUITY-SEQUENCE:").append((last - WINDOW + 1) / n).append("\n");
            for (long i = last - WINDOW + 1; i <= last; i++) {
                if (i % n == 0 && i > last - WINDOW + 1) text.append("#EXT-X-DISCONTINUITY\n");
                text.append(hlsSegments.get((int) (i % n) * 2)).append("\n").append(streamDir).append("/").append(i).append(".ts\n");
            }
            if (!online) text.append("#EXT-X-ENDLIST\n");
            send(ex, 200, TYPES.get("m3u8"), text.toString().getBytes());
        } else {
            String mpd = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\""
                    + " profiles=\"urn:mpeg:dash:profile:isoff-live:2011\" minBufferTime=\"PT2S\""
                    + (online ? " type=\"dynamic\" availabilityStartTime=\"" + Instant.ofEpochMilli(startMillis - (WINDOW - 1) * 1000L)
                    + "\" publishTime=\"" + Instant.now() + "\" minimumUpdatePeriod=\"PT1S\" timeShiftBufferDepth=\"PT" + WINDOW + "S\""
                    : " type=\"static\" mediaPresentationDuration=\"PT" + WINDOW + "S\"") + ">\n<Period id=\"0\" start=\"PT0S\">\n";
            StringBuilder text = new StringBuilder(mpd);
            for (int id = 0; id < 2; id++) {
                text.append(adaptationSet(id)).append("<SegmentList timescale=\"1\" duration=\"1\" startNumber=\"").append(last - WINDOW + 1)
                        .append("\">\n<Initialization sourceURL=\"").append(streamDir).append("/init-").append(id).append(".m4s\"/>\n");
                for (long i = last - WINDOW + 1; i <= last; i++) {
                    text.append("<SegmentURL media=\"").append(streamDir).append("/").append(id).append("-").append(i).append(".m4s\"/>\n");
                }
                text.append("</SegmentList>\n</Representation>\n</AdaptationSet>\n");
            }
            send(ex, 200, TYPES.get("mpd"), text.append("</Period>\n</MPD>\n").toString().getBytes());
        }
    }

    /**
     * Live segment N is the clip's segment N modulo their count; DASH times (tfdt, sidx) move on
     * by one clip and one AAC frame per loop.
     */
    private void sendLiveSegment(HttpExchange ex, String name) throws IOException {
        Matcher m;
        if ((m = Pattern.compile("(\\d+)\\.ts").matcher(name)).matches()) {
            int n = hlsSegments.size() / 2;
            sendFile(ex, new File(dir, "hls/" + hlsSegments.get((int) (Long.parseLong(m.group(1)) % n) * 2 + 1)), false);
        } else if ((m = Pattern.compile("init-([01])\\.m4s").matcher(name)).matches()) {
            sendFile(ex, new File(dir, "dash/" + name), false);
        } else if ((m = Pattern.compile("([01])-(\\d+)\\.m4s").matcher(name)).matches()) {
            int id = Integer.parseInt(m.group(1));
            long number = Long.parseLong(m.group(2));
            byte[] data = Files.readAllBytes(new File(dir, "dash/chunk-" + id + "-" + (number % dashSegments + 1) + ".m4s").toPath());
            long shift = number / dashSegments * ((CLIP_SECONDS * 48000 + 1024) * timescales[id] / 48000);
            shiftTime(data, "tfdt", 8, shift);
            shiftTime(data, "sidx", 16, shift);
            send(ex, 200, TYPES.get("m4s"), data);
        } else {
            send(ex, 404, "text/plain", "not found".getBytes());
        }
    }

    private static void shiftTime(byte[] data, String box, int offset, long shift) {
        byte[] type = box.getBytes();
        for (int i = 0; i + offset + 8 <= data.length; i++) {
            if (Arrays.equals(data, i, i + 4, type, 0, 4)) {
                ByteBuffer buffer = ByteBuffer.wrap(data);
                if (data[i + 4] == 1) {
                    buffer.putLong(i + offset, buffer.getLong(i + offset) + shift);
                } else {
                    buffer.putInt(i + offset, (int) (buffer.getInt(i + offset) + shift));
                }
                return;
            }
        }
    }

    /**
     * Sends passes of a live recording, a piece every PIECE_MILLIS at the media's own rate, until
     * the client leaves; going offline ends the stream, stop() cuts it without the last chunk.
     */
    private void stream(HttpExchange ex, String key, String type, IntFunction<byte[]> passes, int passMillis) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        for (int loop = 0; ; loop++) {
            byte[] data = passes.apply(loop);
            int piece = data.length * PIECE_MILLIS / passMillis + 1;
            for (int p = 0; p < data.length; p += piece) {
                if (stopped) {
                    throw new IOException("live stream cut");
                }
                if (offlineSince.containsKey(key)) {
                    ex.close();
                    return;
                }
                out.write(data, p, Math.min(piece, data.length - p));
                out.flush();
                try {
                    Thread.sleep(PIECE_MILLIS);
                } catch (InterruptedException e) {
                    throw new IOException("live stream cut");
                }
            }
        }
    }

    private static int flvLoopMillis(byte[] flv) {
        int max = 0;
        for (int p = 13; p + 11 <= flv.length; p += 15 + int24(flv, p + 1)) {
            max = Math.max(max, int24(flv, p + 4) | (flv[p + 7] & 255) << 24);
        }
        return max + 1000 / 15;
    }

    /**
     * One pass of the FLV recording, tag times moved on by loop passes; header and metadata come
     * in the first pass only.
     */
    private static byte[] flvPass(byte[] flv, int loop, int loopMillis) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (loop == 0) out.write(flv, 0, 13);
        for (int p = 13; p + 11 <= flv.length; p += 15 + int24(flv, p + 1)) {
            if (loop > 0 && flv[p] == 18) continue;
            byte[] tag = Arrays.copyOfRange(flv, p, p + 15 + int24(flv, p + 1));
            int time = int24(tag, 4) | (tag[7] & 255) << 24;
            time += loop * loopMillis;
            tag[4] = (byte) (time >> 16);
            tag[5] = (byte) (time >> 8);
            tag[6] = (byte) time;
            tag[7] = (byte) (time >> 24);
            out.write(tag, 0, tag.length);
        }
        return out.toByteArray();
    }

    private static int int24(byte[] b, int p) {
        return (b[p] & 255) << 16 | (b[p + 1] & 255) << 8 | (b[p + 2] & 255);
    }

    private void sendWatchPage(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getQuery();
        String id = query != null && query.startsWith("v=") ? query.substring(2) : "";
        String formats = videoFormat(133, "hi.mp4", 320, 240, "240p") + ","
                + videoFormat(160, "yt-video.mp4", 160, 120, "120p") + ","
                + "{\"itag\":140,\"url\":\"" + url("/media/yt-audio.m4a") + "\",\"mimeType\":\"audio/mp4; codecs=\\\"mp4a.40.2\\\"\","
                + "\"bitrate\":" + bitrate("yt-audio.m4a") + ",\"contentLength\":\"" + new File(dir, "yt-audio.m4a").length()
                + "\"}";
        String html = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Test clip " + id + " - YouTube</title></head><body>\n"
                + "<script>var ytInitialPlayerResponse = {\"streamingData\":{\"adaptiveFormats\":[" + formats + "]}};</script>\n</body></html>\n";
        send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private String videoFormat(int itag, String file, int width, int height, String label) {
        return "{\"itag\":" + itag + ",\"url\":\"" + url("/media/" + file) + "\",\"mimeType\":\"video/mp4; codecs=\\\""
                + VIDEO_CODEC + "\\\"\",\"bitrate\":" + bitrate(file) + ",\"width\":" + width + ",\"height\":" + height
                + ",\"contentLength\":\"" + new File(dir, file).length() + "\",\"qualityLabel\":\"" + label + "\"}";
    }

    private static long bitrate(String... files) {
        long bytes = 0;
        for (String file : files) bytes += new File(dir, file).length();
        return bytes * 8 / CLIP_SECONDS;
    }

    private static void sendFile(HttpExchange ex, File file, boolean ranges) throws IOException {
        byte[] data = Files.readAllBytes(file.toPath());
        String type = TYPES.getOrDefault(file.getName().substring(file.getName().lastIndexOf('.') + 1), "application/octet-stream");
        String range = ex.getRequestHeaders().getFirst("Range");
        if (ranges) ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (!ranges || range == null || !range.startsWith("bytes=")) {
            send(ex, 200, type, data);
            return;
        }
        String[] bounds = range.substring(6).split("-", 2);
        int start = Integer.parseInt(bounds[0].trim());
        int end = bounds[1].isBlank() ? data.length - 1 : Math.min(Integer.parseInt(bounds[1].trim()), data.length - 1);
        ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
        send(ex, 206, type, Arrays.copyOfRange(data, start, end + 1));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private static String adaptationSet(int id) {
        return id == 0
                ? "<AdaptationSet contentType=\"video\" mimeType=\"video/mp4\">\n"
                + "<Representation id=\"0\" codecs=\"" + VIDEO_CODEC + "\" bandwidth=\"" + bitrate("yt-video.mp4")
                + "\" width=\"160\" height=\"120\" frameRate=\"15\">\n"
                : "<AdaptationSet contentType=\"audio\" mimeType=\"audio/mp4\" lang=\"en\">\n"
                + "<Representation id=\"1\" codecs=\"mp4a.40.2\" bandwidth=\"" + bitrate("yt-audio.m4a") + "\" audioSamplingRate=\"48000\">\n";
    }

    /**
     * Makes the media once per JVM; the temp dir goes when the JVM ends.
     */
    private static synchronized void makeMedia() throws IOException {
        if (dir != null) return;
        File made = Files.createTempDirectory("live-site").toFile();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try (Stream<Path> files = Files.walk(made.toPath())) {
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            } catch (IOException ignore) {
            }
        }));
        new File(made, "hls").mkdir();
        new File(made, "dash").mkdir();
        byte[] key = new byte[16];
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(key);
        new SecureRandom().nextBytes(iv);
        Files.write(new File(made, "hls/enc.key").toPath(), key);
        Files.writeString(new File(made, "enc.keyinfo").toPath(), "enc.key\n" + made + "/hls/enc.key\n" + HexFormat.of().formatHex(iv) + "\n");
        String x264 = " -c:v libx264 -preset ultrafast -level 3.0 -g 15 -pix_fmt yuv420p";
        String hls = " -f hls -hls_time 1 -hls_playlist_type vod -hls_segment_filename hls/";
        ffmpeg(made, "-f lavfi -i testsrc=size=160x120:rate=15 -f lavfi -i sine=frequency=440:sample_rate=48000 -t " + CLIP_SECONDS
                + x264 + " -c:a aac -b:a 32k -movflags +faststart video.mp4");
        ffmpeg(made, "-f lavfi -i testsrc2=size=320x240:rate=15 -t " + CLIP_SECONDS + x264 + " -movflags +faststart hi.mp4");
        ffmpeg(made, "-f lavfi -i testsrc=size=64x64 -frames:v 1 avatar.jpg");
        ffmpeg(made, "-f lavfi -i sine=d=60 -ac 2 tone.wav");
        ffmpeg(made, "-i video.mp4 -c copy -f flv live.flv -c copy -f mpegts live.ts"
                + " -map 0:v -c copy yt-video.mp4 -map 0:a -c copy yt-audio.m4a");
        // variants separated by a tab, as the argument is one word here
        ffmpeg(made, "-i video.mp4 -i hi.mp4 -map 0:v -map 1:v -map 0:a -c copy -var_stream_map v:0,name:lo\tv:1,name:hi\ta:0,name:audio"
                + hls + "%v%d.ts hls/%v.m3u8");
        ffmpeg(made, "-i video.mp4 -c copy" + hls + "m%d.ts hls/media.m3u8");
        ffmpeg(made, "-i video.mp4 -c copy -hls_key_info_file enc.keyinfo" + hls + "e%d.ts hls/enc.m3u8");
        ffmpeg(made, "-i video.mp4 -map 0:v -map 0:a -c copy -f dash -seg_duration 1 -use_template 1 -use_timeline 1"
                + " -init_seg_name init-$RepresentationID$.m4s -media_seg_name chunk-$RepresentationID$-$Number$.m4s dash/ffmpeg.mpd");
        dir = made;

        String master = "#EXTM3U\n#EXT-X-VERSION:3\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"English\",LANGUAGE=\"en\",DEFAULT=YES,AUTOSELECT=YES,URI=\"audio.m3u8\"\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=" + bitrate("yt-video.mp4", "yt-audio.m4a") + ",RESOLUTION=160x120,CODECS=\""
                + VIDEO_CODEC + ",mp4a.40.2\",AUDIO=\"aud\"\nlo.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=" + bitrate("hi.mp4", "yt-audio.m4a") + ",RESOLUTION=320x240,CODECS=\""
                + VIDEO_CODEC + ",mp4a.40.2\",AUDIO=\"aud\"\nhi.m3u8\n";
        String cues = "WEBVTT\n\n00:00:00.000 --> 00:00:01.000\none\n";
        for (int i = 1; i <= 2; i++) {
            master += "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"subs\",NAME=\"English" + (i == 1 ? "" : " SDH")
                    + "\",LANGUAGE=\"en\",URI=\"sub" + i + ".m3u8\"\n";
            Files.writeString(new File(made, "hls/sub" + i + ".vtt").toPath(), cues);
            Files.writeString(new File(made, "hls/sub" + i + ".m3u8").toPath(), "#EXTM3U\n#EXT-X-TARGETDURATION:" + CLIP_SECONDS
                    + "\n#EXT-X-PLAYLIST-TYPE:VOD\n#EXTINF:" + CLIP_SECONDS + ".0,\nsub" + i + ".vtt\n#EXT-X-ENDLIST\n");
            cues += "\n00:00:02.000 --> 00:00:03.000\ntwo\n";
        }
        Files.writeString(new File(made, "hls/master.m3u8").toPath(), master);
        // EXTINF line and file name of each muxed segment, for the live playlist
        List<String> segments = new ArrayList<>();
        for (String line : Files.readAllLines(new File(made, "hls/media.m3u8").toPath())) {
            if (line.startsWith("#EXTINF") || line.endsWith(".ts")) segments.add(line);
        }
        hlsSegments = segments;

        String ffmpegMpd = Files.readString(new File(made, "dash/ffmpeg.mpd").toPath());
        Matcher m = Pattern.compile("timescale=\"(\\d+)\"").matcher(ffmpegMpd);
        timescales = new long[2];
        for (int id = 0; id < 2 && m.find(); id++) timescales[id] = Long.parseLong(m.group(1));
        while (new File(made, "dash/chunk-0-" + (dashSegments + 1) + ".m4s").exists()) dashSegments++;
        StringBuilder mpd = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\""
                + " profiles=\"urn:mpeg:dash:profile:isoff-live:2011\" type=\"static\" mediaPresentationDuration=\"PT" + CLIP_SECONDS
                + "S\" minBufferTime=\"PT2S\">\n<Period id=\"0\" start=\"PT0S\">\n" + adaptationSet(0)
                + "<SegmentTemplate timescale=\"1000\" duration=\"1000\" startNumber=\"1\" initialization=\"init-$RepresentationID$.m4s\""
                + " media=\"chunk-$RepresentationID$-$Number$.m4s\"/>\n</Representation>\n</AdaptationSet>\n" + adaptationSet(1)
                + "<SegmentList timescale=\"48000\" duration=\"48000\">\n<Initialization sourceURL=\"init-1.m4s\"/>\n");
        for (int i = 1; new File(made, "dash/chunk-1-" + i + ".m4s").exists(); i++) {
            mpd.append("<SegmentURL media=\"chunk-1-").append(i).append(".m4s\"/>\n");
        }
        mpd.append("</SegmentList>\n</Representation>\n</AdaptationSet>\n</Period>\n</MPD>\n");
        Files.writeString(new File(made, "dash/static.mpd").toPath(), mpd);
    }

    private static void ffmpeg(File workDir, String arguments) throws IOException {
        List<String> command = new ArrayList<>(List.of("/usr/bin/ffmpeg", "-y", "-v", "error"));
        command.addAll(Arrays.asList(arguments.split(" ")));
        Process process = new ProcessBuilder(command).directory(workDir).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        try {
            if (process.waitFor() != 0) throw new IOException("ffmpeg failed: " + arguments + "\n" + output);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }
}
