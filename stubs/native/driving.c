/*
 * Stand-in for the trip engine library libDriving (native methods of jni/DrivingNative,
 * core/common/TripDataHash.nativeGetSalt and licensing/LicenseProvider.nativeGetKey).
 *
 * A plain trip engine: it keeps the state and settings its getters report, sums the distance
 * between successive GPS fixes (from the last fix before the start) while a trip runs, and on a
 * manual start or end calls DrivingInterface.tripDidStart / tripDidEnd + finalTripData and
 * PlatformInterface.sendReport. With detection on, a fix faster than DETECTION_SPEED_MS while idle
 * starts a trip (tripPossiblyStarted, then tripDidStart). A trip started with automatic end ends
 * after tripEndTimeout seconds without a moving fix, stamped at its last moving fix. While a trip
 * runs the platform sends the sensors it supports and high-precision GPS; a fix faster than the
 * road limit starts a Speeding event, the first one at or below it ends it. An ended trip below the
 * validity criteria is discarded (tripDiscarded, no report); otherwise its fixes (one segment) and
 * events go into the report and, with local trips on, into <storage>/<start second>.meta, .gps,
 * .segment and .events as TripFileReader reads them. The Java classes, members and descriptors it
 * uses are its JNI contract.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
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
#define DETECTION_SPEED_MS 5.0         /* an idle fix faster than this starts a detected trip */
#define SPEEDING_CODE 5                /* TripEventType.Speeding */
#define LOCAL_TRIP_VERSION 3
#define DEFAULT_TRIP_END_TIMEOUT_S 300.0

enum { DETECTOR_DISORIENTED, DETECTOR_HAS_GRAVITY, DETECTOR_ORIENTED };
enum { TRIP_NOT_STARTED, TRIP_POSSIBLY_STARTED, TRIP_STARTED };
enum { REASON_AUTOMATIC, REASON_MANUAL };
enum { DISCARD_TOO_SHORT, DISCARD_TOO_FEW_METERS };

typedef struct { int valid; double t, lat, lon, alt, hAcc, speed, course, vAcc; } Fix;
typedef struct { int code; double start, end, lat, lon, value; } Event;

static struct {
    jobject platform, driving, vehicleSettings;  /* global refs */
    int detectorState, tripState, started, manualEnd, startReason;
    double startTime, distance, lastMovingTime;
    Fix lastFix, lastTripFix;
    /* the running trip's fixes and events; speeding is the open Speeding event's index + 1 */
    Fix *fixes;
    Event *events;
    int nFixes, nEvents, speeding;
    char storagePath[1024];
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

static jobject new_event(JNIEnv *env, int index, Event e) {
    jclass c = (*env)->FindClass(env, "com/brilabex/driving/data/TripEvent");
    if (c == NULL) return NULL;
    return (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "(IILjava/util/Date;Ljava/util/Date;DDD)V"),
                             (jint) index, (jint) e.code, new_date(env, e.start), new_date(env, e.end), e.lat, e.lon, e.value);
}

static int call_bool(JNIEnv *env, jobject target, const char *name) {
    if (target == NULL || (*env)->ExceptionCheck(env)) return 0;
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, target), name, "()Z");
    return m != NULL && (*env)->CallBooleanMethod(env, target, m);
}

/* What the platform sends while a trip runs, where it says it is supported: query, start, stop. */
static const char *const TRIP_SENSORS[][3] = {
    { "isAccelerometerSupported", "startSendingSensorData", "stopSendingSensorData" },
    { "isPedometerSupported", "startSendingSteps", "stopSendingSteps" },
    { "isAltitudeSupported", "startSendingAltitudeData", "stopSendingAltitudeData" },
    { "isMagnetometerSupported", "startSendingMagnetometerData", "stopSendingMagnetometerData" },
};

static void trip_sensors(JNIEnv *env, int on) {
    if (on) call_void(env, E.platform, "setHighPrecisionGps", "()V");
    for (size_t i = 0; i < sizeof TRIP_SENSORS / sizeof TRIP_SENSORS[0]; i++)
        if (call_bool(env, E.platform, TRIP_SENSORS[i][0])) call_void(env, E.platform, TRIP_SENSORS[i][on ? 1 : 2], "()V");
    if (!on) call_void(env, E.platform, "setLowPrecisionGps", "()V");
}

