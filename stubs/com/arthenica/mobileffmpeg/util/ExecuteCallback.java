package com.arthenica.mobileffmpeg.util;

/**
 * Stand-in for mobile-ffmpeg 4.2 (not served here): told the result of an
 * {@link AsyncExecuteTask}.
 */
public interface ExecuteCallback {
    void apply(int returnCode, String executeOutput);
}
