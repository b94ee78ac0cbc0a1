/*
 * Drives the GPS feature through a launched screen with its engine running. Opening asks the
 * system to start the location service, which is then created by hand from the started intent.
 * Closing only asks for it to stop, so it is destroyed by hand too. While it runs, the service
 * passes platform fixes, provider state, satellites and sensor readings to the engine. A log
 * written under the logging setting can be replayed in place of the service, and an external GPS
 * keeps the phone's service stopped.
 */
package com.brilabex.aura.feature;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;

import com.brilabex.aura.BrilabexMain;
import com.brilabex.aura.NaviScreen;
import com.brilabex.aura.clazz.SatelliteInfo;
import com.brilabex.aura.engine.MapEngine;
import com.brilabex.aura.feature.gps.LocationService;
import com.brilabex.aura.feature.gps.LowGpsFeature;
import com.brilabex.aura.utils.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.List;

/**
 * The GPS feature the engine opens: the location service feeds the engine from the platform's
 * providers and sensors, and writes and replays location logs.
 */
@RunWith(RobolectricTestRunner.class)
public class GpsFeatureTest {
    private final MapEngine engine = MapEngine.ENGINE;
    private final NaviScreen screen = new NaviScreen();
    private final LocationManager locations = screen.app.getSystemService(LocationManager.class);
    private final SensorManager sensors = screen.app.getSystemService(SensorManager.class);
    private LowGpsFeature gps;
    private ServiceController<LocationService> service;

    @After
    public void tearDown() {
        screen.close();
    }

    /**
     * The settings are written before the screen starts so the launch reads them. The services the
     * launch itself started are cleared so that open() finds only the one the GPS starts.
     */
    private void launch(String settings) throws Exception {
        File ini = new File(screen.makeDataFolder(screen.appDir()), Utils.getIniFilesDir());
        try (FileWriter writer = new FileWriter(new File(ini, "settings.ini"))) {
            writer.write(settings);
        }
        screen.launch();
        NaviScreen.waitFor("the engine", () -> engine.running);
        gps = BrilabexMain.getFeature().getGpsFeature();
        shadowOf(screen.app).clearStartedServices();
    }

    /** The engine opens the GPS; the system creates the service it starts. */
    private void open() {
        gps.open();
        Intent start = shadowOf(screen.app).getNextStartedService();
        assertEquals(LocationService.class.getName(), start.getComponent().getClassName());
        // Robolectric does not run a started service, so it is built from the recorded intent and
        // created, and the main looper is idled after that.
        service = Robolectric.buildService(LocationService.class, start).create();
        NaviScreen.idle();
    }

    /**
     * A GPS fix at the given place and time in milliseconds, always at an altitude of 250.
     */
    private static Location fix(double lat, double lng, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAltitude(250);
        location.setTime(time);
        return location;
    }

