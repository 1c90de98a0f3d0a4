/*
 * Turns a millisecond count into minutes and zero-padded seconds by integer division.
 */
package com.mivorio.dev450419.app798359;

/**
 * Formats playback times.
 */
public class TimeFormat {

    /**
     * Milliseconds as m:ss, e.g. 65000 gives "1:05" and 0 gives "0:00".
     */
    public static String format(long millis) {
        long seconds = millis / 1000;
        long rest = seconds % 60;
        // Minutes are not capped: 3600000 gives "60:00".
        return (seconds / 60) + ":" + (rest < 10 ? "0" : "") + rest;
    }
}
