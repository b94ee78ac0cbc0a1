/*
 * Connects Java callers to the native "Driving" library. The constructor reads the stored
 * settings, queues a one-time native initialisation on a dedicated NativeHandlerThread, and then
 * subscribes to the configuration and vehicle-setting observables so that later changes are sent
 * on to native code. Every setter, enable and manual-trip call is wrapped in a small Function0
 * task and posted to that thread, as are GPS and motion-activity samples, so they run one at a
 * time in the order posted. Getters and the other sensor inputs call native code directly on the
 * caller's thread. destroy unsubscribes, stops the platform side, stops the worker thread and then
 * tears down native state.
 */
package com.brilabex.driving.jni;

import android.content.Context;

import com.brilabex.driving.Configuration;
import com.brilabex.driving.LibSettings;
import com.brilabex.driving.ObservableConfiguration;
import com.brilabex.driving.ObservableVehicleSettings;
import com.brilabex.driving.TripValidityCriteria;
import com.brilabex.driving.VehicleSettings;
import com.brilabex.driving.trips.LocalTripsPolicy;

import kotlin.Unit;

import java.util.Observable;
import java.util.Observer;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class DrivingNative {
   private static final String TAG = "DrivingNative";

   /**
    * Has no members of its own; the static instance exists only as the companion object.
    */
   public static final Companion Companion = new Companion(null);

   static {
      // Runs once, when the class is first loaded, so the native methods below are bound before
      // any instance uses them; System.loadLibrary throws UnsatisfiedLinkError if the library
      // cannot be found.
      System.loadLibrary("Driving");
   }

   /**
    * Single worker thread that runs posted tasks one at a time in the order they were queued; the
    * init task is queued before either observer is registered.
    */
   private final NativeHandlerThread nativeHandlerThread;

   /**
    * Built with this instance and handed to native code by nativeInit; destroy stops it before
    * shutting down the worker thread.
    */
   private final PlatformInterface platformInterface;

   private final DrivingInterface drivingInterface;

   /**
    * Kept in fields so that destroy can pass the same instances to deleteObserver; a freshly
    * created lambda would not match the registered one.
    */
   private final Observer configurationObserver;

   private final Observer vehicleSettingsObserver;

   public DrivingNative(Context context) {
      // Fails before any thread or native state is created if context is null.
      Intrinsics.checkNotNullParameter(context, "context");
      // The thread starts itself in its own constructor, so posts made right after this line are
      // already accepted.
      this.nativeHandlerThread = new NativeHandlerThread();
      this.platformInterface = new PlatformInterface(context, this);
      this.drivingInterface = new DrivingInterface();
      this.configurationObserver = (observable, value) -> {
         onConfigurationChanged(this, observable, value);
      };
      this.vehicleSettingsObserver = (observable, value) -> {
         onVehicleSettingsChanged(this, observable, value);
      };
      // All three settings objects are read here, on the constructing thread; nativeInit only ever
      // sees the values captured in this step.
      final LibSettings settings = LibSettings.Companion.get(context);
      final VehicleSettings vehicleSettings = VehicleSettings.Companion.createFromPrefs$driving_lib_gmsProduction(context);
      final Configuration configuration = Configuration.Companion.getOrCreate$driving_lib_gmsProduction(context);

      // Zero-argument Kotlin Lambda whose invoke delegates to execute and returns Unit, so it can
      // be posted as a Function0; it holds the three settings objects until the worker thread runs
      // it.
      class InitTask extends Lambda implements Function0 {
         final VehicleSettings vehicleSettings;
         final Configuration configuration;
         final LibSettings libSettings;

         public InitTask(VehicleSettings vs, Configuration cfg, LibSettings ls) {
            super(0);
            this.vehicleSettings = vs;
            this.configuration = cfg;
            this.libSettings = ls;
         }

         @Override
         public Object invoke() {
            this.execute();
            return Unit.INSTANCE;
         }

         public final void execute() {

            // The trip-validity getters run on the worker thread when the task executes, not when
            // it is posted; the last flag is true only when the policy object is a
            // LocalTripsPolicy.Enabled, and any other policy passes false.
            nativeInit(DrivingNative.this.getPlatformInterface(), DrivingNative.this.getDrivingInterface(), vehicleSettings, configuration.getTripValidityCriteria().getMinimalTripDurationSeconds(), configuration.getTripValidityCriteria().getMinimalTripLengthMeters(), configuration.getLocalTripsPolicy() instanceof LocalTripsPolicy.Enabled);
            // Developer mode and logging level are sent after nativeInit within the same task, so
            // they reach native code after initialisation; the logging level is converted to its
            // int form with toInt.
            nativeSetDeveloperMode(libSettings.getDeveloperMode());
            nativeSetLoggingLevel(libSettings.getLoggingLevel().toInt());
         }
      };

      // Queued first so that nativeInit runs before any later command that is posted to the same
      // thread.
      nativeHandlerThread.post(new InitTask(vehicleSettings, configuration, settings));

      // Registration happens after the init task is queued, so a change notification can only
      // queue its task behind init and never reaches native code before nativeInit.
      ObservableConfiguration.INSTANCE.addObserver(configurationObserver);
      ObservableVehicleSettings.INSTANCE.addObserver(vehicleSettingsObserver);
   }

   /**
    * Queues three separate tasks in this order: end timeout, validity criteria, then steps ignore
    * time. The local trips policy is not re-sent here, so a change to it only takes effect through
    * nativeInit.
    */
   private final void applyConfig(Configuration configuration) {
      setTripEndTimeout(configuration.getTripEndTimeoutSeconds());
      setTripValidityCriteria(configuration.getTripValidityCriteria());
      setStepsIgnoreTime(configuration.getStepsIgnoreTimeSeconds());
   }

   /**
    * Runs on whichever thread notifies the observable. A value that is not a Configuration,
    * including the null that notifyObservers() with no argument delivers, is ignored.
    */
   private static final void onConfigurationChanged(DrivingNative drivingNative, Observable observable, Object value) {
      Configuration configuration;
      if (value instanceof Configuration) {
         configuration = (Configuration)value;
      } else {
         configuration = null;
      }
      if (configuration != null) {
         drivingNative.applyConfig(configuration);
      }
   }

   /**
    * Called only from destroy, directly on the caller's thread, after the worker thread has been
    * asked to stop.
    */
   private final native void nativeDestroy();

   private final native void nativeEnableDashcam(boolean enable, boolean usedForAI);

   private final native void nativeEnableTripDetection(boolean enable);

   private final native int nativeGetDetectorState();

   private final native boolean nativeGetDeveloperMode();

   private final native double nativeGetTripDrivenDistance();

   private final native double nativeGetTripStartTime();

   private final native int nativeGetTripState();

   /**
    * Receives the two interface objects as plain Object references; the two ints are the minimal
    * trip duration in seconds and the minimal trip length in meters.
    */
   private final native void nativeInit(Object platformInterface, Object drivingInterface, VehicleSettings vehicleSettings, int minimalTripDuration, int minimalTripDistance, boolean saveLocalTrips);

   private final native void nativeInputAccData(double timestamp, double acc_x, double acc_y, double acc_z);

   private final native void nativeInputAltitudeData(double timestamp, double altitude, double pressure);

   private final native void nativeInputGPSData(double timestamp, double latitude, double longitude, double altitude, double hAccuracy, double vAccuracy, double speed, double course);

   private final native void nativeInputGyroData(double timestamp, double rValue, double pValue, double yValue);

   private final native void nativeInputMagnetometerData(double timestamp, double mx, double my, double mz);

   private final native void nativeInputMotionActivityData(double timestamp, double stationary, double walking, double running, double automotive, double cycling);

   /**
    * Takes the step count first and the timestamp second, unlike the other input methods, which
    * all take the timestamp first.
    */
   private final native void nativeInputPedometerData(int stepsValue, double timestamp);

   private final native boolean nativeIsTripStarted();

   private final native void nativeManualEndTrip();

   private final native void nativeManualStartTrip();

   private final native void nativeManualStartTripWithManualEnd();

   private final native void nativeSetDeveloperMode(boolean enabled);

   private final native void nativeSetLoggingLevel(int level);

   private final native void nativeSetRoadLimit(double limit);

   private final native void nativeSetSimulationEnabled(boolean simulationEnabled);

   private final native void nativeSetStepsIgnoreTime(int stepsIgnoreTime);

   private final native void nativeSetTailgatingTimeDistance(double time);

   private final native void nativeSetTripEndTimeout(double tripEndTimeout);

   private final native void nativeSetTripValidityCriteria(int minimalTripDuration, int minimalTripDistance);

   private final native void nativeSetVehicleSettings(VehicleSettings vehicleSettings);

   /**
    * Mirrors onConfigurationChanged: anything that is not a VehicleSettings, null included, is
    * dropped, and a match is forwarded through setVehicleSettings, which posts it to the worker
    * thread.
    */
   private static final void onVehicleSettingsChanged(DrivingNative drivingNative, Observable observable, Object value) {
      VehicleSettings settings;
      if (value instanceof VehicleSettings) {
         settings = (VehicleSettings)value;
      } else {
         settings = null;
      }
      if (settings != null) {
         drivingNative.setVehicleSettings(settings);
      }
   }

   /**
    * Removes the observers first so that a change notified during shutdown cannot post new work.
    */
   public final void destroy() {
      ObservableConfiguration.INSTANCE.deleteObserver(this.configurationObserver);
      ObservableVehicleSettings.INSTANCE.deleteObserver(this.vehicleSettingsObserver);
      // The platform side is stopped while the worker can still run the tasks already queued.
      this.platformInterface.stop();
      // After this, post drops every new task, so all posting methods on this object do nothing.
      this.nativeHandlerThread.quitAndJoin();
      // Runs on the caller's thread once the worker has finished or the join's two-second wait has
      // run out.
      this.nativeDestroy();
   }

   /**
    * Both flags are copied into the task at call time and applied on the worker thread in queue
    * order.
    */
   public final void enableDashcam(boolean enable, boolean usedForAI) {


      // Same pattern as the other tasks here: a zero-arity Lambda whose invoke runs execute and
      // returns Unit.INSTANCE.
      class EnableDashcamTask extends Lambda implements Function0 {
         final boolean enabled;
         final boolean usedForAI;

         public EnableDashcamTask(boolean enable, boolean usedForAI) {
            super(0);
            this.enabled = enable;
            this.usedForAI = usedForAI;

         }

         public final void execute() {
            DrivingNative.this.nativeEnableDashcam(enabled, usedForAI);

         }

         @Override
         public Object invoke() {
            this.execute();
            return Unit.INSTANCE;
         }
      }
      this.nativeHandlerThread.post(new EnableDashcamTask(enable, usedForAI));
   }

   /**
    * Queued rather than called directly, so it takes effect only after every task posted before
    * it.
    */
   public final void enableTripDetection(boolean enable) {


      class EnableTripDetectionTask extends Lambda implements Function0 {
         final boolean enabled;

         EnableTripDetectionTask(boolean enable) {
            super(0);
            enabled = enable;
         }

         public final void execute() {
            DrivingNative.this.nativeEnableTripDetection(enabled);
         }

         @Override
         public Object invoke() {
            this.execute();
            return Unit.INSTANCE;
         }
      }
      this.nativeHandlerThread.post(new EnableTripDetectionTask(enable));
   }

   /**
    * Reads native state on the caller's thread without waiting for queued tasks, so the result may
    * not yet reflect commands still waiting on the worker thread.
    */
   public final int getDetectorState() {
      return this.nativeGetDetectorState();
   }

   /**
    * Reads the native value directly; a setDeveloperMode call that is still queued is not visible
    * here yet.
    */
   public final boolean getDeveloperMode() {
      return this.nativeGetDeveloperMode();
   }

   public final DrivingInterface getDrivingInterface() {
      return this.drivingInterface;
   }

   public final NativeHandlerThread getNativeHandlerThread() {
      return this.nativeHandlerThread;
   }

   public final PlatformInterface getPlatformInterface() {
      return this.platformInterface;
   }

   /**
    * Like the other getters here, this returns immediately with whatever native code holds right
    * now.
    */
   public final double getTripDrivenDistance() {
      return this.nativeGetTripDrivenDistance();
   }

   public final double getTripStartTime() {
      return this.nativeGetTripStartTime();
   }

   public final int getTripState() {
      return this.nativeGetTripState();
   }

   /**
    * Calls native code directly on the caller's thread, while GPS samples are queued, so
    * accelerometer and GPS samples can reach native code in a different order from the calls.
    */
   public final void inputAccData(double timestamp, double acc_x, double acc_y, double acc_z) {
      this.nativeInputAccData(timestamp, acc_x, acc_y, acc_z);
   }

   /**
    * Direct call on the caller's thread, like the accelerometer input.
    */
   public final void inputAltitudeData(double timestamp, double altitude, double pressure) {
      this.nativeInputAltitudeData(timestamp, altitude, pressure);
   }

   /**
    * Unlike the accelerometer, gyro and magnetometer inputs, GPS samples go through the worker
    * queue; all eight values are copied into the task when this method is called.
    */
   public final void inputGPSData(double timestamp, double latitude, double longitude, double altitude, double hAccuracy, double vAccuracy, double speed, double course) {

      class InputGPSDataTask extends Lambda implements Function0 {
         final double timestamp;
         final double latitude;
         final double longitude;
         final double altitude;
         final double horizontalAccuracy;
         final double verticalAccuracy;
         final double speed;
         final double course;

         public InputGPSDataTask(double timestamp, double latitude, double longitude, double altitude, double hAccuracy, double vAccuracy, double speed, double course) {
            super(0);
            this.timestamp = timestamp;
            this.latitude = latitude;
            this.longitude = longitude;
            this.altitude = altitude;
            this.horizontalAccuracy = hAccuracy;
            this.verticalAccuracy = vAccuracy;
            this.speed = speed;
            this.course = course;
         }

         public final void execute() {

            DrivingNative.this.nativeInputGPSData(this.timestamp, this.latitude, this.longitude, this.altitude, this.horizontalAccuracy, this.verticalAccuracy, this.speed, this.course);
         }

         @Override
         public Object invoke() {
            this.execute();
            return Unit.INSTANCE;
         }
      }
      this.nativeHandlerThread.post(new InputGPSDataTask(timestamp, latitude, longitude, altitude, hAccuracy, vAccuracy, speed, course));
   }

   /**
    * Direct, unqueued call on the caller's thread.
    */
   public final void inputGyroData(double timestamp, double rValue, double pValue, double yValue) {
      this.nativeInputGyroData(timestamp, rValue, pValue, yValue);
   }

   /**
    * Direct, unqueued call on the caller's thread.
    */
   public final void inputMagnetometerData(double timestamp, double mx, double my, double mz) {
      this.nativeInputMagnetometerData(timestamp, mx, my, mz);
   }

   /**
    * Queued like GPS input; the five activity values are copied when the task is created and
    * passed in the same order.
    */
   public final void inputMotionActivityData(double timestamp, double stationary, double walking, double running, double automotive, double cycling) {

      class InputMotionActivityDataTask extends Lambda implements Function0 {
         final double timestamp;
         final double stationary;
         final double walking;
         final double running;
         final double automotive;
         final double cycling;

         public InputMotionActivityDataTask(double timestamp, double stationary, double walking, double running, double automotive, double cycling) {
            super(0);
            this.timestamp = timestamp;
            this.stationary = stationary;
            this.walking = walking;
            this.running = running;
            this.automotive = automotive;
            this.cycling = cycling;
         }

         public final void execute() {

            DrivingNative.this.nativeInputMotionActivityData(this.timestamp, this.stationary, this.walking, this.running, this.automotive, this.cycling);
         }

         @Override
         public Object invoke() {
            this.execute();
            return Unit.INSTANCE;
         }
      }
      this.nativeHandlerThread.post(new InputMotionActivityDataTask(timestamp, stationary, walking, running, automotive, cycling));
   }

   /**
    * Direct call on the caller's thread; note the argument order (steps first, then timestamp).
    */
   public final void inputPedometerData(int steps, double timestamp) {
      this.nativeInputPedometerData(steps, timestamp);
   }

   public final boolean isTripStarted() {
      return this.nativeIsTripStarted();
   }

   /**
    * Queued, so a manual end runs only after any inputs and commands already waiting on the worker
    * thread.
    */
   public final void manualEndTrip() {


      class ManualEndTripTask extends Lambda implements Function0 {
         public ManualEndTripTask() {
            super(0);
         }

         public final void execute() {

            DrivingNative.this.nativeManualEndTrip();
         }

         @Override
         public Object invoke() {
            this.execute();
            return Unit.INSTANCE;
         }
      }
      this.nativeHandlerThread.post(new ManualEndTripTask());
   }

   /**
    * Queued behind earlier tasks, like every manual trip command.
    */
   public final void manualStartTrip() {


      class ManualStartTripTask extends Lambda implements Function0 {
         public ManualStartTripTask() {
            super(0);
         }

         public final void execute() {

            DrivingNative.this.nativeManualStartTrip();
         }

         @Override
         public Object invoke() {
            this.execute();
            return Unit.INSTANCE;
         }
      }
      this.nativeHandlerThread.post(new ManualStartTripTask());
   }

   /**
    * Queued behind earlier tasks; it reaches a native entry point separate from manualStartTrip.
    */
   public final void manualStartTripWithManualEnd() {


      class ManualStartTripWithManualEndTask extends Lambda implements Function0 {
         public ManualStartTripWithManualEndTask() {
            super(0);
         }

         public final void execute() {

            DrivingNative.this.nativeManualStartTripWithManualEnd();
         }

         @Override
         public Object invoke() {
            this.execute();
            return Unit.INSTANCE;
         }
      }
      this.nativeHandlerThread.post(new ManualStartTripWithManualEndTask());
   }

   /**
    * Queued; getDeveloperMode reads native state directly and will not see this value until the
    * task has run.
    */
   public final void setDeveloperMode(boolean value) {

      class DeveloperModeTask extends Lambda implements Function0 {
         final boolean value;

         public DeveloperModeTask(boolean value) {
            super(0);
            this.value = value;
         }

         public final void execute() {

            DrivingNative.this.nativeSetDeveloperMode(this.value);
         }

         @Override
         public Object invoke() {
            this.execute();
            return Unit.INSTANCE;
         }
      }
      this.nativeHandlerThread.post(new DeveloperModeTask(value));
   }

   /**
    * The int goes through unchanged; the init task instead derives its level from LibSettings via
    * toInt.
    */
   public final void setLoggingLevel(int level) {

      class SetLoggingLevelTask extends Lambda implements Function0 {
         final int level;

         public SetLoggingLevelTask(int level) {
            super(0);
            this.level = level;
         }

         public final void execute() {

            DrivingNative.this.nativeSetLoggingLevel(this.level);
         }

         @Override
         public Object invoke() {
            this.execute();
            return Unit.INSTANCE;
         }
      }
      this.nativeHandlerThread.post(new SetLoggingLevelTask(level));
   }

   /**
    * The value is passed unchanged to nativeSetRoadLimit on the worker thread.
    */
   public final void setRoadLimit(double limitInMps) {


      class SetRoadLimitTask extends Lambda implements Function0 {
         final double limitInMps;

         SetRoadLimitTask(double limitInMps) {
            super(0);
            this.limitInMps = limitInMps;
         }

         public final void execute() {
            DrivingNative.this.nativeSetRoadLimit(this.limitInMps);

         }

         @Override
         public Object invoke() {
            this.execute();
            return Unit.INSTANCE;
         }
      }
      this.nativeHandlerThread.post(new SetRoadLimitTask(limitInMps));
   }

   /**
    * Queued; applies to native code only after earlier tasks have run.
    */
   public final void setSimulationEnabled(boolean enabled) {


      class SetSimulationEnabledTask extends Lambda implements Function0 {
         final boolean enabled;

         SetSimulationEnabledTask(boolean enabled) {
            super(0);
            this.enabled = enabled;
         }

         public final void execute() {
            DrivingNative.this.nativeSetSimulationEnabled(this.enabled);

         }

         @Override
         public Object invoke() {
            this.execute();
            return Unit.INSTANCE;
         }
      }
      this.nativeHandlerThread.post(new SetSimulationEnabledTask(enabled));
   }

   /**
    * Also called from applyConfig with the configuration's stepsIgnoreTimeSeconds.
    */
   public final void setStepsIgnoreTime(int stepsIgnoreTime) {


      class SetStepsIgnoreTimeTask extends Lambda implements Function0 {
         final int stepsIgnoreTime;

         public SetStepsIgnoreTimeTask(int stepsIgnoreTime) {
            super(0);
            this.stepsIgnoreTime = stepsIgnoreTime;
         }

         public final void execute() {
            DrivingNative.this.nativeSetStepsIgnoreTime(this.stepsIgnoreTime);

         }

         @Override
         public Object invoke() {
            this.execute();
            return Unit.INSTANCE;
         }
      }
      this.nativeHandlerThread.post(new SetStepsIgnoreTimeTask(stepsIgnoreTime));
   }

   /**
    * The seconds value is passed unchanged to native code on the worker thread.
    */
   public final void setTailgatingTimeDistance(double timeInSeconds) {


      class SetTailgatingTimeDistanceTask extends Lambda implements Function0 {
         final double timeInSeconds;

         SetTailgatingTimeDistanceTask(double timeInSeconds) {
            super(0);
            this.timeInSeconds = timeInSeconds;
         }

         public final void execute() {
            DrivingNative.this.nativeSetTailgatingTimeDistance(this.timeInSeconds);

         }

         @Override
         public Object invoke() {
            this.execute();
            return Unit.INSTANCE;
         }
      }
      this.nativeHandlerThread.post(new SetTailgatingTimeDistanceTask(timeInSeconds));
   }

   /**
    * Also called from applyConfig with the configuration's tripEndTimeoutSeconds.
    */
   public final void setTripEndTimeout(double timeoutSeconds) {


      class SetTripEndTimeoutTask extends Lambda implements Function0 {
         final double timeoutSeconds;

         SetTripEndTimeoutTask(double timeoutSeconds) {
            super(0);
            this.timeoutSeconds = timeoutSeconds;
         }

         public final void execute() {
            DrivingNative.this.nativeSetTripEndTimeout(this.timeoutSeconds);

         }

         @Override
         public Object invoke() {
            this.execute();
            return Unit.INSTANCE;
         }
      }
      this.nativeHandlerThread.post(new SetTripEndTimeoutTask(timeoutSeconds));
   }

   /**
    * Only the criteria reference is captured, so its two getters are read on the worker thread
    * when the task runs, not at call time.
    */
   public final void setTripValidityCriteria(TripValidityCriteria criteria) {
      Intrinsics.checkNotNullParameter(criteria, "criteria");


      class SetTripValidityCriteriaTask extends Lambda implements Function0 {
         final TripValidityCriteria criteria;

         SetTripValidityCriteriaTask(TripValidityCriteria criteria) {
            super(0);
            this.criteria = criteria;
         }

         public final void execute() {
            // Sends the duration in seconds and the length in meters, the same two values
            // nativeInit receives at startup.
            DrivingNative.this.nativeSetTripValidityCriteria(this.criteria.getMinimalTripDurationSeconds(), this.criteria.getMinimalTripLengthMeters());

         }

         @Override
         public Object invoke() {
            this.execute();
            return Unit.INSTANCE;
         }
      }
      this.nativeHandlerThread.post(new SetTripValidityCriteriaTask(criteria));
   }

   /**
    * Used both by callers and by the vehicle-settings observer; the object reference itself is
    * passed to native code.
    */
   public final void setVehicleSettings(VehicleSettings vehicleSettings) {
      Intrinsics.checkNotNullParameter(vehicleSettings, "vehicleSettings");

      class SetVehicleSettingsTask extends Lambda implements Function0{
         final VehicleSettings vehicleSettings;

         public SetVehicleSettingsTask(VehicleSettings vehicleSettings) {
            super(0);
            this.vehicleSettings = vehicleSettings;
         }

         public final void execute() {

            DrivingNative.this.nativeSetVehicleSettings(this.vehicleSettings);
         }

         @Override
         public Object invoke() {
            this.execute();
            return Unit.INSTANCE;
         }
      }
      this.nativeHandlerThread.post(new SetVehicleSettingsTask(vehicleSettings));
   }

   public static final class Companion {


      private Companion() {
      }

      /**
       * Only delegates to the private constructor; the static Companion field is built through it
       * with a null marker.
       */
      public Companion(DefaultConstructorMarker constructorMarker) {
         this();
      }
   }
}
