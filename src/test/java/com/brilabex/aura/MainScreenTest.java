/*
 * One Robolectric pass through the main screen's life, using the MapEngine double. Launching
 * starts the engine with arguments built from the data folder and the map's size. The API callback
 * receives event 1010, a key on the map reaches the engine, and the navi service runs in the
 * foreground. Closing the screen then stops the engine and its thread and clears the service's
 * running flag.
 */
package com.brilabex.aura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.TextureView;

import com.brilabex.aura.embedded.IApiCallback;
import com.brilabex.aura.engine.MapEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void launchRunsTheEngineInTheDataFolderAndDestroyQuitsIt() throws Exception {
        MapEngine engine = MapEngine.ENGINE;
        NaviScreen screen = new NaviScreen();
        File dir = screen.makeDataFolder(screen.appDir());
        List<Integer> apiEvents = new ArrayList<>();
        // The callback records only event codes and ignores connect and disconnect.
        BrilabexMain.setApiCallback(new IApiCallback() {
            @Override
            public void onEvent(int event, String data) {
                apiEvents.add(event);
            }

            @Override
            public void onServiceConnected() {
            }

            @Override
            public void onServiceDisconnected() {
            }
        });

        screen.launch();
        NaviScreen.waitFor("the engine", () -> engine.running);
        NaviScreen.waitFor("the API ready event", () -> apiEvents.contains(1010));
        // The callback is set statically, so it is cleared once the event it waited for has
        // arrived.
        BrilabexMain.setApiCallback(null);

        TextureView map = screen.map();
        assertTrue(map.getWidth() > 0 && map.getHeight() > 0);
        // Worked example: a data folder /s/a-b with a 320x480 map gives " -cwd=/s/a<b/ini
        // -r320x480", since every hyphen in the path becomes '<'.
        assertEquals(" -cwd=" + dir.getAbsolutePath().replace('-', '<') + "/ini -r" + map.getWidth() + "x" + map.getHeight(), engine.args);
        assertEquals(dir.getAbsolutePath() + "/ini", engine.cwd);
        // A key on the map reaches the engine through the screen's core.
        map.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        // KEYCODE_ENTER is 66, and ACTION_UP is recorded as "up".
        assertTrue(engine.events.contains("key 66 up"));
        assertTrue(BrilabexNaviService.isNaviRunning());
        assertNotNull(shadowOf(screen.service).getLastForegroundNotification());
        // The thread is taken before closing, so it can still be checked after the service has let
        // it go.
        Thread navi = screen.service.getNaviThread();

        screen.close();
        assertFalse(engine.running);
        assertFalse(navi.isAlive());
        assertEquals(Boolean.TRUE, engine.quitUserInitiated);
        assertFalse(BrilabexMain.exists());
        assertFalse(BrilabexMain.isAuraLoaded());
        assertFalse(BrilabexNaviService.isNaviRunning());
    }
}
