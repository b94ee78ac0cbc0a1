package com.brilabex.aura.engine;

import android.content.Context;

import com.brilabex.aura.BrilabexMain;
import com.brilabex.aura.clazz.LocationInfo;
import com.brilabex.aura.clazz.SatelliteInfoArray;
import com.brilabex.sdk.api.exception.NavigationException;
import com.brilabex.sdk.api.model.Options;
import com.brilabex.sdk.api.model.WayPoint;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the native map engine (libApplicationAPI.so and the libraries beside it) that
 * BrilabexMain's engine calls reach on a device. It draws nothing. HelperWinMain reads its
 * arguments, tells the host the API is ready (event 1010, through BrilabexMain.onApiEvent), runs
 * until Quit and then tells it the engine ended (event 1100, the same way). What the app pushes in
 * is kept here, so a run can read it back.
 */
public final class MapEngine {
    public static final MapEngine ENGINE = new MapEngine();

    /** The arguments of the last HelperWinMain, and what it read from them. */
    public volatile String args;
    public volatile String cwd;
    public volatile boolean webLink;
    public volatile boolean sdkClient;
    public volatile int width;
    public volatile int height;
    public volatile boolean running;
    /** The argument of the Quit that ended the last run, null before any. */
    public volatile Boolean quitUserInitiated;

    public volatile float dpi;
    public volatile boolean javaObjects;
    public volatile boolean swRenderer;
    public volatile boolean force3DBlit;
    public volatile String mdmSerialNumber;
    public volatile Object ecoDriving;

    public volatile LocationInfo location;
    public volatile SatelliteInfoArray satellites;
    public volatile int gpsStatus = -1;
    public volatile float compassHeading;
    public volatile float[] acceleration;
    public volatile int keyboardHeight = -1;
    public volatile boolean keyboardHidden;
    public volatile int surfaceWidth;
    public volatile int surfaceHeight;
    public volatile int surfaceOrientation;
    public volatile int surfaceResets;
    /** Keys, touches, commands, results, ratings and driving events in the order they came. */
    public final List<String> events = new CopyOnWriteArrayList<>();

    private boolean mQuit = false;

    private MapEngine() {
    }

    /** false plays a device on which the engine's libraries are missing. */
    public volatile boolean installed = true;

    /** The stand-in needs no library files: it loads when installed, with no Quit pending. */
    public synchronized boolean load(Context context) {
        mQuit = false;
        return installed;
    }

    /**
     * " -cwd=/data/my<navi/ini -i -s -r320x480": '<' in the folder stands for '-'.
     */
    public void HelperWinMain(String arguments) {
        synchronized (this) {
            args = arguments;
            webLink = false;
            sdkClient = false;
            for (String arg : arguments.trim().split(" +")) {
                if (arg.startsWith("-cwd=")) {
                    cwd = arg.substring(5).replace('<', '-');
                } else if (arg.equals("-i")) {
                    webLink = true;
                } else if (arg.equals("-s")) {
                    sdkClient = true;
                } else if (arg.startsWith("-r") && arg.indexOf('x') > 2) {
                    width = Integer.parseInt(arg.substring(2, arg.indexOf('x')));
                    height = Integer.parseInt(arg.substring(arg.indexOf('x') + 1));
                }
            }
            running = true;
            notifyAll();
        }
        BrilabexMain.onApiEvent(1010, null);
        synchronized (this) {
            while (!mQuit) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    break;
                }
            }
            running = false;
            notifyAll();
        }
        BrilabexMain.onApiEvent(1100, null);
    }

    /** Ends the running HelperWinMain; one that starts after a Quit (before the next load) returns at once. */
    public synchronized void Quit(boolean userInitiated) {
        quitUserInitiated = userInitiated;
        mQuit = true;
        notifyAll();
    }

    /** The route and the application options the navigation API (com.brilabex.sdk.api) gave last. */
    public volatile WayPoint destination;
    public volatile Options options;

    /** Routes to the way point; refused while the engine does not run. */
    public synchronized void StartNavigation(WayPoint point) throws NavigationException {
        if (!running)
            throw new NavigationException("The navigation engine is not running");
        destination = point;
    }

    public void ChangeApplicationOptions(Options options) { this.options = options; }

    public void SetDPI(float xdpi) { dpi = xdpi; }
    public void InitJavaObjects() { javaObjects = true; }
    public void SetSwRenderer(boolean on) { swRenderer = on; }
    public void Force3DBlit() { force3DBlit = true; }
    public void NotifyMdmSerialNumberObtained(String serial) { mdmSerialNumber = serial; }
    public void SetEcoDriving(Object data) { ecoDriving = data; }
    public void delegateResult(int requestCode, int resultCode) { events.add("result " + requestCode + " " + resultCode); }
    public void PostCommand(int id, int param1, int param2) { events.add("command " + id + " " + param1 + " " + param2); }
    public void OnRatingResult(int result) { events.add("rating " + result); }
    public void OnDrivingEventStarted(int event) { events.add("driving " + event); }
    public void GpsSetData(LocationInfo info) { location = info; }
    public void GpsSetStatus(int status) { gpsStatus = status; }
    public void GpsSetSatellites(SatelliteInfoArray array) { satellites = array; }
    public void GpsSetCompassHeading(float heading, int accuracy) { compassHeading = heading; }
    public void AccSetData(float x, float y, float z) { acceleration = new float[]{x, y, z}; }
    public void KeyMessage(int key, int upDown, boolean longPress) { events.add("char " + key + (upDown == 0 ? " down" : " up")); }
    public void KeybSetHidden() { keyboardHidden = true; }
    public void KeybSetHeight(int height) { keyboardHeight = height; keyboardHidden = height == 0; }

    public void SurfaceRotate(int w, int h, int orientation) {
        surfaceWidth = w;
        surfaceHeight = h;
        surfaceOrientation = orientation;
    }

    public void RequestSurfaceReset() { surfaceResets++; }

    /** Input from the event service; the engine takes every key. */
    public boolean KeyDown(int keyCode) { events.add("key " + keyCode + " down"); return true; }
    public boolean KeyUp(int keyCode) { events.add("key " + keyCode + " up"); return true; }
    public void Touch(int action, float x, float y) { events.add("touch " + action + " " + x + " " + y); }
}
