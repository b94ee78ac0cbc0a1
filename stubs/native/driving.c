/*
 * Stand-in for the trip engine library libDriving (native methods of jni/DrivingNative,
 * core/common/TripDataHash.nativeGetSalt and licensing/LicenseProvider.nativeGetKey).
 *
 * A plain trip engine: it keeps the state and settings its getters report, sums the distance
 * between successive GPS fixes (from the last fix before the start) while a trip runs, and on a
 * manual start or end calls DrivingInterface.tripDidStart / tripDidEnd + finalTripData and
 * PlatformInterface.sendReport. It detects no trips by itself and records no events or segments
 * (empty arrays are sent). A trip started with automatic end ends after tripEndTimeout seconds
 * without a moving fix. The Java classes, members and descriptors it uses are its JNI contract.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdarg.h>
#include <string.h>
#include <time.h>

/* HMAC key of TripDataHash; the stand-in trip server shares it. */
#define TRIP_DATA_HASH_SALT "standin-trip-data-salt-7f3c1a"

/*
 * Licence verification key: base64 DER X.509 RSA public key. Its private half was discarded when
 * the pair was generated, so no licence can verify against it.
 */
#define LICENSE_PUBLIC_KEY \
    "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA/lsSEpuHDLsnQ6/ieGqbHh+v9Tse1AF9gpv2DDy3lZHIU9UK" \
    "LQtf6dmNAWwS1hTvhe1aTvS5G+k38U4jkrczURwRNfD27O3A1PiViEJG4rgugd2IzUVkfTbH48ux81YM8JttomkdrkWJ" \
    "6lm3PForGC3hnstsV+N4tIj/hbSLL6QEBVN+98jVuB/zpFva/sJxf0wkeA6kSgUYwsNXs3x6U/IjBKYKd3LimemZhxYm" \
    "Gi78e0fmrO/SzMzKSM3zg2FfYOJBEgTvxvYJcPRnQZ/JF4xZrCeCzzEjmrMMC6WbV3lazKVmVIVolWQoIggU4ivLIld0" \
    "chWOa+m8P3pPns1F+QIDAQAB"

#define EARTH_RADIUS_M 6371008.8
#define MOVING_SPEED_MS 1.0            /* a fix faster than this counts as moving */
#define DEFAULT_TRIP_END_TIMEOUT_S 300.0

enum { DETECTOR_DISORIENTED, DETECTOR_HAS_GRAVITY, DETECTOR_ORIENTED };
enum { TRIP_NOT_STARTED, TRIP_POSSIBLY_STARTED, TRIP_STARTED };
enum { REASON_AUTOMATIC, REASON_MANUAL };

typedef struct { int valid; double t, lat, lon, alt, hAcc, speed, course; } Fix;

static struct {
    jobject platform, driving, vehicleSettings;  /* global refs */
    int detectorState, tripState, started, manualEnd;
    double startTime, distance, lastMovingTime;
    Fix lastFix, lastTripFix;
    /* settings kept as given */
    int minDuration, minDistance, saveLocalTrips, detectionEnabled, developerMode, loggingLevel;
    int simulationEnabled, dashcamEnabled, dashcamForAI, stepsIgnoreTime;
    double tripEndTimeout, roadLimit, tailgatingTime;
    /* last sensor inputs */
    double acc[3], gyro[3], mag[3], relAltitude, pressure, activity[5];
    int steps;
} E = { .tripEndTimeout = DEFAULT_TRIP_END_TIMEOUT_S };

/* Getters run on the caller's thread while the handler thread changes the state. */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
#define LOCKED(stmt) do { pthread_mutex_lock(&lock); stmt; pthread_mutex_unlock(&lock); } while (0)

#define NATIVE(ret, cls, name) JNIEXPORT ret JNICALL Java_com_brilabex_driving_##cls##_##name
#define ENGINE(ret, name) NATIVE(ret, jni_DrivingNative, name)

static double now_s(void) {
    struct timespec ts;
    clock_gettime(CLOCK_REALTIME, &ts);
    return ts.tv_sec + ts.tv_nsec / 1e9;
}

static double haversine_m(double lat1, double lon1, double lat2, double lon2) {
    double r = M_PI / 180, dLat = (lat2 - lat1) * r, dLon = (lon2 - lon1) * r;
    double a = sin(dLat / 2) * sin(dLat / 2) + cos(lat1 * r) * cos(lat2 * r) * sin(dLon / 2) * sin(dLon / 2);
    return 2 * EARTH_RADIUS_M * atan2(sqrt(a), sqrt(1 - a));
}

