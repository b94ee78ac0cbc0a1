/*
 * Runs the native navigation engine as a service that stays in the foreground once started.
 * onCreate applies an optional custom directory name, creates a worker thread and loads the Aura
 * library. onStartCommand broadcasts if loading failed, goes to the foreground and registers for
 * route notification changes. runNavi, through run, checks the data directory and write access,
 * refreshes AGPS data when online, passes the screen DPI to the native side, and starts the thread
 * once a surface texture exists. Failures are reported as broadcast intents. The static running
 * flag is shared by all instances and is cleared only by finishApp.
 */
package com.brilabex.aura;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.brilabex.aura.feature.gps.LocationProvidersManager;
import com.brilabex.aura.feature.hud.RouteNotificationListener;
import com.brilabex.aura.receivers.eco.EcoDriving;
import com.brilabex.aura.settings.SettingsIni;
import com.brilabex.aura.settings.SettingsShared;
import com.brilabex.aura.utils.FileUtils;
import com.brilabex.aura.utils.Utils;

import java.io.File;

public class BrilabexNaviService extends HelperService implements RouteNotificationListener {
    private static final String LOG_TAG = BrilabexNaviService.class.getCanonicalName();
    /**
     * Set just before the thread starts and cleared by finishApp; startNaviThread checks it so the
     * thread is started only once.
     */
    private static boolean sIsNaviRunning = false;

    public static void finishApp() {
        // Clearing the flag first lets a later startNaviThread call start a new thread.
        sIsNaviRunning = false;

        Utils.stopLogs();

        // Destroy the Ini and Settings
        SettingsIni.destroy();
        SettingsShared.destroy();
    }

    public static boolean isNaviRunning() {
        return sIsNaviRunning;
    }

