package com.arthenica.mobileffmpeg;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for mobile-ffmpeg's FFmpeg (library not served): runs Debian's /usr/bin/ffmpeg with
 * the command's arguments, sending its output to the Config log callback under the execution id.
 * executeAsync calls back on its own worker thread.
 */
public final class FFmpeg {
    private static final AtomicLong executionIds = new AtomicLong(3000);

    public static int execute(String command) {
        return run(executionIds.incrementAndGet(), parseArguments(command));
    }

    public static long executeAsync(String command, ExecuteCallback executeCallback) {
        long executionId = executionIds.incrementAndGet();
        String[] arguments = parseArguments(command);
        new Thread(() -> executeCallback.apply(executionId, run(executionId, arguments))).start();
        return executionId;
    }

    /**
     * Splits on spaces; double quotes group a part with spaces and are dropped.
     */
    private static String[] parseArguments(String command) {
        List<String> arguments = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean quoted = false, started = false;
        // Only double quotes group words in this stub, while mobile-ffmpeg's own parser also
        // groups words with single quotes.
        for (char c : command.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                started = true;
            } else if (c == ' ' && !quoted) {
                if (started) {
                    arguments.add(current.toString());
                    current.setLength(0);
                    started = false;
                }
            } else {
                current.append(c);
                started = true;
            }
        }
        if (started) {
            arguments.add(current.toString());
        }
        return arguments.toArray(new String[0]);
    }

    private static int run(long executionId, String[] arguments) {
        // This starts a separate ffmpeg process from /usr/bin/ffmpeg, whereas mobile-ffmpeg runs
        // its bundled native ffmpeg inside the app's own process.
        List<String> command = new ArrayList<>(Arrays.asList("/usr/bin/ffmpeg"));
        command.addAll(Arrays.asList(arguments));
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            process.getOutputStream().close();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    Config.log(executionId, line + "\n");
                }
            }
            return process.waitFor();
        } catch (IOException | InterruptedException e) {
            Config.log(executionId, e + "\n");
            return 255;
        }
    }
}
