/*
 * Runs the whole host path once and prints what the engine received, without asserting it. The
 * view is shown and attached and the engine waited for. Then a 4 m high, 2.55 m wide, 40,000 kg
 * truck and a destination are set through the callback. The idle after the setters runs any
 * main-looper work they left before the engine's fields are read. Closing the host at the end
 * prints whether the engine still runs.
 */
package app.brilabex;

import com.brilabex.aura.engine.MapEngine;
import com.brilabex.sdk.api.model.Options;
import com.brilabex.sdk.api.model.WayPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import navigation.NavigationApi;

/**
 * The README's plugin example (not part of the test suite): a Flutter app's activity shows the
 * plugin's map view; the Dart side then sets the truck and the destination, and the engine gets
 * them.
 */
@RunWith(RobolectricTestRunner.class)
public class StartFromFlutter {

    @Test
    public void start() {
        MapEngine engine = MapEngine.ENGINE;
        FlutterHost host = new FlutterHost();
        host.showView();
        host.attachMap();
        FlutterHost.waitFor("the engine", () -> engine.running);
        System.out.println("Map view shown; the engine runs with \"" + engine.args.trim() + "\"");

        NavigationApi.TruckParams truck = new NavigationApi.TruckParams();
        truck.setHeight(4.0);
        truck.setWidth(2.55);
        truck.setTotalWeight(40000.0);
        host.callback.setTruckOptions(truck);
        NavigationApi.Destination destination = new NavigationApi.Destination();
        destination.setLatitude(48.14816);
        destination.setLongitude(17.10675);
        host.callback.setDestination(destination);
        FlutterHost.idle();

        Options options = engine.options;
        WayPoint route = engine.destination;
        System.out.println("Engine options: truck attributes " + options.bUseTruckAtt + ", height " + options.nTruckHeight
                + " mm, width " + options.nTruckWidth + " mm, total weight " + options.nTruckWeightTotal);
        System.out.println("Engine route: to \"" + route.name + "\" at lon " + route.lon + ", lat " + route.lat);
        host.close();
        System.out.println("Activity closed: engine running " + engine.running);
    }
}