/* Room for one more element: an array grows to the next power of two; NULL when memory runs out. */
static void *grow(void *array, int count, size_t size) {
    if (count > 0 && (count & (count - 1)) != 0) return array;
    return realloc(array, (count > 0 ? 2 * count : 1) * size);
}

/* The caller holds the lock. */
static void add_fix(Fix f) {
    Fix *fixes = grow(E.fixes, E.nFixes, sizeof f);
    if (fixes != NULL) { E.fixes = fixes; E.fixes[E.nFixes++] = f; }
}

/* An ended trip, taken out of the engine's state. */
typedef struct { double start, end, distance; int startReason, endReason; Fix *fixes; Event *events; int nFixes, nEvents; } Trip;

/* The trip's fixes as one TripSegment. */
static jobject new_segment(JNIEnv *env, const Trip *trip) {
    jclass listClass = (*env)->FindClass(env, "java/util/ArrayList");
    jclass c = (*env)->FindClass(env, "com/brilabex/driving/trips/TripSegment");
    if (listClass == NULL || c == NULL) return NULL;
    jobject list = (*env)->NewObject(env, listClass, (*env)->GetMethodID(env, listClass, "<init>", "()V"));
    jmethodID add = (*env)->GetMethodID(env, listClass, "add", "(Ljava/lang/Object;)Z");
    for (int i = 0; i < trip->nFixes; i++) {
        jobject location = new_location(env, trip->fixes[i]);
        if (list == NULL || location == NULL) return NULL;
        (*env)->CallBooleanMethod(env, list, add, location);
        (*env)->DeleteLocalRef(env, location);
    }
    return (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "(Ljava/util/Date;Ljava/util/Date;DLjava/util/List;)V"),
                             new_date(env, trip->start), new_date(env, trip->end), trip->distance, list);
}

/* VehicleSettings as the meta file keeps it: getter and descriptor of each of its eight Ints. */
static const char *const VEHICLE_FIELDS[][2] = {
    { "getVehicleType", "()Lcom/brilabex/driving/VehicleType;" }, { "getFuelType", "()Lcom/brilabex/driving/FuelType;" },
    { "getAxles", "()I" }, { "getHazmat", "()Z" }, { "getLengthMm", "()I" }, { "getMaxSpeedKph", "()I" },
    { "getTrailers", "()I" }, { "getWeightKg", "()I" },
};

static jint vehicle_field(JNIEnv *env, const char *name, const char *sig) {
    jobject vs = E.vehicleSettings;
    jmethodID m = vs == NULL ? NULL : (*env)->GetMethodID(env, (*env)->GetObjectClass(env, vs), name, sig);
    if (m == NULL) return 0;
    if (sig[2] == 'I') return (*env)->CallIntMethod(env, vs, m);
    if (sig[2] == 'Z') return (*env)->CallBooleanMethod(env, vs, m);
    jobject value = (*env)->CallObjectMethod(env, vs, m);  /* an enum: its ordinal */
    return value == NULL ? 0 : (*env)->CallIntMethod(env, value,
        (*env)->GetMethodID(env, (*env)->GetObjectClass(env, value), "ordinal", "()I"));
}

/* The local trip files are little-endian, as the hosts this runs on are. */
static void put_int(FILE *f, int32_t v) { fwrite(&v, sizeof v, 1, f); }
static void put_doubles(FILE *f, const double *v, size_t n) { fwrite(v, sizeof *v, n, f); }
static void put_fix(FILE *f, Fix x) {
    double v[] = { x.t, x.lat, x.lon, x.hAcc, x.alt, x.vAcc, x.speed, x.course };
    put_doubles(f, v, 8);
}

static FILE *trip_file(long long name, const char *ext) {
    char path[sizeof E.storagePath + 32];
    snprintf(path, sizeof path, "%s%lld.%s", E.storagePath, name, ext);
    return fopen(path, "wb");
}

