/*
 * Rate-limits a callback: launch runs the lambda at most once per period by the wall clock and
 * drops calls that come sooner.
 */
package com.brilabex.driving.core.common;

import java.util.concurrent.TimeUnit;

import kotlin.jvm.functions.Function0;

public final class SparseLauncher {
    private long lastLaunch;
    private final long periodMillis;

    public SparseLauncher(long period, TimeUnit unit) {
        this.periodMillis = unit.toMillis(period);
        this.lastLaunch = -1L;
    }

    public final void launch(Function0<? extends Object> lambda) {
        long currentTimeMillis = System.currentTimeMillis();
        long lastLaunch = this.lastLaunch;
        // -1 means never launched, so the first call always runs. The comparison is strict: with a
        // 1000 ms period, a call exactly 1000 ms later is dropped and one at 1001 ms runs.
        if (lastLaunch < 0 || currentTimeMillis - lastLaunch > this.periodMillis) {
            lambda.invoke();
            this.lastLaunch = currentTimeMillis;
        }
    }
}