    @Test
    public void fixesStatusSatellitesAndSensorsReachTheEngine() throws Exception {
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(orientation);
        shadowOf(sensors).addSensor(accelerometer);
        launch("");
        open();

        shadowOf(locations).simulateLocation(fix(50.08, 14.42, 1700000000000L));
        NaviScreen.idle();
        assertEquals(50.08, engine.location.dLat, 0);
        assertEquals(14.42, engine.location.dLng, 0);
        // The fix time of 1700000000000 ms reaches the engine as 1700000000, in seconds.
        assertEquals(1700000000L, engine.location.lTime);

        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        NaviScreen.idle();
        // Turning the GPS provider off sets the engine's status to 0 and makes the feature report
        // itself disabled; turning it back on sets the status to 1.
        assertEquals(0, engine.gpsStatus);
        assertFalse(gps.isEnabled());
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        NaviScreen.idle();
        assertEquals(1, engine.gpsStatus);

        shadowOf(locations).simulateGnssStatus(new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 7, 31, 40, 120, true, true, true, false, 0, false, 0).build());
        NaviScreen.idle();
        SatelliteInfo satellite = engine.satellites.list().get(0);
        assertEquals(7, satellite.nPrn);
        assertEquals(31, satellite.fStrength, 0);
        // The satellite marked as used in the fix reaches the engine with nInUse 1, keeping its
        // number and signal strength.
        assertEquals(1, satellite.nInUse);

        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(orientation).setValues(new float[]{123, 0, 0}).setAccuracy(3).setTimestamp(1).build());
        assertEquals(123, engine.compassHeading, 0);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{0, 0, 9.81f}).setAccuracy(3).setTimestamp(1).build());
        // An acceleration of 9.81 along z reaches the engine as -1, within 1e-6.
        assertArrayEquals(new float[]{0, 0, -1}, engine.acceleration, 1e-6f);

        gps.close();
        assertEquals(LocationService.class.getName(), shadowOf(screen.app).getNextStoppedService().getComponent().getClassName());
        // Stopping only records the intent; destroying the service is what must remove its
        // location and sensor listeners.
        service.destroy();
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void gpsOffWithoutFusedProviderTellsTheUser() throws Exception {
        launch("");
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        open();
        // No fused provider is added here. With the GPS provider off, opening ends in the
        // closedGps broadcast, which is waited for because it may arrive later.
        NaviScreen.waitFor("the closed GPS broadcast", () -> shadowOf(screen.app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.brilabex.intent.action.closedGps".equals(i.getAction())));
    }

    @Test
    public void loggedFixesReplayAtTheirPaceUntilStopped() throws Exception {
        launch("m_bLocationProviderLogging=1\n");
        open();
        long time = 1700000000000L;
        for (int i = 0; i < 3; i++)
            shadowOf(locations).simulateLocation(fix(50 + i, 14, time + i * 1000));
        NaviScreen.idle();
        gps.close();
        service.destroy();
        File[] logs = new File(Utils.getExternalSandboxDir(screen.app), "locationLogs").listFiles();
        List<String> rows = Files.readAllLines(logs[0].toPath());
        // Three fixes give four rows, so the log has one row before the fixes. Each fix row starts
        // with the provider, then the longitude, then the latitude.
        assertEquals(4, rows.size());
        assertTrue(rows.get(1).startsWith("gps;14.0;50.0;"));

        // the first two fixes again, so the replay goes back in time after the third
        Files.write(logs[0].toPath(), rows.subList(1, 3), java.nio.file.StandardOpenOption.APPEND);
        // The location is cleared so the wait below sees the first replayed fix rather than the
        // last live one.
        engine.location = null;
        gps.playLocationProviderLog(logs[0].getPath(), 0);
        gps.open();
        // While a log replays, opening the GPS starts no service.
        assertNull(shadowOf(screen.app).getNextStartedService());
        NaviScreen.waitFor("the first fix", () -> engine.location != null);
        assertEquals(50, engine.location.dLat, 0);
        long first = System.currentTimeMillis();
        NaviScreen.waitFor("the second fix", () -> engine.location.dLat == 51);
        // The logged fixes are 1000 ms apart, and the replay waits most of that gap before giving
        // the second one.
        assertTrue(System.currentTimeMillis() - first > 800);
        NaviScreen.waitFor("the first fix again", () -> engine.location.dLat == 50);
        gps.stopLocationProviderLog();
        // A second and a half is longer than the gap to the next fix, so the location staying at
        // 50 shows that the replay has stopped.
        Thread.sleep(1500);
        assertEquals(50, engine.location.dLat, 0);
    }

    @Test
    public void externalGpsKeepsThePhonesGpsClosed() throws Exception {
        launch("");
        gps.open();
        assertNotNull(shadowOf(screen.app).getNextStartedService());
        gps.onExternalGpsConnected();
        // A connected external GPS stops the running service, later opens start nothing, and
        // disconnecting starts the service again.
        assertNotNull(shadowOf(screen.app).getNextStoppedService());
        gps.open();
        assertNull(shadowOf(screen.app).getNextStartedService());
        gps.onExternalGpsDisconnected();
        assertNotNull(shadowOf(screen.app).getNextStartedService());
    }
}
