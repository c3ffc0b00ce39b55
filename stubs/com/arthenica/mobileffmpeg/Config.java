package com.arthenica.mobileffmpeg;

/**
 * Stand-in for mobile-ffmpeg 4.2 (not served here): holds the statistics callback that
 * {@link FFmpeg#execute} feeds, and the output of the last command.
 */
public class Config {

    private static StatisticsCallback statisticsCallback;
    private static String lastCommandOutput = "";

    public static void enableStatisticsCallback(StatisticsCallback callback) {
        statisticsCallback = callback;
    }

    /**
     * Each command's statistics start again from ffmpeg's own zero, so none are kept to reset.
     */
    public static void resetStatistics() {
    }

    public static String getLastCommandOutput() {
        return lastCommandOutput;
    }

    static void setLastCommandOutput(String output) {
        lastCommandOutput = output;
    }

    /**
     * Reads the time of one of ffmpeg's progress lines ("... time=00:01:02.50 ...") and hands it on.
     */
    static void statisticsLine(String line) {
        int at = line.indexOf("time=");
        if (at < 0) {
            return;
        }
        String[] parts = line.substring(at + 5).split("\\s")[0].split(":");
        if (parts.length != 3) {
            return;
        }
        try {
            double seconds = Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60
                    + Double.parseDouble(parts[2]);
            StatisticsCallback callback = statisticsCallback;
            if (callback != null) {
                // Only the time is filled in here, while the library also reports frame, size,
                // bitrate and speed.
                callback.apply(new Statistics((int) Math.round(seconds * 1000)));
            }
        } catch (NumberFormatException e) {
            // "time=N/A" before the first frame
        }
    }
}
