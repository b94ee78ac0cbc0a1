/*
 * Accumulates HTTP byte counts per engine data module in one process-wide instance, and restarts
 * them when the calendar day changes. All methods share the instance lock, so counts from pool
 * threads do not collide.
 */
package com.brilabex.aura.feature.http;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Today's HTTP traffic in bytes (sent and received), per data module of the engine.
 */
public class TrafficCounter {
    private static final TrafficCounter sInstance = new TrafficCounter();

    private final Map<Integer, Long> mBytes = new HashMap<>();
    /**
     * This is -1 until init runs, so the first updateBeforeHttpRequest always starts a fresh
     * count.
     */
    private int mDay = -1;

    public static TrafficCounter getInstance() {
        return sInstance;
    }

    private static int today() {
        Calendar c = Calendar.getInstance();
        // Year times 1000 plus day of year: the 45th day gives year * 1000 + 45. The day of year
        // never reaches 1000, so different days never share a key.
        return c.get(Calendar.YEAR) * 1000 + c.get(Calendar.DAY_OF_YEAR);
    }

    public synchronized void init() {
        mBytes.clear();
        mDay = today();
    }

    /**
     * Starts a new day's count when the day has changed since the last request.
     */
    public synchronized void updateBeforeHttpRequest() {
        if (mDay != today())
            init();
    }

    public synchronized void update(int ixDataModule, String host, long bytes) {
        Long count = mBytes.get(ixDataModule);
        // A module's first bytes are added to 0.
        mBytes.put(ixDataModule, (count == null ? 0 : count) + bytes);
    }

    /** Read by the engine. */
    public synchronized long getBytes(int ixDataModule) {
        Long count = mBytes.get(ixDataModule);
        return count == null ? 0 : count;
    }
}
