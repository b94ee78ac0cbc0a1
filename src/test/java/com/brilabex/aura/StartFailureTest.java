/*
 * Starts the main screen under failing conditions and checks how each one is reported. No data
 * folder or no storage is reported by a broadcast action, a folder that refuses writes, a closed
 * GPS or an engine that did not load each bring up a dialog, and outdated resources send the user
 * through the downloader. The tests drive NaviScreen by hand: they feed activity results and send
 * the service's broadcasts themselves, then idle the main looper so receivers and dialogs run.
 */
package com.brilabex.aura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;

import com.brilabex.aura.downloader.DownloaderActivity;
import com.brilabex.aura.engine.MapEngine;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartFailureTest {
    /**
     * The engine is a singleton shared by all tests, so any state a test changes on it must be
     * restored in close().
     */
    private final MapEngine engine = MapEngine.ENGINE;
    private NaviScreen screen;

    @After
    public void close() {
        screen.close();
        // Restores the flag that engineNotLoadedOffersTheStorePage clears, so later tests see a
        // loaded engine.
        engine.installed = true;
    }

    /** Starts without a data folder; the downloader reports success without bringing one. */
    private String startWithoutDataFolder(String storageState) {
        screen = new NaviScreen();
        // The storage state must be set before create(), because the outcome of the start differs
        // by it.
        ShadowEnvironment.setExternalStorageState(storageState);
        screen.create();
        ShadowActivity activity = shadowOf(screen.controller.get());
        ShadowActivity.IntentForResult downloader = activity.getNextStartedActivityForResult();
        // 222 is the request code under which the screen starts the downloader.
        assertEquals(222, downloader.requestCode);
        activity.receiveResult(downloader.intent, Activity.RESULT_OK, null);
        NaviScreen.idle();
        List<Intent> broadcasts = shadowOf(screen.app).getBroadcastIntents();
        // The reason is read from the most recent broadcast, so anything sent earlier during the
        // start is ignored.
        return broadcasts.get(broadcasts.size() - 1).getAction();
    }

    @Test
    public void noDataFolderIsReportedAsNoDir() {
        // With storage mounted but no folder, the reason is noDir.
        assertEquals("com.brilabex.intent.action.noDir", startWithoutDataFolder(Environment.MEDIA_MOUNTED));
        assertFalse(engine.running);
        // Closed at the dialog: the screen's two receivers and its service binding are released.
        int registered = shadowOf(screen.app).getRegisteredReceivers().size();
        screen.close();
        screen.controller = null;
        assertEquals(registered - 2, shadowOf(screen.app).getRegisteredReceivers().size());
        assertEquals(1, shadowOf(screen.app).getUnboundServiceConnections().size());
    }

    @Test
    public void noStorageIsReportedAsNoSdcard() {
        assertEquals("com.brilabex.intent.action.noSdcard", startWithoutDataFolder(Environment.MEDIA_REMOVED));
    }

    @Test
    public void firstStartWithoutStorageWhoseFolderCannotBeMadeIsReportedAsNoSdcard() throws Exception {
        screen = new NaviScreen();
        // The storage's folder lies under a file, so it cannot be made.
        ShadowEnvironment.setExternalStorageDirectory(new File(File.createTempFile("file", null), "sdcard").toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // Here the report comes straight from create(), without any downloader result being fed
        // in.
        screen.create();
        List<Intent> broadcasts = shadowOf(screen.app).getBroadcastIntents();
        assertEquals("com.brilabex.intent.action.noSdcard", broadcasts.get(broadcasts.size() - 1).getAction());
    }

    @Test
    public void notWritableDataFolderIsCopiedOnOkAndNavigationRunsThere() throws Exception {
        screen = new NaviScreen();
        // The folder is made on external storage, not in the app's directory, so it is the one
        // that gets copied.
        File old = screen.makeDataFolder(Environment.getExternalStorageDirectory());
        screen.create();
        // What the service sends when the folder refuses writes
        screen.app.sendBroadcast(new Intent("com.brilabex.intent.action.notWritable"));
        NaviScreen.idle();
        // The positive button accepts the copy into the app's directory.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        NaviScreen.idle();
        screen.showMap();
        NaviScreen.waitFor("the engine", () -> engine.running);

        File copy = new File(screen.appDir(), old.getName());
        // The engine's working directory is the copy's ini folder, and the copied version file
        // keeps "140".
        assertEquals(new File(copy, "ini").getAbsolutePath(), engine.cwd);
        assertEquals("140", new String(Files.readAllBytes(new File(copy, "ini/version.txt").toPath())));
    }

    @Test
    public void closedGpsAsksToOpenTheLocationSettings() throws Exception {
        screen = new NaviScreen();
        screen.makeDataFolder(screen.appDir());
        screen.launch();
        // The service's broadcast is sent by hand once the screen is fully launched.
        screen.app.sendBroadcast(new Intent("com.brilabex.intent.action.closedGps"));
        NaviScreen.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.app.getString(R.string.com_brilabex_title_gps_warning), shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        NaviScreen.idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen.controller.get()).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        // The location settings are opened for a result under request code 211.
        assertEquals(211, settings.requestCode);
    }

    @Test
    public void engineNotLoadedOffersTheStorePage() throws Exception {
        // Cleared before the screen is created, so create() finds the engine not loaded and shows
        // its dialog at once.
        engine.installed = false;
        screen = new NaviScreen();
        screen.makeDataFolder(screen.appDir());
        screen.create();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        NaviScreen.idle();
        Intent store = shadowOf(screen.app).getNextStartedActivity();
        assertEquals("market://details?id=com.brilabex.aura", store.getDataString());
        // Choosing the store page never starts the engine.
        assertFalse(engine.running);
    }

    @Test
    public void outdatedResourcesGoThroughTheDownloaderBeforeNavigation() throws Exception {
        screen = new NaviScreen();
        File dir = screen.makeDataFolder(screen.appDir());
        // Without version.txt the resources count as outdated even though the folder exists.
        new File(dir, "ini/version.txt").delete();
        screen.create();
        ShadowActivity activity = shadowOf(screen.controller.get());
        ShadowActivity.IntentForResult downloader = activity.getNextStartedActivityForResult();
        assertEquals(DownloaderActivity.class.getName(), downloader.intent.getComponent().getClassName());

        // Only create() runs; the downloader finishes itself later, which waitFor polls for.
        DownloaderActivity download = Robolectric.buildActivity(DownloaderActivity.class, downloader.intent).create().get();
        NaviScreen.waitFor("the downloader", download::isFinishing);
        // The downloader's own result code is passed back, so the screen sees exactly what it
        // reported.
        activity.receiveResult(downloader.intent, shadowOf(download).getResultCode(), null);
        screen.showMap();
        NaviScreen.waitFor("the engine", () -> engine.running);
        // The downloader rewrote the version file the test deleted.
        assertTrue(new File(dir, "ini/version.txt").exists());
    }
}
