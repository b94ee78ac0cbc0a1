/*
 * Keeps the process-wide state around the map engine in static fields: the single BrilabexMain
 * with its Features, the map's TextureView, the current Activity, the host's IApiCallback and
 * whether the engine was loaded. initInstance creates the instance once and loadAura loads the
 * engine once. clean drops the instance, surface and activity so that the next screen can create
 * them anew. The instance methods forward straight to the shared MapEngine, and engine API events
 * are posted to the main looper before they reach the host.
 */
package com.brilabex.aura;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TextureView;

import com.brilabex.aura.clazz.LocationInfo;
import com.brilabex.aura.clazz.SatelliteInfoArray;
import com.brilabex.aura.embedded.IApiCallback;
import com.brilabex.aura.engine.MapEngine;
import com.brilabex.aura.feature.Features;
import com.brilabex.aura.receivers.eco.EcoDriving;

/**
 * The app's façade to the map engine: one instance per screen, holding the features the engine
 * uses, and the engine calls (HelperWinMain to delegateResult below), which go to the engine
 * library (in this build its stand-in, stubs/com/brilabex/aura/engine/MapEngine).
 */
public class BrilabexMain {
    /**
     * One engine object serves every instance and the static EventService.
     */
    private static final MapEngine sEngine = MapEngine.ENGINE;

    /**
     * Null before initInstance and after clean.
     */
    private static BrilabexMain sInstance = null;
    private static boolean sAuraLoaded = false;
    private static TextureView sSurface = null;
    private static Activity sActivity = null;
    private static IApiCallback sApiCallback = null;

    private final Features mFeatures;
    private final EventService mEventService = new EventService();

    private BrilabexMain(Context context, Handler handler) {
        mFeatures = new Features(context, handler);
    }

    /**
     * Synchronized and checked, so a later call keeps the first instance; the activity and handler
     * of later calls are ignored until clean.
     */
    public static synchronized void initInstance(Activity activity, Handler handler) {
        if (sInstance == null) {
            sInstance = new BrilabexMain(activity, handler);
        }
    }

    public static boolean exists() {
        return sInstance != null;
    }

    public static BrilabexMain getInstance() {
        return sInstance;
    }

    /**
     * Null when there is no instance, so a caller chaining into it checks exists first, as
     * setSurface does.
     */
    public static Features getFeature() {
        BrilabexMain instance = sInstance;
        return instance != null ? instance.mFeatures : null;
    }

    /**
     * The map's view; the GL feature draws into it.
     */
    public static void setSurface(TextureView surface) {
        // The surface is stored even without an instance so that getSurface can return it; only an
        // existing instance's GL feature receives it now.
        sSurface = surface;
        if (exists()) {
            getFeature().getGlFeature().setSurface(surface);
        }
    }

    public static TextureView getSurface() {
        return sSurface;
    }

    public static void setActivity(Activity activity) {
        sActivity = activity;
    }

    public static Activity getActivity() {
        return sActivity;
    }

    public static synchronized void loadAura(Context context) {
        if (!sAuraLoaded) {
            // Stores whatever load returns, so a failed load leaves the flag false and the next
            // call tries again.
            sAuraLoaded = sEngine.load(context);
        }
    }

    public static boolean isAuraLoaded() {
        return sAuraLoaded;
    }

    public static synchronized void unloadAura() {
        // Only forgets the flag; the next loadAura calls the engine's load again.
        sAuraLoaded = false;
    }

    public static synchronized void clean() {
        // Leaves sAuraLoaded and sApiCallback alone, so the engine stays marked as loaded and the
        // host's callback survives.
        sInstance = null;
        sSurface = null;
        sActivity = null;
    }

    public static void setApiCallback(IApiCallback callback) {
        sApiCallback = callback;
    }

    public static IApiCallback getApiCallback() {
        return sApiCallback;
    }

    /**
     * Called by the engine for its API events (1010: ready for requests, 1100: close the host);
     * the host's callback gets them on the main thread.
     */
    public static void onApiEvent(final int event, final String data) {
        // A new main-looper Handler is made for each event. The callback is read only when the
        // runnable runs, so an event posted before setApiCallback(null) is dropped if the callback
        // was cleared in between.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                IApiCallback callback = sApiCallback;
                if (callback != null) {
                    callback.onEvent(event, data);
                }
            }
        });
    }

    public EventService getEventService() {
        return mEventService;
    }

    /**
     * Key and touch input for the engine.
     */
    public static class EventService {
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            // The KeyEvent itself is not passed on; the engine gets only the key code, and its
            // result is returned as the handled flag.
            return sEngine.KeyDown(keyCode);
        }

        public boolean onKeyUp(int keyCode, KeyEvent event) {
            return sEngine.KeyUp(keyCode);
        }

        public void onTouchEvent(MotionEvent event) {
            // Only the action and the first pointer's coordinates reach the engine; further
            // pointers of a multi-touch event are not passed.
            sEngine.Touch(event.getAction(), event.getX(), event.getY());
        }
    }

    /** Runs the engine on the calling thread until Quit. */
    public void HelperWinMain(String args) { sEngine.HelperWinMain(args); }
    public void Quit(boolean userInitiated) { sEngine.Quit(userInitiated); }
    public void SetDPI(float xdpi) { sEngine.SetDPI(xdpi); }
    public void InitJavaObjects() { sEngine.InitJavaObjects(); }
    public void SetSwRenderer(boolean on) { sEngine.SetSwRenderer(on); }
    public void Force3DBlit() { sEngine.Force3DBlit(); }
    public void NotifyMdmSerialNumberObtained(String serialNumber) { sEngine.NotifyMdmSerialNumberObtained(serialNumber); }
    public void SetEcoDriving(EcoDriving ecoDriving) { sEngine.SetEcoDriving(ecoDriving); }
    /**
     * The Intent is not passed on; the engine receives only the request and result codes.
     */
    public void delegateResult(int requestCode, int resultCode, Intent data) { sEngine.delegateResult(requestCode, resultCode); }
    public void PostCommand(int id, int param1, int param2) { sEngine.PostCommand(id, param1, param2); }
    public void OnRatingResult(int result) { sEngine.OnRatingResult(result); }
    public void OnDrivingEventStarted(int event) { sEngine.OnDrivingEventStarted(event); }
    public void GpsSetData(LocationInfo info) { sEngine.GpsSetData(info); }
    public void GpsSetStatus(int status) { sEngine.GpsSetStatus(status); }
    public void GpsSetSatellites(SatelliteInfoArray satellites) { sEngine.GpsSetSatellites(satellites); }
    public void GpsSetCompassHeading(float heading, int accuracy) { sEngine.GpsSetCompassHeading(heading, accuracy); }
    public void AccSetData(float x, float y, float z) { sEngine.AccSetData(x, y, z); }
    public void KeyMessage(int key, int upDown, boolean longPress) { sEngine.KeyMessage(key, upDown, longPress); }
    public void KeybSetHidden() { sEngine.KeybSetHidden(); }
    public void KeybSetHeight(int height) { sEngine.KeybSetHeight(height); }
    public void SurfaceRotate(int width, int height, int orientation) { sEngine.SurfaceRotate(width, height, orientation); }
    public void RequestSurfaceReset() { sEngine.RequestSurfaceReset(); }
}