static void call_void(JNIEnv *env, jobject target, const char *name, const char *sig, ...) {
    if (target == NULL || (*env)->ExceptionCheck(env)) return;
    jclass c = (*env)->GetObjectClass(env, target);
    jmethodID m = (*env)->GetMethodID(env, c, name, sig);
    if (m == NULL) return;
    va_list args;
    va_start(args, sig);
    (*env)->CallVoidMethodV(env, target, m, args);
    va_end(args);
}

static void set_float(JNIEnv *env, jclass c, jobject o, const char *name, double v) {
    if (v >= 0) (*env)->CallVoidMethod(env, o, (*env)->GetMethodID(env, c, name, "(F)V"), (jfloat) v);
}

/* android.location.Location of a fix ("gps", no coordinates when there was no fix yet). */
static jobject new_location(JNIEnv *env, Fix f) {
    jclass c = (*env)->FindClass(env, "android/location/Location");
    if (c == NULL) return NULL;
    jobject o = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "(Ljava/lang/String;)V"),
                                  (*env)->NewStringUTF(env, "gps"));
    if (o == NULL || !f.valid) return o;
    (*env)->CallVoidMethod(env, o, (*env)->GetMethodID(env, c, "setLatitude", "(D)V"), f.lat);
    (*env)->CallVoidMethod(env, o, (*env)->GetMethodID(env, c, "setLongitude", "(D)V"), f.lon);
    (*env)->CallVoidMethod(env, o, (*env)->GetMethodID(env, c, "setAltitude", "(D)V"), f.alt);
    (*env)->CallVoidMethod(env, o, (*env)->GetMethodID(env, c, "setTime", "(J)V"), (jlong) (f.t * 1000));
    set_float(env, c, o, "setAccuracy", f.hAcc);
    set_float(env, c, o, "setSpeed", f.speed);
    set_float(env, c, o, "setBearing", f.course);
    return (*env)->ExceptionCheck(env) ? NULL : o;
}

static jobject new_date(JNIEnv *env, double seconds) {
    jclass c = (*env)->FindClass(env, "java/util/Date");
    return (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "(J)V"), (jlong) (seconds * 1000));
}

static jobjectArray empty_array(JNIEnv *env, const char *cls) {
    jclass c = (*env)->FindClass(env, cls);
    return c == NULL ? NULL : (*env)->NewObjectArray(env, 0, c, NULL);
}

static void start_trip(JNIEnv *env, int manualEnd) {
    double t = now_s();
    Fix fix;
    int startedNow = 0;
    LOCKED(if (!E.started) {
        E.started = 1; E.manualEnd = manualEnd; E.tripState = TRIP_STARTED;
        E.startTime = E.lastMovingTime = t; E.distance = 0; E.lastTripFix = E.lastFix;
        fix = E.lastFix; startedNow = 1;
    });
    if (!startedNow) return;
    jobject location = new_location(env, fix);
    if (location != NULL) call_void(env, E.driving, "tripDidStart", "(DLandroid/location/Location;)V", t, location);
}

/* Ends the running trip now and hands its report to the SDK. */
static void end_trip(JNIEnv *env, int endReason) {
    double t = now_s(), start, distance;
    int valid, endedNow = 0;
    Fix fix;
    LOCKED(if (E.started) {
        E.started = 0; E.tripState = TRIP_NOT_STARTED;
        start = E.startTime; distance = E.distance; fix = E.lastFix; endedNow = 1;
        valid = t - start >= E.minDuration && distance >= E.minDistance;
    });
    if (!endedNow) return;
    jobject location = new_location(env, fix);
    if (location == NULL) return;
    call_void(env, E.driving, "tripDidEnd", "(DLandroid/location/Location;)V", t, location);

    jclass reportClass = (*env)->FindClass(env, "com/brilabex/driving/data/TripReport");
    jobjectArray segments = empty_array(env, "com/brilabex/driving/trips/TripSegment");
    jobjectArray events = empty_array(env, "com/brilabex/driving/data/TripEvent");
    if (reportClass == NULL || segments == NULL || events == NULL) return;
    jmethodID ctor = (*env)->GetMethodID(env, reportClass, "<init>",
        "(Ljava/util/Date;Ljava/util/Date;DII[Lcom/brilabex/driving/trips/TripSegment;[Lcom/brilabex/driving/data/TripEvent;D)V");
    if (ctor == NULL) return;
    jobject report = (*env)->NewObject(env, reportClass, ctor, new_date(env, start), new_date(env, t), distance,
                                       (jint) REASON_MANUAL, (jint) endReason, segments, events, valid ? 1.0 : 0.0);
    if (report == NULL) return;
    call_void(env, E.driving, "finalTripData", "(Lcom/brilabex/driving/data/TripReport;)V", report);
    call_void(env, E.platform, "sendReport", "(Lcom/brilabex/driving/data/TripReport;)V", report);
}

