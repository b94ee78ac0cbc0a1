/*
 * Relays driving and trip notifications to registered listeners on the Android main thread. Each
 * public notification method posts a runnable to a Handler bound to the main Looper. When the
 * runnable runs, it reads the current IServiceCallback, and for trip start, end and discard also
 * the TripListener, and forwards the arguments to each target that is non-null. Both targets are
 * held in plain fields changed through the setters, and the instance can exist with neither set,
 * in which case notifications are dropped.
 */
package com.brilabex.driving.jni;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.brilabex.driving.IServiceCallback;
import com.brilabex.driving.data.TripEvent;
import com.brilabex.driving.data.TripReport;

import kotlin.jvm.internal.Intrinsics;

public final class DrivingInterface {

    /**
     * Trip lifecycle listener whose methods take no arguments; where both targets are notified, it
     * is called before the service callback within the same runnable.
     */
    public interface TripListener {
        void onTripStarted();
        void onTripEnded();
        void onTripDiscarded();
    }

    /**
     * Read when each posted runnable runs, not when it is posted, so a callback set or cleared in
     * between decides whether that notification is delivered.
     */
    private IServiceCallback serviceCallback;
    private TripListener tripListener;

    // All callbacks are delivered on the main thread.
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public DrivingInterface() {
    }

    public final void systemRelativeAltitude(double relativeAltitude, double pressure, double timestamp) {
        mainHandler.post(() -> {
            // The field is copied to a local once so that the null check and the call use the same
            // reference.
            IServiceCallback callback = serviceCallback;
            if (callback != null) {
                callback.onSystemRelativeAltitude(relativeAltitude, pressure, timestamp);
            }
        });
    }

    public final void systemGps(Location location) {
        // A null location throws on the calling thread, so nothing is posted for it.
        Intrinsics.checkNotNullParameter(location, "location");
        mainHandler.post(() -> {
            IServiceCallback callback = serviceCallback;
            if (callback != null) {
                callback.onSystemGps(location);
            }
        });
    }

    public final void tripPossiblyStarted(double timestamp, Location location) {
        Intrinsics.checkNotNullParameter(location, "location");
        mainHandler.post(() -> {
            IServiceCallback callback = serviceCallback;
            if (callback != null) {
                callback.onTripPossiblyStarted(timestamp, location);
            }
        });
    }

    public final void tripDidStart(double timestamp, Location location) {
        Intrinsics.checkNotNullParameter(location, "location");
        // A trip start reaches TripListener first and then the service callback with the timestamp
        // and location; either target may be absent on its own.
        mainHandler.post(() -> {
            TripListener listener = tripListener;
            if (listener != null) {
                listener.onTripStarted();
            }
            IServiceCallback callback = serviceCallback;
            if (callback != null) {
                callback.onTripStarted(timestamp, location);
            }
        });
    }

    public final void tripStartCancelled(double timestamp) {
        mainHandler.post(() -> {
            IServiceCallback callback = serviceCallback;
            if (callback != null) {
                callback.onTripStartCancelled(timestamp);
            }
        });
    }

    public final void tripDidEnd(double timestamp, Location location) {
        Intrinsics.checkNotNullParameter(location, "location");
        mainHandler.post(() -> {
            TripListener listener = tripListener;
            if (listener != null) {
                listener.onTripEnded();
            }
            IServiceCallback callback = serviceCallback;
            if (callback != null) {
                callback.onTripEnded(timestamp, location);
            }
        });
    }

    /**
     * The reason code is forwarded to the service callback unchanged; TripListener learns only
     * that a discard happened.
     */
    public final void tripDiscarded(int reason) {
        mainHandler.post(() -> {
            TripListener listener = tripListener;
            if (listener != null) {
                listener.onTripDiscarded();
            }
            IServiceCallback callback = serviceCallback;
            if (callback != null) {
                callback.onTripDiscarded(reason);
            }
        });
    }

    /**
     * Does nothing: no runnable is posted and neither target is told of a model change.
     */
    public final void tripModelHasChanged() {
    }

    public final void eventStarted(TripEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        mainHandler.post(() -> {
            IServiceCallback callback = serviceCallback;
            if (callback != null) {
                callback.onEventStarted(event);
            }
        });
    }

    public final void eventEnded(TripEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        mainHandler.post(() -> {
            IServiceCallback callback = serviceCallback;
            if (callback != null) {
                callback.onEventEnded(event);
            }
        });
    }

    public final void eventUpdate(TripEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        mainHandler.post(() -> {
            IServiceCallback callback = serviceCallback;
            if (callback != null) {
                callback.onEventUpdated(event);
            }
        });
    }

    public final void eventCancelled(TripEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        mainHandler.post(() -> {
            IServiceCallback callback = serviceCallback;
            if (callback != null) {
                callback.onEventCancelled(event);
            }
        });
    }

    /**
     * The report reference is handed on as given; a null report throws before anything is posted.
     */
    public final void finalTripData(TripReport trip) {
        Intrinsics.checkNotNullParameter(trip, "trip");
        mainHandler.post(() -> {
            IServiceCallback callback = serviceCallback;
            if (callback != null) {
                callback.onTripFinalData(trip);
            }
        });
    }

    public final void detectorDirectionAngle(double angle) {
        mainHandler.post(() -> {
            IServiceCallback callback = serviceCallback;
            if (callback != null) {
                callback.onDetectorAngleChanged(angle);
            }
        });
    }

    /**
     * The state integer is passed through without any check on its range.
     */
    public final void detectorStateChanged(int newState) {
        mainHandler.post(() -> {
            IServiceCallback callback = serviceCallback;
            if (callback != null) {
                callback.onDetectorStateChanged(newState);
            }
        });
    }

    public final void distanceDrivenUpdated(double distanceDriven) {
        mainHandler.post(() -> {
            IServiceCallback callback = serviceCallback;
            if (callback != null) {
                callback.onDistanceDrivenUpdated(distanceDriven);
            }
        });
    }

    public final IServiceCallback getServiceCallback() {
        return serviceCallback;
    }

    public final TripListener getTripListener() {
        return tripListener;
    }

    /**
     * Pass null to stop service notifications; runnables already queued will see the new value.
     */
    public final void setServiceCallback(IServiceCallback serviceCallback) {
        this.serviceCallback = serviceCallback;
    }

    /**
     * Pass null to stop lifecycle notifications to TripListener; the service callback is
     * unaffected.
     */
    public final void setTripListener(TripListener tripListener) {
        this.tripListener = tripListener;
    }
}
