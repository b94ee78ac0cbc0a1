/*
 * Sets up, once per test, what the plugin needs under Robolectric, and gives tests control of the
 * main looper. The constructor prepares permissions, storage, AsyncTask execution and the service
 * binding before it creates the activity, callback and factory. A test then shows the view and
 * calls attachMap to bring up the fragment and deliver the service start. idle and waitFor let
 * posted work run, and close ends the activity.
 */
package app.brilabex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.brilabex.aura.BrilabexNaviService;

import eu.transassist.transassistapp.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import io.flutter.plugin.platform.PlatformView;

/**
 * The Flutter app's part under Robolectric and no more: its activity (a FragmentActivity) creates
 * the view factory with the callback it also hands to the Dart side, and shows the factory's view
 * in its content. The system's part is played as for the navigation app: mounted storage, the navi
 * service for the map's start and bind, and the map view's surface.
 */
class FlutterHost {
    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<BrilabexNaviService> service;
    final ActivityController<FragmentActivity> controller;
    final FragmentActivity activity;
    final BrilabexNaviCallback callback;
    final BrilabexViewFactory factory;

    FlutterHost() {
        // Granted up front, so the plugin's permission checks succeed without a request.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.READ_PHONE_STATE);
        // An empty Bundle makes the application restrictions present but empty.
        shadowOf(app.getSystemService(RestrictionsManager.class)).setApplicationRestrictions(new Bundle());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Mounted is set for the shared storage and, separately, for the app's first external
        // files directory.
        ShadowEnvironment.setExternalStorageState(ContextCompat.getExternalFilesDirs(app, null)[0], Environment.MEDIA_MOUNTED);
        // AsyncTasks run at once on the thread that executes them, not in the background.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        service = Robolectric.buildService(BrilabexNaviService.class).create();
        // Any bindService to BrilabexNaviService receives the binder of this one created service,
        // so the map and the test share its instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BrilabexNaviService.class),
                service.get().onBind(new Intent(app, BrilabexNaviService.class)));
        controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        activity = controller.get();
        callback = new BrilabexNaviCallback(activity);
        factory = new BrilabexViewFactory(activity, callback);
        // The display gives the map view its surface once the view is in the window, at the
        // container's size.
        activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            // Covers only fragments of the activity's own manager, since the registration passes
            // false for recursive. Each start hands the map a new surface.
            @Override
            public void onFragmentStarted(@NonNull FragmentManager fm, @NonNull Fragment f) {
                View container = activity.findViewById(R.id.brilabexmap);
                // The fragment's root must be a ViewGroup whose first child is the map's
                // TextureView; otherwise the cast throws.
                TextureView map = (TextureView) ((ViewGroup) f.requireView()).getChildAt(0);
                SurfaceTexture surface = new SurfaceTexture(0);
                map.setSurfaceTexture(surface);
                // The listener is called directly with the container's size, so the map view must
                // have set its listener before the fragment starts.
                map.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, container.getWidth(), container.getHeight());
            }
        }, false);
    }

    /** The platform view for a Dart widget, shown in the activity's content. */
    PlatformView showView() {
        PlatformView view = factory.create(activity, 0, null);
        activity.setContentView(view.getView());
        return view;
    }

    BrilabexMapFragment fragment() {
        // Null until a map fragment is added under the container id.
        return (BrilabexMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.brilabexmap);
    }

    /**
     * Runs the main looper (and its clock) until the map fragment is resumed; the start the map
     * asks for reaches the service.
     */
    void attachMap() {
        waitFor("the map fragment", () -> fragment() != null && fragment().isResumed());
        // getNextStartedService consumes the intent, so only a start asked for since the last
        // check is delivered, with start id 1.
        Intent start = shadowOf(app).getNextStartedService();
        if (start != null)
            service.withIntent(start).startCommand(0, 1);
        idle();
    }

    /** The app's activity closes; its map fragment goes with it. */
    void close() {
        // Pause, stop and destroy follow the order Android's lifecycle requires.
        controller.pause().stop().destroy();
        idle();
    }

    /** Runs what is due on the main looper, its clock 100 ms on (the map's attach waits 1 s). */
    static void idle() {
        // idleFor runs the tasks due within the next 100 ms of looper time and moves the clock on
        // by that much.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Runs the main looper until the condition holds (background work included), 10 s at most. */
    static void waitFor(String what, BooleanSupplier condition) {
        // Each round advances the looper 100 ms and sleeps 20 ms of real time for background
        // threads. The 500 rounds come to 50 s of looper time and 10 s of sleep.
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early, and it is reported as a timeout.
                break;
            }
        }
        fail("timed out waiting for " + what);
    }
}