static void set_detector_state(JNIEnv *env, int from, int to) {
    int changed = 0;
    LOCKED(if (E.detectorState == from) { E.detectorState = to; changed = 1; });
    if (changed) call_void(env, E.driving, "detectorStateChanged", "(I)V", (jint) to);
}

static void replace_global(JNIEnv *env, jobject *ref, jobject value) {
    if (*ref != NULL) (*env)->DeleteGlobalRef(env, *ref);
    *ref = value == NULL ? NULL : (*env)->NewGlobalRef(env, value);
}

/* ---- lifecycle ---- */

ENGINE(void, nativeInit)(JNIEnv *env, jobject self, jobject platform, jobject driving, jobject vehicleSettings,
                         jint minDuration, jint minDistance, jboolean saveLocalTrips) {
    replace_global(env, &E.platform, platform);
    replace_global(env, &E.driving, driving);
    replace_global(env, &E.vehicleSettings, vehicleSettings);
    LOCKED(E.minDuration = minDuration; E.minDistance = minDistance; E.saveLocalTrips = saveLocalTrips);
}

ENGINE(void, nativeDestroy)(JNIEnv *env, jobject self) {
    replace_global(env, &E.platform, NULL);
    replace_global(env, &E.driving, NULL);
    replace_global(env, &E.vehicleSettings, NULL);
    LOCKED(E.started = 0; E.tripState = TRIP_NOT_STARTED; E.detectorState = DETECTOR_DISORIENTED;
           E.distance = 0; E.lastFix.valid = 0; E.lastTripFix.valid = 0);
}

/* ---- commands ---- */

ENGINE(void, nativeManualStartTrip)(JNIEnv *env, jobject self) { start_trip(env, 0); }
ENGINE(void, nativeManualStartTripWithManualEnd)(JNIEnv *env, jobject self) { start_trip(env, 1); }
ENGINE(void, nativeManualEndTrip)(JNIEnv *env, jobject self) { end_trip(env, REASON_MANUAL); }

/* ---- getters ---- */

ENGINE(jint, nativeGetDetectorState)(JNIEnv *env, jobject self) { jint v; LOCKED(v = E.detectorState); return v; }
ENGINE(jint, nativeGetTripState)(JNIEnv *env, jobject self) { jint v; LOCKED(v = E.tripState); return v; }
ENGINE(jboolean, nativeIsTripStarted)(JNIEnv *env, jobject self) { jboolean v; LOCKED(v = E.started); return v; }
ENGINE(jdouble, nativeGetTripStartTime)(JNIEnv *env, jobject self) { jdouble v; LOCKED(v = E.startTime); return v; }
ENGINE(jdouble, nativeGetTripDrivenDistance)(JNIEnv *env, jobject self) { jdouble v; LOCKED(v = E.distance); return v; }
ENGINE(jboolean, nativeGetDeveloperMode)(JNIEnv *env, jobject self) { jboolean v; LOCKED(v = E.developerMode); return v; }

/* ---- settings ---- */

