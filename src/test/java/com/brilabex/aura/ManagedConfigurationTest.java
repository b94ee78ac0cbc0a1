/*
 * Checks that managed-configuration restrictions present when the screen is created become INI
 * files in the data folder's ini directory. It also checks that the device serial number reaches
 * the engine, and that a restrictions-changed broadcast while the screen runs updates that serial.
 */
package com.brilabex.aura;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;

import com.brilabex.aura.engine.MapEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ManagedConfigurationTest {

    private static String read(File file) throws Exception {
        // Reads with the platform default charset, and the expected texts are plain ASCII.
        return new String(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void restrictionsBecomeIniFilesAndTheSerialReachesTheEngine() throws Exception {
        NaviScreen screen = new NaviScreen();
        File ini = new File(screen.makeDataFolder(screen.appDir()), "ini");
        Bundle restrictions = new Bundle();
        restrictions.putString("settingsOverloadIniDataKey", "{\"m_bAndroidDebug\":1,\"Map\":{\"mode\":\"3d\"}}");
        restrictions.putString("menuOverloadIniDataKey", "{\"Menu\":{\"shop\":0}}");
        restrictions.putString("deviceSerialNumber", "SN-1");
        RestrictionsManager manager = screen.app.getSystemService(RestrictionsManager.class);
        shadowOf(manager).setApplicationRestrictions(restrictions);

        screen.create();
        // Top-level keys become key=value lines, and each nested object becomes a [section]
        // holding its own keys. For example, {"Map":{"mode":"3d"}} gives "[Map]" then "mode=3d".
        assertEquals("m_bAndroidDebug=1\n[Map]\nmode=3d\n", read(new File(ini, "settings_overload.ini")));
        assertEquals("[Menu]\nshop=0\n", read(new File(ini, "menu_overload.ini")));
        assertEquals("SN-1", MapEngine.ENGINE.mdmSerialNumber);

        // A change pushed by the device's management while the screen runs
        restrictions.putString("deviceSerialNumber", "SN-2");
        screen.app.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
        // Runs the receiver that the broadcast queued on the main looper.
        NaviScreen.idle();
        assertEquals("SN-2", MapEngine.ENGINE.mdmSerialNumber);
        screen.close();
    }
}
