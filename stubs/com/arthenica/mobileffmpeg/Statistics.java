package com.arthenica.mobileffmpeg;

/**
 * Stand-in for mobile-ffmpeg 4.2 (not served here): how much media the running command has
 * processed.
 */
public class Statistics {

    private final int time;

    public Statistics(int time) {
        this.time = time;
    }

    /**
     * @return milliseconds of media processed so far
     */
    public int getTime() {
        return time;
    }
}
