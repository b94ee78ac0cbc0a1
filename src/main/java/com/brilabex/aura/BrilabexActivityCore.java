/*
 * Drives a host activity's lifecycle for the embedded navigation engine. The constructor creates
 * the BrilabexMain instance, onCreate wires the surface, edit texts and broadcast filter, and
 * startNavi registers a receiver, starts the service and replays onStart and onResume so that
 * BrilabexNaviService gets bound. Once the service connects, a background task resolves or
 * migrates the data directory, and its main-thread step initializes the service or sets its path,
 * then either launches the downloader or runs navigation. State is shared through instance flags
 * (mStopped, mResumed, brilabexDirExist) and the static mService, while engine broadcasts open
 * dialogs, minimize or release resources. onDestroy quits the engine, shuts down features,
 * releases receivers and unbinds.
 */
package com.brilabex.aura;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionsManager;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.TextureView;

import androidx.core.content.ContextCompat;

import com.brilabex.aura.analytics.AnalyticsLogger;
import com.brilabex.aura.analytics.AnalyticsLogging;
import com.brilabex.aura.downloader.Downloader;
import com.brilabex.aura.downloader.DownloaderActivity;
import com.brilabex.aura.feature.Features;
import com.brilabex.aura.feature.keyboard.KbEditText;
import com.brilabex.aura.frw.WelcomeActivity;
import com.brilabex.aura.helpers.FcdHelper;
import com.brilabex.aura.helpers.FirebaseAnalyticsHelper;
import com.brilabex.aura.receivers.Receivers;
import com.brilabex.aura.settings.SettingsIni;
import com.brilabex.aura.settings.SettingsShared;
import com.brilabex.aura.utils.CopyBrilabexDirAsyncTask;
import com.brilabex.aura.utils.DataFormatCoversions;
import com.brilabex.aura.utils.FileUtils;
import com.brilabex.aura.utils.GuiUtils;
import com.brilabex.aura.utils.PermissionsUtils;
import com.brilabex.aura.utils.Utils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Not an Activity itself: the host activity must forward each lifecycle, key, dialog and result
 * callback here. onStart, onStop, onActivityResult, onNewIntent and onPrepareDialog return early
 * while mStopped is true, which holds from construction until startNavi and again after onDestroy.
 */
public class BrilabexActivityCore {
    private static final String LOG_TAG = BrilabexActivityCore.class.getName();

    /**
     * Receiver for the engine's action broadcasts; created in startNavi and released in
     * finishActivity, both under mReceiversLock.
     */
    private BroadcastReceiver mReceiver = null;
    /**
     * Built once in onCreate; because it stays non-null, later onCreate calls return right after
     * sending the creation broadcast.
     */
    private IntentFilter mFilter = null;
    private TextureView mSurface = null ;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this object; it is
     * passed to BrilabexMain and used here to post runNavi and the delayed keyboard hide.
     */
    private Handler mHandler = new Handler();

    private Activity mActivity = null;
    /**
     * True until startNavi runs and again once onDestroy has finished teardown; gates the
     * lifecycle and key methods.
     */
    private boolean mStopped = true;
    /**
     * Written by the directory task's doInBackground on a worker thread and read on the main
     * thread in asynctask_onpostexecute to choose between initialize and setNaviPath.
     */
    private boolean brilabexDirExist = false;
    /**
     * Set when the task's onPostExecute finds no surface texture yet; embeddedStartFix1, called
     * from onStart, then replays asynctask_onpostexecute once.
     */
    private boolean mEmbdedStartFix1 = false;
    /**
     * Static so setEmbdedStartFix2 and embeddedStartFix2 can be used without an instance; a set
     * flag starts the navigation thread once mService is available.
     */
    private static boolean mEmbdedStartFix2 = false;
    private Intent mBindIntent = null;
    /**
     * Set by doBindService and cleared by doUnbindService; unbinding happens only when this flag
     * and mService are both set.
     */
    private  boolean mIsServiceBound = false;
    private boolean mResumed = false;
    /**
     * Set by intentFinish; onDestroy passes its negation to Quit.
     */
    private boolean mFinishedFromAura = false;
    /**
     * onStart hides the keyboard while this is true; the phone number picker result (request 228)
     * clears it for exactly one onStart so the keyboard stays as it was.
     */
    private boolean mHideKeyboardOnStart = true;

    /**
     * Replaced on each runNavi; guarded by mReceiversLock together with mReceiver.
     */
    private Receivers mReceivers = null;
    private final Object mReceiversLock = new Object();

    /**
     * Set from the startup permission check in shouldShowOnboarding or from the onboarding result
     * (request 227); onDestroy stops location logging and quits BrilabexMain only when it is true.
     */
    private boolean bPermissionsGranted;

    /**
     * Ids for the activity's managed dialogs; the host must forward onCreateDialog and
     * onPrepareDialog so these ids reach the builders below.
     */
    private static final int DIALOG_GPS = 1;
    private static final int DIALOG_SDCARD = 2;
    private static final int DIALOG_DIR = 3;
    private static final int DIALOG_NOT_WRITABLE = 4;
    private static final int DIALOG_AURA_NOT_LOADED = 5;

    private static final int DIALOG_PERMISSIONS_DENIED = 6;

