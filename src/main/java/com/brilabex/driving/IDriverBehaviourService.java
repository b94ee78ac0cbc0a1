/*
 * Driving runs the binder it receives on connection through Stub.asInterface, registers its
 * IServiceCallback through registerCallback, and from then on commands the service and reads trip
 * state through these methods. The Stub serves as its own binder.
 */
package com.brilabex.driving;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * The commands and getters DrivingService's binder offers its client. The service runs in the
 * client's process, so the binder is the Stub itself and asInterface only casts it.
 */
public interface IDriverBehaviourService extends IInterface {
    int getDetectorState();
    void setDeveloperMode(boolean isEnabled);
    void setLoggingLevel(int level);
    void setRoadLimit(double value);
    void setTailgatingTimeDistance(double value);
    void startTrip();
    /**
     * This is the binder form of starting a trip that the engine does not end by itself.
     */
    void startTripWithManualEnd();
    void endTrip();
    void enableTripDetection(boolean isEnabled);
    void enableDashcam(boolean isEnabled, boolean usedForAI);
    int getTripState();
    double getTripStartTime();
    double getTripDrivenDistance();
    boolean isTripRunning();
    void stopService();
    void registerCallback(IServiceCallback callback);

    abstract class Stub extends Binder implements IDriverBehaviourService {
        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Any binder that is not itself this interface, such as a proxy from another process,
         * yields null instead of a proxy.
         */
        public static IDriverBehaviourService asInterface(IBinder binder) {
            return binder instanceof IDriverBehaviourService ? (IDriverBehaviourService) binder : null;
        }
    }
}
