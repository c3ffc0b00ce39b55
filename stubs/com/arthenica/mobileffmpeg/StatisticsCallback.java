package com.arthenica.mobileffmpeg;

/**
 * Stand-in for mobile-ffmpeg 4.2 (not served here): receives the progress of the running command.
 */
public interface StatisticsCallback {
    void apply(Statistics statistics);
}
