package com.mux.stats.sdk.core.util;

/**
 * Unix time in whole seconds, as report headers carry it.
 */
public class TimestampGenerator {
    public long generate() {
        // Integer division truncates: 1999 ms gives 1, not 2.
        return System.currentTimeMillis() / 1000L;
    }
}
