/*
 * Keeps app-wide flags for the engine and forwards analytics to an optional logger. It also
 * gathers runtime permission names until an activity can ask for them, runs a blocking storage
 * chooser and starts an install-referrer query. Names queued by requestPermission are asked for
 * together in one dialog by requestPendingPermissions.
 */
package com.brilabex.aura.feature.system;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.brilabex.aura.BrilabexMain;
import com.brilabex.aura.analytics.AnalyticsLogger;
import com.brilabex.aura.feature.system.referrer.ReferrerClient;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The app's state towards the system: foreground or background, embedded or not, analytics and
 * runtime permissions (request code 3, answered through notifyPermissionListeners).
 */
public class LowSystemFeature {
    private static final int RC_PERMISSIONS = 3;

    private final Context mContext;
    /**
     * Starts true, so the app counts as in the background until told otherwise; volatile so a
     * reader on another thread sees the latest value.
     */
    private volatile boolean mInBackground = true;
    private volatile boolean mLibrary = false;
    private AnalyticsLogger mAnalyticsLogger = null;
    /**
     * Insertion-ordered and free of duplicates: asking twice for a permission before the dialog
     * appears yields one entry.
     */
    private final Set<String> mPendingPermissions = new LinkedHashSet<>();
    /**
     * Created on the first getInstallReferrer call and kept afterwards.
     */
    private ReferrerClient mReferrerClient = null;

    /**
     * A runtime permission the app may ask for.
     */
    public static class Permission {
        public final String name;

        /**
         * Package-private, so instances come only from getPermission, which wraps any name without
         * checking it.
         */
        Permission(String name) {
            this.name = name;
        }
    }

    public LowSystemFeature(Context context) {
        mContext = context;
    }

    public void setIsInBackground(boolean inBackground) {
        mInBackground = inBackground;
    }

    /** Read by the engine. */
    public boolean isInBackground() {
        return mInBackground;
    }

    /** Whether the app runs embedded as a library; read by the engine. */
    public void setLibrary(boolean library) {
        mLibrary = library;
    }

    public boolean isLibrary() {
        return mLibrary;
    }

    public synchronized void setAnalyticsLogger(AnalyticsLogger logger) {
        mAnalyticsLogger = logger;
    }

    /**
     * Session start and end carry no event and become the logger's session calls; any other
     * type needs an event.
     */
    public synchronized void logEvent(String event, Map<String, String> params, AnalyticsLogger.EventType type) {
        // Without a logger every event is dropped, including session start and end.
        if (mAnalyticsLogger == null)
            return;
        if (type == AnalyticsLogger.EventType.SessionStart) {
            mAnalyticsLogger.onStartSession();
        } else if (type == AnalyticsLogger.EventType.SessionEnd) {
            mAnalyticsLogger.onEndSession();
        } else if (event != null) {
            mAnalyticsLogger.logEvent(event, params, type);
        }
    }

    public synchronized void logException(Throwable throwable) {
        if (mAnalyticsLogger != null)
            mAnalyticsLogger.logException(throwable);
    }

    public Permission getPermission(String name) {
        return new Permission(name);
    }

    /**
     * Asks at once when the screen is there, else when it resumes (requestPendingPermissions).
     */
    public void requestPermission(Permission permission) {
        // Already granted: nothing is queued and no dialog is shown.
        if (ContextCompat.checkSelfPermission(mContext, permission.name) == PackageManager.PERMISSION_GRANTED)
            return;
        // The set has its own lock because neither permission method is synchronized on the
        // object.
        synchronized (mPendingPermissions) {
            mPendingPermissions.add(permission.name);
        }
        requestPendingPermissions();
    }

    public void requestPendingPermissions() {
        Activity activity = BrilabexMain.getActivity();
        String[] names;
        synchronized (mPendingPermissions) {
            // Without an activity the names stay queued for a later call; an empty queue asks
            // nothing.
            if (activity == null || mPendingPermissions.isEmpty())
                return;
            names = mPendingPermissions.toArray(new String[0]);
            // The queue is emptied before asking, so each name is requested once, and the dialog
            // call runs outside the lock.
            mPendingPermissions.clear();
        }
        ActivityCompat.requestPermissions(activity, names, RC_PERMISSIONS);
    }

    /**
     * The answer to a request: a granted location permission restarts the location service,
     * which gave up without it.
     */
    public void notifyPermissionListeners(String permission, boolean granted) {
        // Only a granted fine-location answer does anything, and only while BrilabexMain exists;
        // other permissions and denials are ignored.
        if (granted && Manifest.permission.ACCESS_FINE_LOCATION.equals(permission) && BrilabexMain.exists()) {
            // close and then open on the same gps feature, so open runs again with the permission
            // now held.
            BrilabexMain.getFeature().getGpsFeature().close();
            BrilabexMain.getFeature().getGpsFeature().open();
        }
    }

    /**
     * Called by the engine off the main thread: asks the user where to keep the data and waits
     * for the answer; null without a screen.
     */
    public StorageChooserDialog.Result chooseStorage(String internalPath, String externalPath) {
        Activity activity = BrilabexMain.getActivity();
        // Each call builds a new dialog with both paths and the current activity.
        return activity == null ? null : new StorageChooserDialog(internalPath, externalPath, activity).showBlocking();
    }

    /**
     * The install referrer; asked of the store once, null until it has answered.
     */
    public synchronized String getInstallReferrer() {
        if (mReferrerClient == null) {
            mReferrerClient = new ReferrerClient(mContext);
            // The check starts only once, on the first call; every call, the first included,
            // returns whatever the client holds at that moment.
            mReferrerClient.checkInstallReferrer();
        }
        return mReferrerClient.getInstallReferrer();
    }
}