    /**
     * Default shared preferences flag that limits checkCpuAbi's cpu_arch event to a single send
     * until the flag is cleared.
     */
    private static final String KEY_CPU_LOGGED = "KEY_CPU_LOGGED";

    static final String EXTRA_SDK_START = "intent.extra.sdk_start";
    static final String EXTRA_BACKGROUND_START = "intent.extra.background_start";

    /**
     * Sent from onCreate and onDestroy with FLAG_INCLUDE_STOPPED_PACKAGES, so receivers in apps
     * that are in the stopped state get them too.
     */
    private static final String ACTION_ACTIVITY_CREATED = "com.brilabex.aura.intent.action.ACTIVITY_CREATED";
    private static final String ACTION_ACTIVITY_DESTROYED = "com.brilabex.aura.intent.action.ACTIVITY_DESTROYED";

    /**
     * Creates the BrilabexMain instance with this handler before any lifecycle call.
     */
    public BrilabexActivityCore(Activity context)
    {
        mActivity = context;
        BrilabexMain.initInstance(mActivity, mHandler);
    }

    /**
     * Binding callback for BrilabexNaviService; on connect it runs the directory setup task, whose
     * result drives the rest of the startup chain.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            Log.d (LOG_TAG, "Service connected...");

            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.  Because we have bound to a explicit
            // service that we know is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
            mService = (BrilabexNaviService) ((LocalBinder) service).getService();

            // With a null service the directory task and everything after it are skipped for this
            // connection.
            if (mService != null) {
                // Call the remote service, initialize the service
                new AsyncTask<Void, Void, Void>() {
                    ProgressDialog mProgressDlg = null;

                    @Override
                    protected void onPreExecute ()
                    {
                    }

                    // Picks the app-specific external files dir on the same volume as brilabexDir
                    // and returns the data-dir name under it; it falls back to the first non-null
                    // external dir, or returns null when every entry is null.
                    private File getMigrationDir(String brilabexDir) {
                        File migrationDir = null;
                        File[] externalDirs = ContextCompat.getExternalFilesDirs(mActivity, null);

                        String sdcardPart = "";

                        // Finds the external dir sharing the longest leading prefix with brilabexDir.
                        // For example, brilabexDir "/storage/X/<dirName>" against
                        // "/storage/emulated/0/Android/..." (common "/storage/", 9 chars) and
                        // "/storage/X/Android/..." (common "/storage/X/", 11 chars) keeps
                        // "/storage/X/".
                        for (File dir: externalDirs) {
                            if (dir == null)
                                continue;

                            StringBuilder common = new StringBuilder();

                            for (int i = 0; i < brilabexDir.length() && brilabexDir.charAt(i) == dir.getPath().charAt(i); i++) {
                                common.append(brilabexDir.charAt(i));
                            }

                            if (common.length() > sdcardPart.length()){
                                sdcardPart = common.toString();
                            }
                        }

                        // An empty prefix means no dir shared even the first character with
                        // brilabexDir, so the volume match is skipped.
                        if (!sdcardPart.isEmpty()) {
                            for (File dir: externalDirs) {
                                // The first dir that starts with the longest prefix wins; in the
                                // example above that is the one under "/storage/X/".
                                if (dir != null && dir.getPath().startsWith(sdcardPart)) {
                                    migrationDir = new File(dir.getPath(), Utils.getBrilabexDirName());
                                    break;
                                }
                            }
                        }
                        // Falls back to the first non-null external dir when no prefix matched.
                        if (migrationDir == null) {
                            for (File dir: externalDirs) {
                                if (dir != null) {
                                    migrationDir = new File(dir, Utils.getBrilabexDirName());
                                    break;
                                }
                            }
                        }
                        return migrationDir;
                    }

                    // Returns true only when the dir's storage state is "unknown" or its volume
                    // isn't removable, and the dir isn't already inside one of the app's external
                    // files dirs. A dir on removable storage with a known state is left in place.
                    // For example, a dir at a volume root outside Android/data on non-removable
                    // storage yields true, while one already under an external files dir yields
                    // false.
                    private boolean shouldMigrateResources(File brilabexDirFile) {
                        String dirState = Environment.getExternalStorageState(brilabexDirFile);

                        if (dirState.equals("unknown") || !Environment.isExternalStorageRemovable(brilabexDirFile)) {
                                for (File dir: ContextCompat.getExternalFilesDirs(mActivity, null)) {
                                    if (dir != null && brilabexDirFile.getAbsolutePath().startsWith(dir.getPath())){
                                        return false;
                                    }
                                }
                                return true;
                        }
                        return false;
                    }

                    @Override
                    protected Void doInBackground(Void... unused)
                    {
                        // Does nothing once the service is gone or BrilabexMain was cleaned up,
                        // leaving the dir path unchanged.
                        if (mService != null && BrilabexMain.exists()) {
                            // Looks up an existing data dir under the external files dirs by dir
                            // name and ini files dir; a null result counts as missing.
                            File brilabexDirFile = FileUtils.getBrilabexExistingDirPath(ContextCompat.getExternalFilesDirs(mActivity, null), Utils.getBrilabexDirName(), Utils.getIniFilesDir());

                            brilabexDirExist = brilabexDirFile != null && brilabexDirFile.exists();

                            if (brilabexDirExist) {
                                // Moves the dir into the app's external files area with renameTo;
                                // if the rename fails, for example across file systems, the old
                                // path is kept.
                                if (shouldMigrateResources(brilabexDirFile)) {
                                    File migrationDir = getMigrationDir(brilabexDirFile.getAbsolutePath());
                                    if (migrationDir != null) {
                                        if (brilabexDirFile.renameTo(migrationDir)) {
                                            brilabexDirFile = migrationDir;
                                        }
                                    }
                                }
                                // Records the final path, migrated or not, for
                                // asynctask_onpostexecute and the service.
                                Utils.setBrilabexDirPath(brilabexDirFile.getAbsolutePath());
                            } else {
                                // With no existing dir, the path becomes the data-dir name under
                                // FileUtils.getSDCardPath(), which asynctask_onpostexecute hands
                                // to setNaviPath.
                                String user_dir = FileUtils.getSDCardPath() + "//" + Utils.getBrilabexDirName();

                                Utils.setBrilabexDirPath(user_dir);
                            }
                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void unused) {
                        if (mProgressDlg != null && mProgressDlg.isShowing() && !mActivity.isFinishing())
                        {
                            mProgressDlg.dismiss();
                        }

                        // The remaining startup needs a ready surface; without a SurfaceTexture it
                        // is deferred through mEmbdedStartFix1 until the next onStart.
                        if (null != mSurface.getSurfaceTexture()) {
                            asynctask_onpostexecute();
                        } else {
                            mEmbdedStartFix1 = true;
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.d (LOG_TAG, "Service disconnected...");

            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            // Because it is running in our same process, we should never
            // see this happen.
            mService = null;
        }
    };

    /**
     * Static so the static embeddedStartFix2 can reach it; onCreate resets it, and
     * onServiceConnected, onServiceDisconnected and doUnbindService update it.
     */
    private static BrilabexNaviService mService = null ;