ENGINE(void, nativeSetTripValidityCriteria)(JNIEnv *env, jobject self, jint minDuration, jint minDistance) {
    LOCKED(E.minDuration = minDuration; E.minDistance = minDistance);
}
ENGINE(void, nativeSetTripEndTimeout)(JNIEnv *env, jobject self, jdouble s) { LOCKED(E.tripEndTimeout = s); }
ENGINE(void, nativeSetStepsIgnoreTime)(JNIEnv *env, jobject self, jint s) { LOCKED(E.stepsIgnoreTime = s); }
ENGINE(void, nativeSetVehicleSettings)(JNIEnv *env, jobject self, jobject vs) { replace_global(env, &E.vehicleSettings, vs); }
ENGINE(void, nativeSetRoadLimit)(JNIEnv *env, jobject self, jdouble limit) { LOCKED(E.roadLimit = limit); }
ENGINE(void, nativeSetTailgatingTimeDistance)(JNIEnv *env, jobject self, jdouble s) { LOCKED(E.tailgatingTime = s); }
ENGINE(void, nativeSetLoggingLevel)(JNIEnv *env, jobject self, jint level) { LOCKED(E.loggingLevel = level); }
ENGINE(void, nativeSetDeveloperMode)(JNIEnv *env, jobject self, jboolean on) { LOCKED(E.developerMode = on); }
ENGINE(void, nativeSetSimulationEnabled)(JNIEnv *env, jobject self, jboolean on) { LOCKED(E.simulationEnabled = on); }
ENGINE(void, nativeEnableTripDetection)(JNIEnv *env, jobject self, jboolean on) { LOCKED(E.detectionEnabled = on); }
ENGINE(void, nativeEnableDashcam)(JNIEnv *env, jobject self, jboolean on, jboolean forAI) {
    LOCKED(E.dashcamEnabled = on; E.dashcamForAI = forAI);
}

/* ---- sensor input ---- */

ENGINE(void, nativeInputGPSData)(JNIEnv *env, jobject self, jdouble t, jdouble lat, jdouble lon, jdouble alt,
                                 jdouble hAcc, jdouble vAcc, jdouble speed, jdouble course) {
    Fix fix = { 1, t, lat, lon, alt, hAcc, speed, course };
    int inTrip, timedOut = 0;
    double distance;
    LOCKED(
        E.lastFix = fix;
        inTrip = E.started;
        if (inTrip) {
            if (E.lastTripFix.valid) E.distance += haversine_m(E.lastTripFix.lat, E.lastTripFix.lon, lat, lon);
            E.lastTripFix = fix;
            /* the timeout runs on the fixes' clock (replayed fixes carry old times) */
            if (speed > MOVING_SPEED_MS || t < E.lastMovingTime) E.lastMovingTime = t;
            timedOut = !E.manualEnd && t - E.lastMovingTime >= E.tripEndTimeout;
            distance = E.distance;
        });
    if (!inTrip) return;
    call_void(env, E.driving, "distanceDrivenUpdated", "(D)V", distance);
    if (timedOut) end_trip(env, REASON_AUTOMATIC);
}

ENGINE(void, nativeInputAccData)(JNIEnv *env, jobject self, jdouble t, jdouble x, jdouble y, jdouble z) {
    LOCKED(E.acc[0] = x; E.acc[1] = y; E.acc[2] = z);
    set_detector_state(env, DETECTOR_DISORIENTED, DETECTOR_HAS_GRAVITY);
}

ENGINE(void, nativeInputGyroData)(JNIEnv *env, jobject self, jdouble t, jdouble r, jdouble p, jdouble y) {
    LOCKED(E.gyro[0] = r; E.gyro[1] = p; E.gyro[2] = y);
    set_detector_state(env, DETECTOR_HAS_GRAVITY, DETECTOR_ORIENTED);
}

ENGINE(void, nativeInputMagnetometerData)(JNIEnv *env, jobject self, jdouble t, jdouble x, jdouble y, jdouble z) {
    LOCKED(E.mag[0] = x; E.mag[1] = y; E.mag[2] = z);
}

ENGINE(void, nativeInputAltitudeData)(JNIEnv *env, jobject self, jdouble t, jdouble relAltitude, jdouble pressure) {
    LOCKED(E.relAltitude = relAltitude; E.pressure = pressure);
}

ENGINE(void, nativeInputMotionActivityData)(JNIEnv *env, jobject self, jdouble t, jdouble stationary,
                                            jdouble walking, jdouble running, jdouble automotive, jdouble cycling) {
    LOCKED(E.activity[0] = stationary; E.activity[1] = walking; E.activity[2] = running;
           E.activity[3] = automotive; E.activity[4] = cycling);
}

ENGINE(void, nativeInputPedometerData)(JNIEnv *env, jobject self, jint steps, jdouble t) { LOCKED(E.steps = steps); }

/* ---- keys ---- */

NATIVE(jstring, core_common_TripDataHash, nativeGetSalt)(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, TRIP_DATA_HASH_SALT);
}

NATIVE(jstring, licensing_LicenseProvider, nativeGetKey)(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, LICENSE_PUBLIC_KEY);
}
