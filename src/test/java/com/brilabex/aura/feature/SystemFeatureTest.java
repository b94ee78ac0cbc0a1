/*
 * Launches the screen and works its system feature. Events and exceptions go to the analytics
 * logger set on the feature. A missing permission is asked for on the screen's activity, and
 * granting it restarts the GPS service. chooseStorage blocks its calling thread on a dialog until
 * a folder is picked. The install referrer is read in the background from the store's referrer
 * service when a Features is made, and it is kept, so later Features return it without binding
 * again.
 */
package com.brilabex.aura.feature;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.brilabex.aura.BrilabexApplication;
import com.brilabex.aura.BrilabexMain;
import com.brilabex.aura.NaviScreen;
import com.brilabex.aura.analytics.AnalyticsLogger;
import com.brilabex.aura.feature.gps.LocationService;
import com.brilabex.aura.feature.system.LowSystemFeature;
import com.brilabex.aura.feature.system.StorageChooserDialog;
import com.brilabex.aura.utils.Utils;
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The system feature: analytics, permissions, the storage chooser and the install referrer.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemFeatureTest {
    private final NaviScreen screen = new NaviScreen();
    private Activity activity;
    private LowSystemFeature system;

    @After
    public void tearDown() {
        screen.close();
    }

    /**
     * The data folder must exist before the launch, and the feature comes from the main object
     * that the launch sets up.
     */
    private void launch() throws Exception {
        screen.makeDataFolder(screen.appDir());
        activity = screen.launch();
        system = BrilabexMain.getFeature().getSystemFeature();
    }

    @Test
    public void analyticsReachTheLoggerAndTheScreensEndEndsTheSession() throws Exception {
        launch();
        List<String> logged = new ArrayList<>();
        system.setAnalyticsLogger(new AnalyticsLogger(screen.app) {
            public void setCustomKey(String key, String value) {
            }

            public void logException(Throwable throwable) {
                logged.add("exception " + throwable.getMessage());
            }

            public void logEvent(String event, Map<String, String> params, EventType type) {
                logged.add(type + " " + event + " " + params);
            }

            public void onStartSession() {
                logged.add("start");
            }

            public void onEndSession() {
                logged.add("end");
            }
        });
        // A SessionStart goes to onStartSession, and a named event goes to logEvent as Event with
        // its parameters. An unnamed Event is not passed on, as the expected log shows.
        system.logEvent(null, null, AnalyticsLogger.EventType.SessionStart);
        system.logEvent("route_started", Collections.singletonMap("km", "12"), AnalyticsLogger.EventType.Event);
        system.logEvent(null, null, AnalyticsLogger.EventType.Event);
        // Exceptions logged through the application reach the same logger.
        BrilabexApplication.logException(new IllegalStateException("boom"));
        // Closing the screen ends the session, which is why end comes last.
        screen.close();
        screen.controller = null;
        assertEquals(Arrays.asList("start", "Event route_started {km=12}", "exception boom", "end"), logged);
    }

    @Test
    public void aMissingPermissionIsAskedForAndItsGrantRestartsTheGps() throws Exception {
        launch();
        // The GPS is opened first so that there is a running service for the grant to restart.
        BrilabexMain.getFeature().getGpsFeature().open();
        system.requestPermission(system.getPermission(Manifest.permission.READ_PHONE_STATE));
        // Asking for READ_PHONE_STATE puts no request on the activity here.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        shadowOf(screen.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        system.requestPermission(system.getPermission(Manifest.permission.ACCESS_FINE_LOCATION));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Fine location is refused, so it is requested from the activity on its own, with request
        // code 3.
        assertEquals(3, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, asked.requestedPermissions);

        shadowOf(screen.app).clearStartedServices();
        // Granting it under code 3 stops the location service and starts it again, in that order.
        activity.onRequestPermissionsResult(3, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(LocationService.class.getName(), shadowOf(screen.app).getNextStoppedService().getComponent().getClassName());
        assertEquals(LocationService.class.getName(), shadowOf(screen.app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void theStorageChooserAnswersTheWaitingEngineWithTheChosenFolder() throws Exception {
        launch();
        String internal = screen.app.getFilesDir().getPath();
        String external = screen.appDir().getPath();
        AtomicReference<StorageChooserDialog.Result> chosen = new AtomicReference<>();
        // chooseStorage waits for the answer, so it runs on its own thread while the main looper
        // shows the dialog.
        Thread engine = new Thread(() -> chosen.set(system.chooseStorage(internal, external)));
        engine.start();
        // The dialog is answered only once it is shown and the thread is waiting on it.
        NaviScreen.waitFor("the chooser", () -> ShadowDialog.getLatestDialog() != null && engine.getState() == Thread.State.WAITING);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Checking item 1 and pressing the positive button picks the external folder. The answer
        // is the app's folder name under that folder, and it needs a permission.
        dialog.getListView().setItemChecked(1, true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        NaviScreen.idle();
        engine.join(5000);
        assertEquals(external + "/" + Utils.getBrilabexDirName(), chosen.get().getPath());
        assertTrue(chosen.get().getRequiresPermission());
    }

    @Test
    public void theInstallReferrerIsReadOnceAndKept() {
        // The store that installed the app, and its referrer service.
        ComponentName store = new ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        PackageInfo info = new PackageInfo();
        info.packageName = store.getPackageName();
        info.setLongVersionCode(80837300);
        ServiceInfo service = new ServiceInfo();
        service.packageName = store.getPackageName();
        service.name = store.getClassName();
        info.services = new ServiceInfo[]{service};
        // The store's package is installed with its referrer service, and binding to that
        // component returns the stub below.
        shadowOf(screen.app.getPackageManager()).installPackage(info);
        AtomicInteger asked = new AtomicInteger();
        shadowOf(screen.app).setComponentNameAndServiceForBindService(store, new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle c(Bundle args) {
                // Counts each time the referrer is asked for, and answers with utm_source=fleet.
                asked.incrementAndGet();
                Bundle answer = new Bundle();
                answer.putString("install_referrer", "utm_source=fleet");
                return answer;
            }
        });

        Handler handler = new Handler(Looper.getMainLooper());
        LowSystemFeature system = new Features(screen.app, handler).getSystemFeature();
        // The referrer is fetched after the Features is made, so it stays null until the main
        // looper runs.
        assertNull(system.getInstallReferrer());
        NaviScreen.idle();
        assertEquals("utm_source=fleet", system.getInstallReferrer());
        // A second Features returns the kept referrer at once, and idling again shows that the
        // service was asked only once.
        assertEquals("utm_source=fleet", new Features(screen.app, handler).getSystemFeature().getInstallReferrer());
        NaviScreen.idle();
        assertEquals(1, asked.get());
    }
}