    /**
     * Runs on the main thread after the directory task, or later from embeddedStartFix1. An
     * existing dir lets the service initialize itself; otherwise the service gets the fallback
     * path. The post-init chain follows either way.
     */
    private void asynctask_onpostexecute ()
    {
        if (brilabexDirExist){
            mService.initialize ();
        }else{
            // Only the no-dir branch checks for a finishing activity, and returning here also
            // skips serviceConnection_postInit.
            if (mActivity.isFinishing())
                return ;

            mService.setNaviPath(Utils.getBrilabexDirPath());
        }

        serviceConnection_postInit();
    }

    /**
     * Logs a one-time cpu_arch analytics event with the device ABI, the build ABI, screen size and
     * whether gyroscope and step-detector sensors are present.
     */
    private void checkCpuAbi ()
    {
        String deviceCpu = Utils.getCpuAbi ();
        String appCpu = BuildConfig.ABI.replace("[", "").replace("]", "");

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mActivity);

        // Skips when the flag is already stored, so the event is sent once until app data is
        // cleared.
        if (!pref.getBoolean(KEY_CPU_LOGGED, false)) {
            DisplayMetrics metrics = new DisplayMetrics ();
            mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

            Map<String, String> eventParams = new HashMap<>();

            eventParams.put("device", deviceCpu);
            eventParams.put("apk", BuildConfig.ABI);
            eventParams.put("matching", "1");
            eventParams.put("scrnWidth", String.valueOf(metrics.widthPixels));
            eventParams.put("scrnHeight", String.valueOf(metrics.heightPixels));
            eventParams.put("gyro", mActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE) ? "1" : "0");
            eventParams.put("pedo", mActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_DETECTOR) ? "1" : "0");

            // Save event
            BrilabexMain.getFeature().getSystemFeature().logEvent("cpu_arch", eventParams, AnalyticsLogger.EventType.Event);

            // apply writes asynchronously; the flag is stored only after the event has been handed
            // to logEvent.
            pref.edit().putBoolean(KEY_CPU_LOGGED, true).apply();
        }
    }

    /**
     * Starts the service in the foreground and, when bindService is true, binds it; otherwise
     * launches WelcomeActivity for request 227, and onActivityResult then starts and binds.
     * startNavi passes false because the onStart call that follows it does the binding.
     */
    private void checkIfOnboarding(boolean bindService) {
        if (!shouldShowOnboarding()) {
            doStartService();
            if (bindService) {
                doBindService();
            }
        } else {
            Intent intent = new Intent(mActivity, WelcomeActivity.class);
            mActivity.startActivityForResult(intent, 227);
        }
    }

    /**
     * Applies managed app restrictions: JSON values for the settings and menu overloads are
     * converted to ini text and written to their ini files, and a device serial number is passed
     * to BrilabexMain. Runs on every resume and on the restrictions-changed broadcast; absent or
     * empty keys are skipped.
     */
    private void checkManagedConfigurations() {
        if (BrilabexMain.exists()) {
            Context context = mActivity.getApplicationContext();

            String settingsIniDataJson = getConfigurationValue("settingsOverloadIniDataKey");
            if (null != settingsIniDataJson) {
                String settingsIniData = DataFormatCoversions.jsonToIniFile(settingsIniDataJson);
                FileUtils.writeStringToIniFile(context, settingsIniData, "settings_overload.ini");
            }

            String menuIniDataJson = getConfigurationValue("menuOverloadIniDataKey");
            if (null != menuIniDataJson) {
                String menuIniData = DataFormatCoversions.jsonToIniFile(menuIniDataJson);
                FileUtils.writeStringToIniFile(context, menuIniData, "menu_overload.ini");
            }

            String serialNumber = getConfigurationValue("deviceSerialNumber");
            if (null != serialNumber) {
                BrilabexMain.getInstance().NotifyMdmSerialNumberObtained(serialNumber);
            }
        }
    }

    /**
     * Returns the restriction string for key and maps an empty string to null, so callers need
     * only a null check.
     */
    private String getConfigurationValue(String key) {
        RestrictionsManager restrictionsManager = (RestrictionsManager) mActivity.getSystemService(Context.RESTRICTIONS_SERVICE);
        Bundle appRestrictions = restrictionsManager.getApplicationRestrictions();
        String value = appRestrictions.getString(key);
        if (null != value) {
            if (value.isEmpty())
                return null;
        }
        return value;
    }

    /**
     * Reached from the not-writable dialog's OK button; copies the data dir on a worker thread. A
     * null result shows an error whose OK unbinds the service and releases receivers; otherwise
     * the service gets the new path and runNavi is posted to mHandler.
     */
    private void copyBrilabexDir() {
        new CopyBrilabexDirAsyncTask(mActivity) {
            @Override
            protected void onPostExecute(String aurapath) {
                super.onPostExecute(aurapath);
                if (null == aurapath) {
                    Dialog dialog = new AlertDialog.Builder(mActivity)
                            .setMessage(R.string.com_brilabex_message_error_transfer)
                            .setPositiveButton(R.string.com_brilabex_button_ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int whichButton) {
                                            doUnbindService();
                                            finishActivity();
                                        }
                                    }).create();
                    dialog.show();
                } else {
                    mService.setNaviPath(aurapath);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            runNavi();
                        }
                    });
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Last startup step: applies forced 3D blit, passes the launch intent to the common feature
     * (marking a web link on the service when it is handled), and logs app_started and the CPU
     * event. It then either launches DownloaderActivity for request 222 or runs navigation
     * directly.
     */
    private void serviceConnection_postInit ()
    {
        // onDestroy may clean BrilabexMain while the directory task is running; in that case
        // nothing more starts.
        if (!BrilabexMain.exists()) {
            return ;
        }

        if(SettingsIni.getInstance().getForce3DBlit() )
        {
            BrilabexMain.getInstance().Force3DBlit();
        }

        if (BrilabexMain.getFeature().getCommonFeature().handleIntent(mActivity.getIntent())) {
            mService.setWebLink();
        }

        Map<String, String> eventParams = new HashMap<>();
        eventParams.put("origin", "integrated");

        BrilabexMain.getFeature().getSystemFeature().logEvent("app_started", eventParams, AnalyticsLogger.EventType.EventFlurry);

        checkCpuAbi ();

        // The downloader path defers runNavi to onActivityResult case 222, which runs it only on
        // RESULT_OK.
        if (Downloader.isDownloaderNeeded() && Downloader.shouldUpdateResources(mActivity)) {
            Intent downloader = new Intent(mActivity.getBaseContext(),
                    DownloaderActivity.class);
            mActivity.startActivityForResult(downloader, 222);
        } else {
            runNavi();
        }
    }

    private void doBindService() {
        // Establish a connection with the service.  We use an explicit
        // class name because we want a specific service implementation that
        // we know will be running in our own process (and thus won't be
        // supporting component replacement by other applications).

        if (mBindIntent == null)
            mBindIntent = new Intent(mActivity, BrilabexNaviService.class);

        mActivity.bindService(mBindIntent, mConnection, Context.BIND_AUTO_CREATE);
        // Marked bound as soon as the bind is requested, before onServiceConnected runs;
        // doUnbindService also requires mService, so it does nothing until the connection arrives.
        mIsServiceBound = true;
    }

    /**
     * Starts the service with the same explicit intent used for binding; a started service keeps
     * running after unbind until stopSelf, which doUnbindService calls.
     */
    private void doStartService() {
        if (mBindIntent == null) {
            mBindIntent = new Intent(mActivity, BrilabexNaviService.class);
        }
        ContextCompat.startForegroundService(mActivity, mBindIntent);
    }

    /**
     * Unbinds, stops the service and clears mService. It does nothing unless the service is both
     * connected and bound, so the second of repeated calls (for example, a finish broadcast
     * followed by onDestroy) has no effect.
     */
    private void doUnbindService() {
        if (mService != null && mIsServiceBound) {
            // Detach our existing connection.
            mActivity.unbindService(mConnection);
            mService.stopSelf();
            mService = null;
            mIsServiceBound = false;
        }
    }

    /**
     * Called from onStart; replays the deferred post-execute step once, clearing the flag first so
     * it cannot run twice.
     */
    private void embeddedStartFix1 ()
    {
        if (mEmbdedStartFix1)
        {
            mEmbdedStartFix1 = false;
            asynctask_onpostexecute();
        }
    }

    /**
     * Starts the navigation thread once for a request made through setEmbdedStartFix2; while
     * mService is null the flag stays set for a later call.
     */
    public static void embeddedStartFix2 ()
    {
        if (mEmbdedStartFix2 && mService != null)
        {
            mEmbdedStartFix2 = false;
            mService.startNaviThread();
        }
    }

    /**
     * Maps the engine's broadcast actions from mFilter to dialogs, task minimizing, resource
     * release or a restrictions reload; the onDestroy action is in the filter but matches no
     * branch here, so it is ignored.
     */
    private class ServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("com.brilabex.intent.action.closedGps")) {
                mActivity.showDialog(DIALOG_GPS);
            } else if (action.equals("com.brilabex.intent.action.finish")) {
                intentFinish ();
            } else if (action.equals("com.brilabex.intent.action.noDir")) {
                mActivity.showDialog(DIALOG_DIR);
            } else if (action.equals("com.brilabex.intent.action.noSdcard")) {
                mActivity.showDialog(DIALOG_SDCARD);
            } else if (action.equals("com.brilabex.intent.action.minimize_local")) {
                // With nonRoot false, moveTaskToBack moves the task only when this activity is the
                // task's root.
                mActivity.moveTaskToBack(false);
            } else if (action.equals("com.brilabex.intent.action.notWritable")) {
                mActivity.showDialog(DIALOG_NOT_WRITABLE);
            } else if (action.equals("com.brilabex.intent.action.auraNotLoaded")) {
                // The service is released before the reinstall dialog appears; that dialog's
                // buttons and its dismissal then release the receivers.
                doUnbindService();
                mActivity.showDialog(DIALOG_AURA_NOT_LOADED);
            } else if (action.equals("android.intent.action.APPLICATION_RESTRICTIONS_CHANGED")) {
                checkManagedConfigurations();
            }
        }
    }

    /**
     * Handles the engine's finish broadcast: flags the finish as engine-initiated so onDestroy
     * passes false to Quit, then releases receivers and the service.
     */
    void intentFinish ()
    {
        mFinishedFromAura = true;
        finishActivity ();
        doUnbindService ();
    }

    /**
     * True only for a down event of the given key while started.
     */
    public boolean isKeyDown(int keyCode, KeyEvent event) {
        return !mStopped && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == keyCode;
    }

    /**
     * Unlike isKeyDown, keyCode is not compared: any up event qualifies while started and while
     * BrilabexMain exists.
     */
    public boolean isKeyUp(int keyCode, KeyEvent event) {
        return !mStopped && BrilabexMain.getInstance() != null && event.getAction() == KeyEvent.ACTION_UP;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mStopped)
            return;
        // Re-creates the BrilabexMain instance first, since results can arrive after it was cleaned
        // up.
        BrilabexMain.initInstance(mActivity, mHandler);
        switch (requestCode) {
            case 211: // location settings returned
                break;
            // Starts the navigation thread whatever the result code, as long as the service is
            // connected.
            case 1001:
                if (mService != null) {
                    mService.startNaviThread();
                }
                break;
            case 222: // downloader returned
                // runNavi is posted rather than called, and mService is checked again because the
                // service may disconnect before the post runs.
                if (resultCode == Activity.RESULT_OK) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mService != null) {
                                runNavi();
                            }
                        }
                    });
                } else {
                    // A cancelled or failed download unbinds the service and releases the
                    // receivers.
                    doUnbindService();
                    finishActivity();
                }
                break;
            case 227: // onboarding returned
                // Also read by onDestroy to decide whether to quit BrilabexMain.
                bPermissionsGranted = resultCode == Activity.RESULT_OK;
                if (bPermissionsGranted) {
                    // After successful onboarding, sets up the data dir path, then starts and
                    // binds the service as checkIfOnboarding would.
                    BrilabexPreferences.initializeBrilabexDirPath(mActivity);
                    doStartService();
                    doBindService();
                } else {
                    // A refused onboarding finishes the host activity outright.
                    mActivity.finish();
                }
                break;
            case 228: // phone number picker returned
                // Keeps the keyboard as it is on the onStart that follows this result.
                mHideKeyboardOnStart = false;
                BrilabexMain.getFeature().getPhoneFeature().getPhoneNumberPicker().onActivityResult(resultCode, data);
                break;
            default:
                BrilabexMain.getInstance().delegateResult(requestCode, resultCode, data);
        }
    }

    /**
     * Sends the created broadcast on every call, but the setup below runs only once per instance
     * because mFilter stays set. Setup registers the surface with the keyboard feature and
     * BrilabexMain, installs the analytics logger and edit texts, and builds the filter that
     * startNavi later registers.
     */
    public void onCreate(TextureView surface)
    {
        sendThirdPartyBroadcast(ACTION_ACTIVITY_CREATED);
        if (mFilter != null)
            return;

        if (SettingsShared.getInstance() == null)
            SettingsShared.initInstance(mActivity);

        mSurface = surface ;
        // Clears a static service left over from an earlier instance, so onStart binds afresh.
        mService = null ;

        mFilter = new IntentFilter();

        mFilter.addAction("com.brilabex.intent.action.finish");
        mFilter.addAction("com.brilabex.intent.action.closedGps");
        mFilter.addAction("com.brilabex.intent.action.noDir");
        mFilter.addAction("com.brilabex.intent.action.noSdcard");
        mFilter.addAction("com.brilabex.intent.action.onDestroy");
        mFilter.addAction("com.brilabex.intent.action.minimize_local");
        mFilter.addAction("com.brilabex.intent.action.notWritable");
        mFilter.addAction("com.brilabex.intent.action.auraNotLoaded");
        mFilter.addAction("android.intent.action.APPLICATION_RESTRICTIONS_CHANGED");

        BrilabexMain.getFeature().getSystemFeature().setLibrary(true);

        BrilabexMain.getFeature().getHudFeature().enableRouteNotification(false);

        BrilabexMain.getFeature().getKeyboardFeature().setSurface(mSurface);
        BrilabexMain.setSurface(mSurface);

        BrilabexMain.getFeature().getSystemFeature().setAnalyticsLogger(new AnalyticsLogging(mActivity.getApplicationContext()));
        // Session start is logged right after the logger is installed; onDestroy logs the matching
        // SessionEnd.
        BrilabexMain.getFeature().getSystemFeature().logEvent(null, null, AnalyticsLogger.EventType.SessionStart);
        BrilabexMain.setActivity(mActivity);

        FirebaseAnalyticsHelper.init(mActivity);

        setupEditTexts();
    }

    /**
     * Gives the keyboard feature the layout's editText and editNumber views, creating detached
     * KbEditText views when the layout lacks them or the lookup throws (for example, a
     * ClassCastException for a view of another type).
     */
    private void setupEditTexts() {
        KbEditText editText = null;
        KbEditText editNumber = null;

        try {
            editText = mActivity.findViewById(R.id.editText);
        } catch (Throwable t) {
            BrilabexApplication.logException(t);
        }

        if (editText == null) {
            editText = new KbEditText(mActivity);
        }

        BrilabexMain.getFeature().getKeyboardFeature().setEditText(editText);

        try {
            editNumber = mActivity.findViewById(R.id.editNumber);
        } catch (Throwable t) {
            BrilabexApplication.logException(t);
        }

        if (editNumber == null) {
            editNumber = new KbEditText(mActivity);
        }

        BrilabexMain.getFeature().getKeyboardFeature().setEditNumber(editNumber);
    }

    /**
     * Builds the dialog for an id. SDCARD and DIR only log an error and, like unknown ids, return
     * null.
     */
    public Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_GPS: {
                AlertDialog dialog = new AlertDialog.Builder(mActivity)
                        .setTitle(R.string.com_brilabex_title_gps_warning)
                        .setMessage(R.string.com_brilabex_message_gps_warning)
                        .setPositiveButton(R.string.com_brilabex_button_settings,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                        // Opens location settings under request 211, whose result
                                        // onActivityResult ignores.
                                        Intent gpsOptionsIntent = new Intent(
                                                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                        mActivity.startActivityForResult(gpsOptionsIntent,
                                                211);
                                    }
                                })
                        .setNegativeButton(R.string.com_brilabex_button_cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                        // Cancel continues without GPS by starting the navigation
                                        // thread; a back-press cancel does the same through the
                                        // cancel listener.
                                        mService.startNaviThread();
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                mService.startNaviThread();
                            }
                        })
                        .create();

                return dialog;
            }
            case DIALOG_SDCARD:
            case DIALOG_DIR:
                Log.e(LOG_TAG, "Failed to start navigation. Error: Necessary app resources are missing.");
                break;

            case DIALOG_NOT_WRITABLE: {
                String msg = Utils.getBrilabexString(mActivity, R.string.com_brilabex_message_not_writable);

                // Cancel gives up by unbinding and releasing receivers; OK hands off to
                // copyBrilabexDir.
                Dialog dialog = new AlertDialog.Builder(mActivity)
                        .setMessage(msg)
                        .setNegativeButton(
                                R.string.com_brilabex_button_cancel,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which)
                                    {
                                        doUnbindService();
                                        finishActivity();
                                    }
                                })
                        .setPositiveButton(
                                R.string.com_brilabex_button_ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which)
                                    {
                                        copyBrilabexDir();
                                    }
                                }).create();
                return dialog;
            }
            case DIALOG_AURA_NOT_LOADED: {
                Dialog dialog = new AlertDialog.Builder(mActivity)
                        .setMessage(R.string.com_brilabex_message_error_reinstall)
                        .setPositiveButton(R.string.com_brilabex_button_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent store = new Intent(Intent.ACTION_VIEW);
                                // Opens the app's own store page by package name through a market
                                // URI, for a reinstall.
                                store.setData(Uri.parse("market://details?id=" + mActivity.getApplicationInfo().packageName));
                                mActivity.startActivity(store);
                            }
                        })
                        .setNegativeButton(R.string.com_brilabex_button_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finishActivity();
                            }
                        })
                        .create();

                // Any dismissal, including after OK or Cancel, also calls finishActivity; repeat
                // calls do nothing there because each receiver is nulled after unregistering.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finishActivity();
                    }
                });
                return dialog;
            }
            case DIALOG_PERMISSIONS_DENIED: {
                return new AlertDialog.Builder(mActivity)
                        .setMessage(R.string.com_brilabex_message_error_permissions_denied)
                        .setPositiveButton(R.string.com_brilabex_button_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK retries onboarding with binding; Cancel only releases the
                                // receivers.
                                checkIfOnboarding(true);
                            }
                        })
                        .setNegativeButton(R.string.com_brilabex_button_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finishActivity();
                            }
                        })
                        .create();
            }
            default:
                break;
        }
        return null;
    }

    private void sendThirdPartyBroadcast(final String action) {
        final Intent intent = new Intent(action);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        mActivity.sendBroadcast(intent);
    }

    /**
     * Teardown order: quit the engine, wait for the native thread, shut down features, unload and
     * clean BrilabexMain, finish the service app, then release receivers and the service. All of
     * it is skipped when not started, but the destroyed broadcast is always sent.
     */
    public void onDestroy ()
    {
        if (!mStopped) {
            if (BrilabexMain.exists() && bPermissionsGranted) {
                BrilabexMain.getFeature().getGpsFeature().stopLocationProviderLog();
                BrilabexMain.getInstance().Quit(!mFinishedFromAura);
            }

            // Waits only while navigation runs and the service still exists; join(4000) returns
            // after at most 4000 ms even if the thread keeps running, and only an interrupt
            // reaches the catch.
            if (mService != null && BrilabexNaviService.isNaviRunning() && BrilabexMain.exists() && mService.getNaviThread() != null) {
                try {
                    mService.getNaviThread().join(4000);
                } catch (Exception e) {
                    BrilabexApplication.logException(e);
                    BrilabexMain.getFeature().getSystemFeature().logEvent("Timeout while ending native thread", null, AnalyticsLogger.EventType.CrashlyticsLog);
                    //ignore it, we tried
                }
            }

            // A null Features skips every feature shutdown below.
            Features feature = BrilabexMain.getFeature();
            if (feature != null) {
                FcdHelper.INSTANCE.stop();
                feature.getGpsFeature().close();
                feature.getStoreFeature().stopService();
                feature.getSystemFeature().logEvent(null, null, AnalyticsLogger.EventType.SessionEnd);
                feature.getHttpFeature().shutdown();
            }

            // Unload and clean come after the feature shutdowns, which still go through
            // BrilabexMain.getFeature().
            BrilabexMain.unloadAura();
            BrilabexMain.clean();

            BrilabexNaviService.finishApp();
            // Releases the receivers and the service binding, as the finish broadcast does.
            finishActivity();
            doUnbindService();

            // Set last, so a second onDestroy only sends the broadcast.
            mStopped = true;
        }
        sendThirdPartyBroadcast(ACTION_ACTIVITY_DESTROYED);
    }

    /**
     * A back press while started and resumed, but with navigation not running, ends the process
     * with status 1; otherwise, while started, down events go to the engine's event service.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN
                && !BrilabexNaviService.isNaviRunning ()
                && !mStopped
                && mResumed)
        {
            Log.d(LOG_TAG, "App is in unknown state, killing...");
            System.exit(1);
            return true;
        }

        if (!mStopped && BrilabexMain.getInstance() != null) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                return BrilabexMain.getInstance().getEventService().onKeyDown(keyCode, event);
            }
            return true;
        }

        // Keys are always consumed, even when stopped or without a BrilabexMain instance.
        return true;
    }

    /**
     * Forwards up events to the event service while started and while BrilabexMain exists; every
     * other case consumes the key by returning true.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (!mStopped && BrilabexMain.getInstance() != null) {
            if (event.getAction() == KeyEvent.ACTION_UP)
                return BrilabexMain.getInstance().getEventService().onKeyUp(keyCode, event);
            return true;
        } else
            return true;
    }

    public void onLowMemory() {
        Log.e(LOG_TAG, "!!! Low memory !!!");
    }

    public void onNewIntent(Intent intent) {
        if (mStopped)
            return;
        // Ignored until the service is connected and BrilabexMain exists.
        if (intent != null && mService != null && BrilabexMain.exists()) {
            BrilabexMain.getFeature().getCommonFeature().handleIntent(intent);
        }
    }

    /**
     * Only clears mResumed, which the back-key exit check in onKeyDown reads.
     */
    public void onPause() {
        mResumed = false;
    }

    /**
     * Sets the message each time a DIR or SDCARD dialog is shown; other ids are left as built.
     */
    public void onPrepareDialog(int id, Dialog dialog) {
        if (mStopped)
            return;
        switch (id) {
            case DIALOG_DIR:
                ((AlertDialog)dialog).setMessage(Utils.getBrilabexString(mActivity, R.string.com_brilabex_message_inifiles_missing));
                break;
            case DIALOG_SDCARD:
                ((AlertDialog)dialog).setMessage(mActivity.getString(R.string.com_brilabex_message_sdcard_missing));
                break;
            default:
                break;
        }
    }

    /**
     * Request 2 retries the phone call only when no permission was denied, so an empty result
     * array also retries. Request 3 reports each permission's outcome to listeners by matching
     * index. Other codes are ignored.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2: {
                for (int grantState : grantResults) {
                    if (grantState == PackageManager.PERMISSION_DENIED)
                        return;
                }
                BrilabexMain.getFeature().getPhoneFeature().retryCall();
                break;
            }
            case 3: {
                for (int i = 0; i < permissions.length; i++) {
                    BrilabexMain.getFeature().getSystemFeature().notifyPermissionListeners(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED);
                }
            }
        }
    }

    /**
     * Runs even while stopped, unlike onStart, and startNavi calls it once more directly.
     * Restrictions are re-read and pending permission requests resumed whenever BrilabexMain
     * exists.
     */
    public void onResume() {
        mResumed = true;

        if (BrilabexMain.exists()) {
            checkManagedConfigurations();
            BrilabexMain.getFeature().getSystemFeature().requestPendingPermissions();
        }
    }

    /**
     * Replays a deferred startup step, sets up notification channels and binds when no service is
     * connected, then, given BrilabexMain and a surface, prepares GL and handles the keyboard.
     */
    public void onStart() {
        if (mStopped)
            return;

        embeddedStartFix1 ();

        GuiUtils.setupNotificationChannels(mActivity);

        // Binds only while no connection exists; the static mService is cleared by onCreate,
        // doUnbindService and onServiceDisconnected.
        if (mService == null && !shouldShowOnboarding()) {
            doBindService();
        }

        if (!BrilabexMain.exists())
            return;

        // Without a surface, the GL setup and keyboard handling are skipped.
        if (BrilabexMain.getSurface() == null)
            return;

        if (BrilabexMain.getFeature().getGlFeature().isSurfaceCreated()) {
            BrilabexMain.getFeature().getGlFeature().setupSurface();
        }
        if (mHideKeyboardOnStart) {
            // Hides the keyboard 40 ms later, checking BrilabexMain again because it may be
            // cleaned up in between.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (BrilabexMain.exists()) {
                        BrilabexMain.getFeature().getKeyboardFeature().showKeyboard(false);
                    }
                }
            }, 40);
        } else {
            // Restores the default, so only the onStart right after a phone number pick skips
            // hiding.
            mHideKeyboardOnStart = true;
        }
    }

    /**
     * Marks the engine as in the background and hides the keyboard, but only while started, with a
     * surface and a connected service.
     */
    public void onStop() {
        if (mStopped)
            return;

        if (BrilabexMain.getSurface() == null)
            return;

        if (mService != null && BrilabexMain.getSurface() != null) {
            BrilabexMain.getFeature().getSystemFeature().setIsInBackground(true);
            BrilabexMain.getFeature().getKeyboardFeature().showKeyboard(false);
        }
    }

    /**
     * Moves the core from stopped to started; a second call while started does nothing. Registers
     * ServiceReceiver, starts the service, then runs onStart, which binds, and onResume directly.
     */
    public void startNavi() {

        if (!mStopped)
            return;

        mStopped = false;
        synchronized (mReceiversLock) {
            mReceiver = new ServiceReceiver();
            // From API 33 an export flag can be given at registration; RECEIVER_NOT_EXPORTED keeps
            // other apps' broadcasts out, while system broadcasts such as
            // APPLICATION_RESTRICTIONS_CHANGED still arrive.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                mActivity.registerReceiver(mReceiver, mFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                mActivity.registerReceiver(mReceiver, mFilter);
            }
        }

        checkIfOnboarding(false);

        onStart();
        onResume();
    }

    /**
     * Does not finish the activity: it unregisters ServiceReceiver and the Receivers set and nulls
     * both, so repeated calls do nothing. Exceptions from unregistering are logged, not thrown.
     */
    private void finishActivity() {
        synchronized (mReceiversLock) {
            try {
                if (mReceiver != null) {
                    mActivity.unregisterReceiver(mReceiver);
                    mReceiver = null;
                }
                if (mReceivers != null) {
                    mReceivers.unregister();
                    mReceivers = null;
                }
            } catch (Exception e) {
                BrilabexApplication.logException(e);
            }
        }
    }

    /**
     * Tells the service to run navigation, then replaces any previous Receivers set with a newly
     * registered one, under the same lock finishActivity uses.
     */
    private void runNavi() {
        mService.runNavi();

        synchronized (mReceiversLock) {
            if (mReceivers != null)
                mReceivers.unregister();
            mReceivers = new Receivers(mActivity);
            mReceivers.register();
        }
    }

    /**
     * Only sets the flag; embeddedStartFix2 acts on it once mService is available.
     */
    static void setEmbdedStartFix2()
    {
        mEmbdedStartFix2 = true;
    }

    /**
     * Refreshes bPermissionsGranted from the startup permission check and returns false, so
     * checkIfOnboarding starts the service every time and onStart binds whenever mService is null.
     */
    private boolean shouldShowOnboarding() {
        mActivity.getPackageName().compareToIgnoreCase("com.brilabex.fleet");
        BrilabexPreferences.getBrilabexDirPath(mActivity);
        SettingsIni.getInstance().getSkipWelcomeActivity();

        bPermissionsGranted = PermissionsUtils.checkStartupPermissions(mActivity) == PackageManager.PERMISSION_GRANTED;

        // the welcome activity is never shown
        return false;
    }
}