/* Writes the trip where TripFileReader reads it; the meta file last, as it lists the trip. */
static void write_local_trip(JNIEnv *env, const Trip *trip) {
    long long name = (jlong) (trip->start * 1000) / 1000;  /* the start second, as TripReporter names it */
    FILE *f;
    if ((f = trip_file(name, "gps")) != NULL) {
        for (int i = 0; i < trip->nFixes; i++) put_fix(f, trip->fixes[i]);
        fclose(f);
    }
    if ((f = trip_file(name, "segment")) != NULL) {
        double v[] = { trip->start, trip->end, trip->distance };
        put_doubles(f, v, 3);
        put_int(f, 0);
        put_int(f, trip->nFixes);
        fclose(f);
    }
    if ((f = trip_file(name, "events")) != NULL) {
        for (int i = 0; i < trip->nEvents; i++) {
            Event e = trip->events[i];
            double v[] = { e.start, e.end, e.lat, e.lon, e.value };
            put_int(f, e.code);
            put_doubles(f, v, 5);
        }
        fclose(f);
    }
    if ((f = trip_file(name, "meta")) == NULL) return;
    Fix none = { 0 }, first = trip->nFixes > 0 ? trip->fixes[0] : none, last = trip->nFixes > 0 ? trip->fixes[trip->nFixes - 1] : none;
    Fix southWest = first, northEast = first;
    double maxSpeed = 0;
    for (int i = 0; i < trip->nFixes; i++) {
        Fix x = trip->fixes[i];
        southWest.lat = fmin(southWest.lat, x.lat); southWest.lon = fmin(southWest.lon, x.lon);
        northEast.lat = fmax(northEast.lat, x.lat); northEast.lon = fmax(northEast.lon, x.lon);
        maxSpeed = fmax(maxSpeed, x.speed);
    }
    double times[] = { trip->start, trip->end }, totals[] = { trip->distance, trip->end - trip->start, maxSpeed * 3.6, trip->nEvents };
    put_int(f, LOCAL_TRIP_VERSION);
    put_doubles(f, times, 2);
    put_int(f, trip->startReason);
    put_int(f, trip->endReason);
    for (size_t i = 0; i < sizeof VEHICLE_FIELDS / sizeof VEHICLE_FIELDS[0]; i++)
        put_int(f, vehicle_field(env, VEHICLE_FIELDS[i][0], VEHICLE_FIELDS[i][1]));
    put_fix(f, first);
    put_fix(f, last);
    put_fix(f, southWest);
    put_fix(f, northEast);
    put_doubles(f, totals, 4);
    fclose(f);
}

static void start_trip(JNIEnv *env, int manualEnd, int reason, double t) {
    Fix fix;
    int startedNow = 0;
    LOCKED(if (!E.started) {
        E.started = 1; E.manualEnd = manualEnd; E.startReason = reason; E.tripState = TRIP_STARTED;
        E.startTime = E.lastMovingTime = t; E.distance = 0; E.lastTripFix = E.lastFix;
        if (E.lastFix.valid) add_fix(E.lastFix);
        fix = E.lastFix; startedNow = 1;
    });
    if (!startedNow) return;
    jobject location = new_location(env, fix);
    if (location != NULL) call_void(env, E.driving, "tripDidStart", "(DLandroid/location/Location;)V", t, location);
    trip_sensors(env, 1);
}

#define EVENT_SIG "(Lcom/brilabex/driving/data/TripEvent;)V"

