/*
 * Abstract base for sensors that holds a context, a native interface and a disabled flag. It also
 * maps sensor timestamps to seconds. Until setReferenceTime is called, correctTime returns the raw
 * timestamp in seconds. After that, it adds a fixed offset that places timestamps on wall-clock
 * seconds.
 */
package com.brilabex.driving.sensors;

import android.content.Context;

import com.brilabex.driving.core.common.ExtensionsKt;
import com.brilabex.driving.jni.DrivingNative;

import kotlin.jvm.internal.Intrinsics;

/**
 * Base sensor
 */
public abstract class SensorBase {
    private final Context context;
    private final DrivingNative nativeInterface;
    /**
     * A negative value means no reference has been set yet, so the initial value is -1.
     */
    private double referenceTimeSec;
    private boolean isDisabled;

    public SensorBase(Context context, DrivingNative nativeInterface) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(nativeInterface, "nativeInterface");
        this.context = context;
        this.nativeInterface = nativeInterface;
        this.referenceTimeSec = -1.0;
    }

    public abstract void start();
    public abstract void stop();

    public final double correctTime(long time) {
        double t = ExtensionsKt.nanosToSec(time);
        if (referenceTimeSec < 0.0D) {
            return t;
        }
        return referenceTimeSec + t;
    }

    public final void setReferenceTime(long time) {
        if (this.referenceTimeSec < 0.0D) {
            // The offset is the current wall time minus the event time, both in seconds. For
            // example, at 1000.0 s wall time with an event at 5.0 s, the reference becomes 995.0,
            // so a later event at 6.0 s maps to 1001.0. Only the first call takes effect.
            this.referenceTimeSec = ExtensionsKt.millisToSec(System.currentTimeMillis()) - ExtensionsKt.nanosToSec(time);
        }

    }

    public final Context getContext() {
        return this.context;
    }

    public final DrivingNative getNativeInterface() {
        return this.nativeInterface;
    }

    public final boolean isDisabled() {
        return this.isDisabled;
    }

    public final void disable(boolean isDisabled) {
        this.isDisabled = isDisabled;
    }
}
