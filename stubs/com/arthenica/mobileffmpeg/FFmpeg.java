package com.arthenica.mobileffmpeg;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for mobile-ffmpeg 4.2 (not served here, and its native library can't run on the JVM):
 * runs the machine's ffmpeg executable with the given arguments, one command at a time.
 */
public class FFmpeg {

    public static final int RETURN_CODE_CANCEL = 255;

    private static final Object lock = new Object();
    private static Process process;
    private static boolean cancelled;

    /**
     * @return ffmpeg's exit code: 0 on success, 255 when cancelled
     */
    public static int execute(String[] arguments) {
        List<String> command = new ArrayList<>();
        // This runs the ffmpeg found on the PATH, while the library runs its own bundled build
        // inside the app's process.
        command.add("ffmpeg");
        command.addAll(Arrays.asList(arguments));
        StringBuilder output = new StringBuilder();
        int returnCode;
        try {
            Process running;
            synchronized (lock) {
                if (cancelled) {
                    cancelled = false;
                    return RETURN_CODE_CANCEL;
                }
                running = new ProcessBuilder(command)
                        .redirectErrorStream(true)
                        .redirectInput(new File("/dev/null"))
                        .start();
                process = running;
            }
            // ffmpeg ends its progress lines with \r and its log lines with \n
            Reader reader = new InputStreamReader(running.getInputStream(), StandardCharsets.UTF_8);
            StringBuilder line = new StringBuilder();
            int c;
            while ((c = reader.read()) != -1) {
                output.append((char) c);
                if (c == '\r' || c == '\n') {
                    Config.statisticsLine(line.toString());
                    line.setLength(0);
                } else {
                    line.append((char) c);
                }
            }
            returnCode = running.waitFor();
        } catch (IOException | InterruptedException e) {
            output.append(e);
            returnCode = 1;
        }
        synchronized (lock) {
            process = null;
            if (cancelled) {
                cancelled = false;
                returnCode = RETURN_CODE_CANCEL;
            }
        }
        Config.setLastCommandOutput(output.toString());
        return returnCode;
    }

    /**
     * Ends the running command, or the next one to start when none is running yet.
     */
    public static void cancel() {
        synchronized (lock) {
            cancelled = true;
            if (process != null) {
                process.destroy();
            }
        }
    }
}
