/*
 * Parses SRT text into two parallel lists, one of start and end millisecond pairs and one of cue
 * texts, matched by index. Blocks without a timing line are skipped, and a text with no cues at
 * all fails. shift edits the pairs in place, so later textAt and toString calls see the shifted
 * times.
 */
package player;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

/**
 * An SRT subtitle: its cues can be shifted in time and written back as SRT text.
 */
public class Subtitle {
    /**
     * Accepts a comma or a dot before the milliseconds and any number of hour digits; groups 1 to
     * 4 are the start and 5 to 8 the end.
     */
    private static final Pattern TIMES = Pattern.compile(
            "(\\d+):(\\d{2}):(\\d{2})[,.](\\d{3})\\s*-->\\s*(\\d+):(\\d{2}):(\\d{2})[,.](\\d{3})");

    private final List<long[]> times = new ArrayList<>();
    private final List<String> texts = new ArrayList<>();

    public static Subtitle parse(Context context, Uri uri) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return parse(IOUtils.toString(in, StandardCharsets.UTF_8));
        }
    }

    static Subtitle parse(String srt) throws IOException {
        Subtitle subtitle = new Subtitle();
        // A byte order mark and carriage returns are removed first, so blocks still split on blank
        // lines in CRLF files.
        for (String block : srt.replace("\uFEFF", "").replace("\r", "").split("\n\\s*\n")) {
            Matcher m = TIMES.matcher(block);
            if (!m.find()) {
                continue;
            }
            subtitle.times.add(new long[]{millis(m, 1), millis(m, 5)});
            // The text is everything after the timing line, so the cue number above it is dropped;
            // toString numbers the cues again from 1.
            subtitle.texts.add(block.substring(m.end()).trim());
        }
        if (subtitle.times.isEmpty()) {
            throw new IOException("no srt cue found");
        }
        return subtitle;
    }

    private static long millis(Matcher m, int group) {
        // Example: 01:02:03,456 gives ((1*60+2)*60+3)*1000+456 = 3723456 ms.
        return ((Long.parseLong(m.group(group)) * 60 + Long.parseLong(m.group(group + 1))) * 60
                + Long.parseLong(m.group(group + 2))) * 1000 + Long.parseLong(m.group(group + 3));
    }

    private static String format(long ms) {
        // Inverse of millis: 3723456 gives 01:02:03,456.
        return String.format("%02d:%02d:%02d,%03d", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000);
    }

    /**
     * Moves every cue by delayMs, later when positive and earlier when negative; no time goes
     * below zero.
     */
    public void shift(long delayMs) {
        for (long[] t : times) {
            t[0] = Math.max(0, t[0] + delayMs);
            t[1] = Math.max(0, t[1] + delayMs);
        }
    }

    /**
     * The text of the cue shown at the given position, or an empty string between cues.
     */
    public String textAt(long positionMs) {
        for (int i = 0; i < times.size(); i++) {
            // Start is inclusive and end exclusive; with overlapping cues the one earlier in the
            // file wins.
            if (positionMs >= times.get(i)[0] && positionMs < times.get(i)[1]) {
                return texts.get(i);
            }
        }
        return "";
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < times.size(); i++) {
            sb.append(i + 1).append('\n')
                    .append(format(times.get(i)[0])).append(" --> ").append(format(times.get(i)[1])).append('\n')
                    .append(texts.get(i)).append("\n\n");
        }
        return sb.toString();
    }
}