    private void run() {
        //Start Logging
        Utils.runLogs();

        // The directory must exist; otherwise the broadcast is noDir when an SD card is present
        // and noSdcard when it is not.
        mPathToNavi = Utils.getBrilabexDirPath();
        if (mPathToNavi != null && FileUtils.fileExists(mPathToNavi)) {
            if (FileUtils.checkSdPermissions()) {
                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null) {
                    NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                    // AGPS data is refreshed only while the active network reports that it is
                    // connected.
                    if (networkInfo != null && networkInfo.isConnected()) {
                        LocationProvidersManager.updateAGPSData(this);
                    }
                }

                DisplayMetrics metrics = new DisplayMetrics();
                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                wm.getDefaultDisplay().getMetrics(metrics);
                // The DPI and the Java objects are handed to the native side before the thread
                // runs.
                BrilabexMain.getInstance().SetDPI(metrics.xdpi);
                BrilabexMain.getInstance().InitJavaObjects();

                // setPath rebuilds the thread's argument string, so it must be called before the
                // thread starts.
                mThread.setPath(mPathToNavi);
                startNaviThread();
            } else {
                sendEvent("com.brilabex.intent.action.notWritable");
            }
        } else {
            if (FileUtils.isSDCardPresent())
                sendEvent("com.brilabex.intent.action.noDir");
            else
                sendEvent("com.brilabex.intent.action.noSdcard");
        }
    }

    /**
     * The broadcast carries only the action and no extras.
     */
    private void sendEvent(String action) {
        Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    public void SetEcoDriving(EcoDriving ecoDriving) {
        BrilabexMain.getInstance().SetEcoDriving(ecoDriving);
    }

    public BrilabexNaviThread getNaviThread() {
        return mThread;
    }

    @SuppressWarnings("ConstantConditions")
    public void initialize() {
        // The default directory is preferred when it exists; otherwise the path stored in the
        // preferences is used.
        File brilabexDir = new File(Utils.getBrilabexDirPath());
        if (brilabexDir.exists()) {
            mPathToNavi = brilabexDir.getAbsolutePath();
        }

        if (mPathToNavi != null) {
            Utils.setBrilabexDirPath(mPathToNavi);
            BrilabexPreferences.setBrilabexDirPath(this, mPathToNavi);
        } else {
            mPathToNavi = BrilabexPreferences.getBrilabexDirPath(this);
        }

        // A stored path that is not an existing directory is dropped here.
        if (mPathToNavi != null) {
            File file = new File(mPathToNavi);

            if (!file.exists() || !file.isDirectory()) {
                mPathToNavi = null;
            }
        }

        // When nothing valid was found, the default path is stored in the preferences and used.
        if (mPathToNavi == null) {
            mPathToNavi = Utils.getBrilabexDirPath();
            BrilabexPreferences.setBrilabexDirPath(this, mPathToNavi);
        }

        // A final existence check can still leave mPathToNavi null, and in that case the path in
        // Utils is not changed.
        if (mPathToNavi != null && !(new File(mPathToNavi).exists())) {
            mPathToNavi = null;
        }

        if (mPathToNavi != null) {
            Utils.setBrilabexDirPath(mPathToNavi);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (!BrilabexMain.isAuraLoaded()) {
            return null;
        }
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(LOG_TAG, "Brilabex navi service creating...");

        // The custom directory name is applied before any directory path is resolved.
        String customBrilabexDirName = ProjectsConsts.getString(10);
        if (customBrilabexDirName != null) {
            Utils.setBrilabexDirName(customBrilabexDirName);
        }

        // The thread is left in the NEW state so that runNavi can use it without replacing it.
        mThread = new BrilabexNaviThread(this);
        // A bind can reach onBind before onStartCommand runs; onBind gives no binder unless loaded.
        BrilabexMain.loadAura(this);

        for (String path : Utils.getSharedLibsPaths(this)) {
            if (new File(path, "libApplicationAPI.so").exists()) {
                break;
            }
        }
    }

    @Override
    public void onDestroy() {
        Log.d(LOG_TAG, "Brilabex navi service destroyed...");
        if (mIsSdkServiceStarted) {
            stopService(mSdkServiceIntent);
        }

        super.onDestroy();
    }

    @Override
    public void onRouteNotificationDisplayed(boolean showRouteNotification) {
        // The foreground notification follows the route: the route notification when it is shown,
        // and the default one otherwise.
        if (showRouteNotification) {
            startForegroundRoute();
        } else {
            startForegroundDefault();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        BrilabexMain.loadAura(this);
        if (!BrilabexMain.isAuraLoaded()) {
            sendEvent("com.brilabex.intent.action.auraNotLoaded");
        }

        // Called on every start command, so the service is in the foreground even when Aura failed
        // to load.
        startForegroundDefault();

        if (BrilabexMain.exists()) {
            // The listener is registered only when a BrilabexMain instance exists.
            BrilabexMain.getFeature().getHudFeature().setRouteNotificationListener(this);
        }

        // After the system kills the service, it is not recreated unless a new start command
        // arrives.
        return START_NOT_STICKY;
    }

    public void runNavi() {
        // A Thread can be started only once. A live thread is left alone and a NEW one is reused;
        // a finished thread, or a missing one, is replaced before run.
        if (mThread == null || !mThread.isAlive()) {
            if (mThread == null || !mThread.getState().equals(Thread.State.NEW)) {
                mThread = new BrilabexNaviThread(this);
            }
            run();
        }
    }

    public void setNaviPath(String path) {
        mPathToNavi = path;
        Utils.setBrilabexDirPath(path);
    }

    public void setWebLink() {
        if (mThread != null) {
            mThread.setWebLink();
        }
    }

    public synchronized void startNaviThread() {
        if (!isNaviRunning()) {
            // Without a surface texture the thread is not started and the flag stays false, so a
            // later call can try again.
            if (BrilabexMain.getFeature().getGlFeature().getSurface().getSurfaceTexture() != null) {
                sIsNaviRunning = true;
                mThread.start();
            } else {
                BrilabexActivityCore.setEmbdedStartFix2();
            }
        }
    }

    private boolean mIsSdkServiceStarted = false;
    private Intent mSdkServiceIntent;
    /**
     * Created in onCreate and replaced by runNavi once the previous thread has been used.
     */
    private BrilabexNaviThread mThread = null;
    private String mPathToNavi;
}
