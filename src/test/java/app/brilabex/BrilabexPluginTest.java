/*
 * Robolectric tests of the plugin's path from a Flutter host to the shared MapEngine.ENGINE: the
 * view factory, the map fragment's attach, resource extraction, and the callback that forwards
 * truck settings and a destination. They show that the setters only store values until the
 * engine's 1010 event, that later 1010 events replay the latest stored values, and that failures
 * surface as toasts. ENGINE is one instance for every test, so its fields are reset by hand where
 * a test needs them empty.
 */
package app.brilabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.brilabex.aura.BrilabexMain;
import com.brilabex.aura.BrilabexNaviService;
import com.brilabex.aura.BrilabexPreferences;
import com.brilabex.aura.engine.MapEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;

import eu.transassist.transassistapp.R;
import io.flutter.plugin.platform.PlatformView;
import navigation.NavigationApi;

@RunWith(RobolectricTestRunner.class)
public class BrilabexPluginTest {
    private final MapEngine engine = MapEngine.ENGINE;

    private static NavigationApi.TruckParams truck(double height) {
        NavigationApi.TruckParams truck = new NavigationApi.TruckParams();
        truck.setHeight(height);
        truck.setWidth(2.5);
        // The fraction shows that the weight is truncated: the engine receives 18000, not 18001.
        truck.setTotalWeight(18000.9);
        return truck;
    }

    private static NavigationApi.Destination destination(double latitude, double longitude) {
        NavigationApi.Destination destination = new NavigationApi.Destination();
        destination.setLatitude(latitude);
        destination.setLongitude(longitude);
        return destination;
    }

    @Test
    public void factoryGivesOneViewWhoseMapAttachesOnceInTheLayoutAndStartsNavigationWhoseEndFinishesTheHost() {
        FlutterHost host = new FlutterHost();
        PlatformView view = host.factory.create(host.activity, 0, null);
        // A second create, with another id and params, returns the very same view, so the factory
        // holds one view.
        assertSame(view, host.factory.create(host.activity, 1, Collections.emptyMap()));
        View root = view.getView();
        assertEquals(R.id.brilabexmap, root.getId());

        // The resources are extracted, and the first attach comes while the view is not shown.
        FlutterHost.waitFor("the resources", () -> new File(BrilabexPreferences.getBrilabexDirPath(host.app), "ini/version.txt").exists());
        // Twelve idles advance the main looper 1.2 s, past the 1 s the attach waits, so the attach
        // has had its chance to run.
        for (int i = 0; i < 12; i++)
            FlutterHost.idle();
        assertNull(host.fragment());

        host.activity.setContentView(root);
        host.attachMap();
        FlutterHost.waitFor("the engine", () -> engine.running);
        assertTrue(BrilabexNaviService.isNaviRunning());
        // The engine's ready event reached the callback: a destination goes to the engine at once.
        FlutterHost.idle();
        host.callback.setDestination(destination(48.5, 17.25));
        // Degrees are scaled by 100,000 into whole numbers: latitude 48.5 becomes 4850000 and
        // longitude 17.25 becomes 1725000.
        assertEquals(1725000, engine.destination.lon);
        assertEquals(4850000, engine.destination.lat);
        // The engine's run ends: its exit event closes the host activity.
        engine.Quit(true);
        // Quitting the engine alone finishes the host activity; the test never calls finish
        // itself.
        FlutterHost.waitFor("the host to finish", host.activity::isFinishing);
        host.close();
        assertFalse(engine.running);
    }

    @Test
    public void truckAndDestinationWaitForTheReadyEventAndEachReadyEventReplaysTheLatest() throws Exception {
        BrilabexNaviCallback callback = new BrilabexNaviCallback(Robolectric.buildActivity(FragmentActivity.class).setup().get());
        // ENGINE outlives each test, so its fields are cleared to show that the next values come
        // from this callback.
        engine.options = null;
        engine.destination = null;
        callback.setTruckOptions(truck(4.0));
        callback.setDestination(destination(48.5, 17.25));
        // Before the 1010 event, the setters only keep the values; nothing reaches the engine yet.
        assertNull(engine.options);
        assertNull(engine.destination);

        BrilabexMain.setApiCallback(callback);
        engine.load(null);
        // The engine's main loop runs on its own thread with a working directory argument, so this
        // thread can wait on it and later join it after Quit.
        Thread navi = new Thread(() -> engine.HelperWinMain(" -cwd=/data"));
        navi.start();
        FlutterHost.waitFor("the ready event", () -> engine.destination != null);
        assertEquals(1, engine.options.bUseTruckAtt);
        // Metres become millimetres: height 4.0 gives 4000 and width 2.5 gives 2500.
        assertEquals(4000, engine.options.nTruckHeight);
        assertEquals(2500, engine.options.nTruckWidth);
        assertEquals(18000, engine.options.nTruckWeightTotal);
        assertEquals(1725000, engine.destination.lon);
        assertEquals(4850000, engine.destination.lat);

        // After the 1010 event, a new truck reaches the engine at once.
        callback.setTruckOptions(truck(3.5));
        assertEquals(3500, engine.options.nTruckHeight);
        engine.options = null;
        engine.destination = null;
        // With both fields cleared, a repeated 1010 event must bring back the latest truck, 3.5 m,
        // and the earlier destination.
        BrilabexMain.onApiEvent(1010, null);
        FlutterHost.idle();
        assertEquals(3500, engine.options.nTruckHeight);
        assertEquals(4850000, engine.destination.lat);

        engine.Quit(true);
        navi.join();
        // The callback is held statically by BrilabexMain, so it is removed to keep it out of
        // later tests.
        BrilabexMain.setApiCallback(null);
    }

    @Test
    public void refusedRouteToastsAndFailedExtractionToastsAndAttachesNoMap() {
        FlutterHost host = new FlutterHost();
        // No data folder can be made in /proc.
        BrilabexPreferences.setBrilabexDirPath(host.app, "/proc/Brilabex");
        // No directory can be made there, so extraction fails: the view is shown but no map
        // fragment appears.
        host.showView();
        // Fifteen idles give 1.5 s of looper time for the failed extraction to report and for any
        // attach to have come.
        for (int i = 0; i < 15; i++)
            FlutterHost.idle();
        assertEquals("Failed to update resources: Failed to create directory: /proc/Brilabex", ShadowToast.getTextOfLatestToast());
        assertNull(host.fragment());

        // Ready, but the engine does not run (any more): it refuses the route.
        host.callback.onEvent(1010, null);
        // The callback has seen 1010, so it sends the destination, and the engine's refusal shows
        // as a toast.
        host.callback.setDestination(destination(48.5, 17.25));
        assertEquals("The navigation engine is not running", ShadowToast.getTextOfLatestToast());
        host.close();
    }
}
