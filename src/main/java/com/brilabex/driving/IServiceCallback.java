/*
 * The service holds the callback that Driving registers and calls it for raw sensor and GPS
 * reports, trip lifecycle changes, trip events, final trip data and simulation state. It also uses
 * the callback to get the notifications it needs, which lets the host app supply them through its
 * NotificationProvider. Driving forwards only some of these calls to its listeners.
 */
package com.brilabex.driving;

import android.app.Notification;
import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

import com.brilabex.driving.data.TripEvent;
import com.brilabex.driving.data.TripReport;

/**
 * What DrivingService tells its client, and the notifications it asks the client for. The service
 * runs in the client's process, so calls are plain in-process calls: the methods declare no
 * RemoteException.
 */
public interface IServiceCallback extends IInterface {
    void onSystemRelativeAltitude(double relativeAltitude, double pressure, double timestamp);
    void onSystemGps(Location location);
    void onTripPossiblyStarted(double timestamp, Location location);
    void onTripStarted(double timestamp, Location location);
    void onTripStartCancelled(double timestamp);
    void onTripEnded(double timestamp, Location location);
    /**
     * The reason is an engine code, passed on as an int.
     */
    void onTripDiscarded(int reason);
    void onEventStarted(TripEvent event);
    void onEventEnded(TripEvent event);
    void onEventUpdated(TripEvent event);
    void onEventCancelled(TripEvent event);
    void onTripFinalData(TripReport report);
    void onDetectorAngleChanged(double angle);
    void onDetectorStateChanged(int state);
    void onDistanceDrivenUpdated(double distance);
    void onSimulationStateChanged(boolean isRunning);
    /**
     * Each notification comes with its id, so the service and the host agree on which notification
     * is posted or replaced.
     */
    Notification getTripDetectionNotification();
    int getTripDetectionNotificationId();
    /**
     * Driving's implementation returns the provider's value, which may be null.
     */
    Notification getTripStartedNotification();
    int getTripStartedNotificationId();

    /**
     * There is no asInterface, because the service receives the callback object directly through
     * registerCallback.
     */
    abstract class Stub extends Binder implements IServiceCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
