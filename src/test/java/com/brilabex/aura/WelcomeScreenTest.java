/*
 * Covers the first-run welcome screen: its countdown that continues on its own, its per-permission
 * explanations after a denial, and moving a preinstalled data folder into place. It also checks
 * that the screen's OK result reaches the main screen. The screen is driven by Robolectric's
 * main-looper clock and by direct calls to onRequestPermissionsResult. Only the second test starts
 * the engine, so that its permissions event can be logged.
 */
package com.brilabex.aura;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brilabex.aura.frw.WelcomeActivity;
import com.brilabex.aura.utils.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WelcomeScreenTest {

    @After
    public void stop() {
        // Runs after every test, including those that never started the engine, to clear the
        // engine and any data path left behind.
        ScreenEnv.stop();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void countdownEndsWithOkAndTheCoreThenStartsTheService() throws Exception {
        WelcomeActivity welcome = Robolectric.setupActivity(WelcomeActivity.class);
        assertEquals("Welcome", text(welcome, R.id.tvTitle));
        // Before any denial the phone explanation is hidden.
        assertEquals(View.GONE, welcome.findViewById(R.id.tvPhonePermission).getVisibility());
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // After 5 seconds the label shows 5 left. The next 6 seconds end the countdown, 11 seconds
        // after the screen opened.
        assertEquals("Continue (5)", text(welcome, R.id.btnContinue));
        // From Android R on the screen asks for nothing and counts that as granted.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertTrue(welcome.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(welcome).getResultCode());

        NaviScreen screen = new NaviScreen();
        screen.makeDataFolder(screen.appDir());
        screen.create();
        // The welcome result is handed to the main screen under request code 227, after which the
        // screen starts the navigation service.
        screen.controller.get().onActivityResult(227, Activity.RESULT_OK, shadowOf(welcome).getResultIntent());
        Intent start = shadowOf(screen.app).getNextStartedService();
        assertEquals(BrilabexNaviService.class.getName(), start.getComponent().getClassName());
        screen.close();
    }

    @Test
    public void denialShowsItsExplanationsUntilAllAreGrantedAndIsLogged() throws Exception {
        ScreenEnv.startEngine();
        // Debug logging goes into a data folder on external storage, so the permissions event can
        // be read back.
        ScreenEnv.debugLog(new File(Environment.getExternalStorageDirectory(), "data"));
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
        WelcomeActivity welcome = controller.get();
        String[] asked = {READ_PHONE_STATE, ACCESS_FINE_LOCATION};
        // Phone denied, location granted: one denial keeps the screen open and shows only the
        // phone explanation.
        welcome.onRequestPermissionsResult(102, asked, new int[]{PERMISSION_DENIED, PERMISSION_GRANTED});
        assertEquals(View.GONE, welcome.findViewById(R.id.tvTitle).getVisibility());
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.tvPhonePermission).getVisibility());
        assertEquals(View.GONE, welcome.findViewById(R.id.tvStoragePermission).getVisibility());
        // The button's label changes to ask for the permissions again.
        assertEquals("Allow permissions", text(welcome, R.id.btnContinue));
        assertFalse(welcome.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(welcome).getResultCode());

        // A second answer granting both permissions closes the screen with OK.
        welcome.onRequestPermissionsResult(102, asked, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        assertTrue(welcome.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(welcome).getResultCode());
        controller.pause().stop().destroy();
        // The event is read after the screen is destroyed, and it records the second request's
        // outcome as approvedAll=repeated_yes.
        String line = ScreenEnv.logged().get(0);
        assertTrue(line, line.startsWith("Logging event:'permissions' type:Event") && line.contains("approvedAll=repeated_yes"));
    }

    @Test
    public void preinstalledDataFilesAreMovedIntoTheDataFolder() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File preinstalled = new File(Environment.getExternalStorageDirectory(), Utils.getBrilabexDirName());
        File version = new File(preinstalled, Utils.getIniFilesDir() + "/version.txt");
        version.getParentFile().mkdirs();
        // A version file under the data folder's name on external storage counts as preinstalled
        // data, which the screen announces with a toast when it opens.
        Files.write(version.toPath(), "140".getBytes());

        WelcomeActivity welcome = Robolectric.setupActivity(WelcomeActivity.class);
        assertEquals("Preinstalled data files found.", ShadowToast.getTextOfLatestToast());
        ((Button) welcome.findViewById(R.id.btnContinue)).performClick();
        // Idling the main looper lets the move that Continue triggers finish before anything is
        // checked.
        ShadowLooper.idleMainLooper();

        assertEquals("The data files were moved.", ShadowToast.getTextOfLatestToast());
        // The destination is the data folder path the preferences hold after the move.
        File moved = new File(BrilabexPreferences.getBrilabexDirPath(welcome), Utils.getIniFilesDir() + "/version.txt");
        assertTrue(moved.isFile());
        // The folder is moved, not copied: the original no longer exists.
        assertFalse(preinstalled.exists());
        assertTrue(welcome.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(welcome).getResultCode());
    }
}