/* A valid trip ends: tripDidEnd, its local files, then its report to finalTripData and sendReport. */
static void report_trip(JNIEnv *env, const Trip *trip, Fix fix, int saveLocal) {
    jobject location = new_location(env, fix);
    if (location == NULL) return;
    call_void(env, E.driving, "tripDidEnd", "(DLandroid/location/Location;)V", trip->end, location);

    jclass reportClass = (*env)->FindClass(env, "com/brilabex/driving/data/TripReport");
    jclass segmentClass = (*env)->FindClass(env, "com/brilabex/driving/trips/TripSegment");
    jclass eventClass = (*env)->FindClass(env, "com/brilabex/driving/data/TripEvent");
    jobject segment = new_segment(env, trip);
    if (reportClass == NULL || segmentClass == NULL || eventClass == NULL || segment == NULL) return;
    jobjectArray segments = (*env)->NewObjectArray(env, 1, segmentClass, segment);
    jobjectArray events = (*env)->NewObjectArray(env, trip->nEvents, eventClass, NULL);
    for (int i = 0; i < trip->nEvents && events != NULL; i++)
        (*env)->SetObjectArrayElement(env, events, i, new_event(env, i, trip->events[i]));
    jmethodID ctor = (*env)->GetMethodID(env, reportClass, "<init>",
        "(Ljava/util/Date;Ljava/util/Date;DII[Lcom/brilabex/driving/trips/TripSegment;[Lcom/brilabex/driving/data/TripEvent;D)V");
    if (segments == NULL || events == NULL || ctor == NULL) return;
    if (saveLocal) write_local_trip(env, trip);
    jobject report = (*env)->NewObject(env, reportClass, ctor, new_date(env, trip->start), new_date(env, trip->end),
                                       trip->distance, (jint) trip->startReason, (jint) trip->endReason, segments, events, 1.0);
    if (report == NULL) return;
    call_void(env, E.driving, "finalTripData", "(Lcom/brilabex/driving/data/TripReport;)V", report);
    call_void(env, E.platform, "sendReport", "(Lcom/brilabex/driving/data/TripReport;)V", report);
}

/* Ends the running trip: now when manual, at its last moving fix when automatic. */
static void end_trip(JNIEnv *env, int endReason) {
    Trip trip;
    int endedNow = 0, speeding = 0, tooShort = 0, valid = 0, saveLocal = 0;
    Fix fix;
    LOCKED(if (E.started) {
        E.started = 0; E.tripState = TRIP_NOT_STARTED; endedNow = 1;
        trip = ((Trip) { E.startTime, endReason == REASON_AUTOMATIC ? E.lastMovingTime : now_s(), E.distance,
                         E.startReason, endReason, E.fixes, E.events, E.nFixes, E.nEvents });
        tooShort = trip.end - trip.start < E.minDuration;
        valid = !tooShort && trip.distance >= E.minDistance;
        saveLocal = E.saveLocalTrips; speeding = E.speeding; fix = E.lastFix;
        E.fixes = NULL; E.events = NULL; E.nFixes = E.nEvents = E.speeding = 0;
        E.lastFix.valid = E.lastTripFix.valid = 0;
    });
    if (!endedNow) return;
    trip_sensors(env, 0);
    if (speeding) {
        trip.events[speeding - 1].end = trip.end;
        call_void(env, E.driving, "eventEnded", EVENT_SIG, new_event(env, speeding - 1, trip.events[speeding - 1]));
    }
    if (valid) report_trip(env, &trip, fix, saveLocal);
    else call_void(env, E.driving, "tripDiscarded", "(I)V", (jint) (tooShort ? DISCARD_TOO_SHORT : DISCARD_TOO_FEW_METERS));
    free(trip.fixes);
    free(trip.events);
}

/*
 * Speeding while a trip runs (the caller holds the lock): a fix faster than the road limit opens
 * an event, later fast fixes raise its value, the first fix at or below the limit ends it. Gives
 * 1 when an event started, 2 when one ended, with the event and its index.
 */
static int speeding(Fix fix, Event *event, int *index) {
    if (!E.speeding && E.roadLimit > 0 && fix.speed > E.roadLimit) {
        Event e = { SPEEDING_CODE, fix.t, fix.t, fix.lat, fix.lon, fix.speed };
        Event *events = grow(E.events, E.nEvents, sizeof e);
        if (events == NULL) return 0;
        E.events = events;
        E.events[E.nEvents++] = e;
        E.speeding = E.nEvents;
        *index = E.nEvents - 1; *event = e;
        return 1;
    }
    if (!E.speeding) return 0;
    Event *e = &E.events[E.speeding - 1];
    e->end = fix.t;
    if (fix.speed > E.roadLimit) { e->value = fmax(e->value, fix.speed); return 0; }
    *index = E.speeding - 1; *event = *e;
    E.speeding = 0;
    return 2;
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
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, platform), "getWritableStoragePath", "()Ljava/lang/String;");
    jstring path = m == NULL ? NULL : (*env)->CallObjectMethod(env, platform, m);
    const char *chars = path == NULL ? NULL : (*env)->GetStringUTFChars(env, path, NULL);
    LOCKED(E.minDuration = minDuration; E.minDistance = minDistance; E.saveLocalTrips = saveLocalTrips;
           snprintf(E.storagePath, sizeof E.storagePath, "%s", chars == NULL ? "" : chars));
    if (chars != NULL) (*env)->ReleaseStringUTFChars(env, path, chars);
}

