/*
 * Checks that the network and sound features built by Features follow what the system reports,
 * each from a fresh Features on the main looper. The network side reads the active connection from
 * the connectivity service, unless a settings.ini with the override flag sits in the data folder
 * when the features are built. The sound side reads a kept mode for each headset address from the
 * BluetoothPreferences store. It then follows the headset's audio and connection broadcasts, and
 * the audio service's SCO state moves with them.
 */
package com.brilabex.aura.feature;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.brilabex.aura.NaviScreen;
import com.brilabex.aura.feature.net.LowNetFeature;
import com.brilabex.aura.feature.sound.LowSoundFeature;
import com.brilabex.aura.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileWriter;

/**
 * The features that follow the device's network and Bluetooth headset.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceFeaturesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each call builds new features, so the override case asks again after the settings folder is
     * set and sees the new file.
     */
    private Features features() {
        return new Features(app, new Handler(Looper.getMainLooper()));
    }

    @Test
    public void networkTypeAndConnectionComeFromTheSystemUnlessTheSettingsForceThem() throws Exception {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        LowNetFeature net = features().getNetFeature();
        assertEquals(ConnectivityManager.TYPE_MOBILE, net.getType());
        assertTrue(net.isConnected());
        // The same feature object now reports type -1 and no connection, so these values are read
        // live from the system rather than kept from the first look.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(-1, net.getType());
        assertFalse(net.isConnected());

        // The settings file goes into the ini subfolder of the navi folder, and the folder path is
        // set only after the file is written.
        File dir = new File(app.getFilesDir(), "navi");
        File ini = new File(dir, Utils.getIniFilesDir());
        ini.mkdirs();
        try (FileWriter writer = new FileWriter(new File(ini, "settings.ini"))) {
            writer.write("m_bOverrideNetworkConnected=1\n");
        }
        Utils.setBrilabexDirPath(dir.getPath());
        net = features().getNetFeature();
        // The override reports a Wi-Fi connection even though the active network is still null
        // from above.
        assertEquals(ConnectivityManager.TYPE_WIFI, net.getType());
        assertTrue(net.isConnected());
        // The folder path is cleared so later tests read no settings from here.
        Utils.setBrilabexDirPath(null);
    }

    @Test
    public void headsetConnectionScoAudioAndItsKeptModeAreFollowed() {
        SharedPreferences prefs = app.getSharedPreferences("BluetoothPreferences", 0);
        // The kept modes are stored as address~mode^, and this entry gives the headset's address
        // mode 2, which getBluetoothMode returns below.
        prefs.edit().putString("DeviceModes", "00:11:22:33:44:55~2^").commit();
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(headset).addConnectedDevice(device);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        LowSoundFeature sound = features().getSoundFeature();
        assertEquals(2, sound.getBluetoothMode());

        // the proxy closed after that first look is handed out again
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        assertTrue(sound.startBluetooth());
        app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED)
                .putExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_AUDIO_CONNECTED));
        // The broadcast is delivered on the main looper, so the looper has to run before the state
        // is checked.
        NaviScreen.idle();
        assertTrue(sound.isBluetoothAudioOn());
        assertTrue(app.getSystemService(AudioManager.class).isBluetoothScoOn());
        sound.setBluetoothMode(1);
        // Setting mode 1 rewrites that address's entry in place, so ~2^ becomes ~1^.
        assertEquals("00:11:22:33:44:55~1^", prefs.getString("DeviceModes", null));

        app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_DISCONNECTED));
        NaviScreen.idle();
        // Losing the headset connection turns its audio and the SCO state off without any call to
        // stopBluetooth.
        assertFalse(sound.isBluetoothAudioOn());
        assertFalse(app.getSystemService(AudioManager.class).isBluetoothScoOn());
        sound.stopBluetooth();
        // stopBluetooth hands the headset proxy back to the adapter.
        assertFalse(shadowOf(adapter).hasActiveProfileProxy(BluetoothProfile.HEADSET));
    }
}
