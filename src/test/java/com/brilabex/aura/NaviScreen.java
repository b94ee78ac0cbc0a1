/*
 * The constructor only prepares the environment: permissions, empty restrictions, mounted storage,
 * the created service and its registered binder. Tests that need data call makeDataFolder before
 * launching. create builds the activity, passes any service start it asked for to the one service
 * instance, and resumes it. showMap then hands the laid-out map its surface, and close tears the
 * activity down. Every step idles the main looper, so posted work has run before the caller checks
 * anything.
 */
package com.brilabex.aura;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.view.TextureView;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.brilabex.aura.utils.Utils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.function.BooleanSupplier;

/**
 * The main screen under Robolectric, with the parts the system plays on a device: it creates the
 * navi service for the screen's bind and start, and gives the map view its surface.
 */
public class NaviScreen {
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until create is called, and close skips the teardown while it is null.
     */
    public ActivityController<BrilabexNaviActivity> controller;
    /**
     * Created once in the constructor, and started only if the activity asks for a start.
     */
    ServiceController<BrilabexNaviService> serviceController;
    public BrilabexNaviService service;
    /** What the screen is launched with; null: as the launcher does. */
    public Intent intent = null;

    public NaviScreen() {
        // Granted up front, so the screen finds location and phone-state access already given.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.READ_PHONE_STATE);
        // A device without managed configuration has none (Robolectric's default is null).
        shadowOf(app.getSystemService(RestrictionsManager.class)).setApplicationRestrictions(new Bundle());
        // The storage is mounted (Robolectric's default: removed, no state for the app's volume).
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageState(appDir(), Environment.MEDIA_MOUNTED);
        // The single service instance that both the bind and any start reach.
        serviceController = Robolectric.buildService(BrilabexNaviService.class).create();
        service = serviceController.get();
        // Background work (the core's data folder lookup) runs at once; its result still goes
        // through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ComponentName name = new ComponentName(app, BrilabexNaviService.class);
        // The binder is taken once here and registered under the service's name, so every bind
        // from the screen connects to this same instance.
        IBinder binder = service.onBind(new Intent(app, BrilabexNaviService.class));
        // A service that gives no binder connects no one.
        if (binder != null)
            shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
        else
            shadowOf(app).declareComponentUnbindable(name);
    }

    /** Where the core looks for the data folder. */
    public File appDir() {
        // The first external files directory, on the volume the constructor marks as mounted.
        return ContextCompat.getExternalFilesDirs(app, null)[0];
    }

    /** A data folder in parent with the resources of this version. */
    public File makeDataFolder(File parent) throws IOException {
        // Returns the data folder itself, not its ini folder, so callers add "ini" when they need
        // it.
        File dir = new File(parent, Utils.getBrilabexDirName());
        File ini = new File(dir, Utils.getIniFilesDir());
        ini.mkdirs();
        try (FileWriter writer = new FileWriter(new File(ini, "version.txt"))) {
            writer.write("140");
        }
        return dir;
    }

    /** Launches the screen and gives its map a surface. */
    public BrilabexNaviActivity launch() {
        create();
        showMap();
        return controller.get();
    }

    /** Launches the screen as the launcher would; the start it asks for reaches the service. */
    public void create() {
        controller = Robolectric.buildActivity(BrilabexNaviActivity.class, intent).create();
        // Takes the start the activity requested while it was being created, or null if it asked
        // for none.
        Intent start = shadowOf(app).getNextStartedService();
        if (start != null)
            serviceController.withIntent(start).startCommand(0, 1);
        controller.start().resume().visible();
        idle();
    }

    /** The laid-out map view gets its surface, as the display gives it. */
    public void showMap() {
        TextureView map = map();
        SurfaceTexture surface = new SurfaceTexture(0);
        map.setSurfaceTexture(surface);
        // The listener is called directly with the size the view was laid out at, which is the
        // size the engine's -r argument is built from.
        map.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, map.getWidth(), map.getHeight());
        idle();
    }

    public TextureView map() {
        // The map is the container's first child, and any other view there would fail the cast.
        return (TextureView) ((ViewGroup) controller.get().findViewById(R.id.container)).getChildAt(0);
    }

    public void close() {
        if (controller != null)
            controller.pause().stop().destroy();
        // Idles so the teardown work the activity posted has run before any checks.
        idle();
    }

    public static void idle() {
        // Runs only the tasks already due on the main looper. Delayed tasks keep waiting, unlike
        // idleMainLooper with a duration.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background work included), 10 s at most. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // 500 rounds with a 20 ms sleep give the 10 s limit. The condition is checked after each
        // idle, so a condition that already holds returns at once without sleeping.
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early and fails just as a timeout does.
                break;
            }
        }
        fail("timed out waiting for " + what);
    }
}