ENGINE(void, nativeDestroy)(JNIEnv *env, jobject self) {
    replace_global(env, &E.platform, NULL);
    replace_global(env, &E.driving, NULL);
    replace_global(env, &E.vehicleSettings, NULL);
    LOCKED(E.started = 0; E.tripState = TRIP_NOT_STARTED; E.detectorState = DETECTOR_DISORIENTED;
           E.distance = 0; E.lastFix.valid = 0; E.lastTripFix.valid = 0;
           free(E.fixes); free(E.events); E.fixes = NULL; E.events = NULL; E.nFixes = E.nEvents = E.speeding = 0);
}

/* ---- commands ---- */

ENGINE(void, nativeManualStartTrip)(JNIEnv *env, jobject self) { start_trip(env, 0, REASON_MANUAL, now_s()); }
ENGINE(void, nativeManualStartTripWithManualEnd)(JNIEnv *env, jobject self) { start_trip(env, 1, REASON_MANUAL, now_s()); }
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
/* A simulation's first fix adds no jump from the fix before it. */
ENGINE(void, nativeSetSimulationEnabled)(JNIEnv *env, jobject self, jboolean on) {
    LOCKED(E.simulationEnabled = on; if (on) E.lastFix.valid = E.lastTripFix.valid = 0);
}
ENGINE(void, nativeEnableTripDetection)(JNIEnv *env, jobject self, jboolean on) { LOCKED(E.detectionEnabled = on); }
ENGINE(void, nativeEnableDashcam)(JNIEnv *env, jobject self, jboolean on, jboolean forAI) {
    LOCKED(E.dashcamEnabled = on; E.dashcamForAI = forAI);
}

/* ---- sensor input ---- */

ENGINE(void, nativeInputGPSData)(JNIEnv *env, jobject self, jdouble t, jdouble lat, jdouble lon, jdouble alt,
                                 jdouble hAcc, jdouble vAcc, jdouble speed, jdouble course) {
    Fix fix = { 1, t, lat, lon, alt, hAcc, speed, course, vAcc };
    int inTrip, detected, timedOut = 0, eventChange = 0, eventIndex;
    double distance;
    Event event;
    LOCKED(
        E.lastFix = fix;
        inTrip = E.started;
        detected = !inTrip && E.detectionEnabled && speed > DETECTION_SPEED_MS;
        if (detected) E.tripState = TRIP_POSSIBLY_STARTED;
        if (inTrip) {
            if (E.lastTripFix.valid) E.distance += haversine_m(E.lastTripFix.lat, E.lastTripFix.lon, lat, lon);
            E.lastTripFix = fix;
            add_fix(fix);
            /* the timeout runs on the fixes' clock (replayed fixes carry old times) */
            if (speed > MOVING_SPEED_MS || t < E.lastMovingTime) E.lastMovingTime = t;
            timedOut = !E.manualEnd && t - E.lastMovingTime >= E.tripEndTimeout;
            distance = E.distance;
            eventChange = speeding(fix, &event, &eventIndex);
        });
    if (detected) {
        jobject location = new_location(env, fix);
        if (location != NULL) call_void(env, E.driving, "tripPossiblyStarted", "(DLandroid/location/Location;)V", t, location);
        start_trip(env, 0, REASON_AUTOMATIC, t);
    }
    if (!inTrip) return;
    call_void(env, E.driving, "distanceDrivenUpdated", "(D)V", distance);
    if (eventChange) call_void(env, E.driving, eventChange == 1 ? "eventStarted" : "eventEnded", EVENT_SIG, new_event(env, eventIndex, event));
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
