/*
 * Controls voice output over a Bluetooth headset through one BluetoothHeadsetHelper, made on first
 * need with this feature's context and handler. Start and the mode calls create the helper. Stop
 * and the audio query never do, so before any start they do nothing or report false.
 */
package com.brilabex.aura.feature.sound;

import android.content.Context;
import android.os.Handler;

import com.brilabex.aura.feature.sound.bluetooth.BluetoothHeadsetHelper;

/**
 * The voice output; over a Bluetooth headset when the engine asks for it.
 */
public class LowSoundFeature {
    private final Context mContext;
    private final Handler mHandler;
    private BluetoothHeadsetHelper mHeadset = null;

    public LowSoundFeature(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
    }

    /**
     * Called only from synchronized methods, so at most one helper is ever made.
     */
    private BluetoothHeadsetHelper headset() {
        if (mHeadset == null)
            mHeadset = new BluetoothHeadsetHelper(mContext, mHandler);
        return mHeadset;
    }

    public synchronized boolean startBluetooth() {
        return headset().start();
    }

    public synchronized void stopBluetooth() {
        if (mHeadset != null)
            mHeadset.stop();
    }

    public synchronized boolean isBluetoothAudioOn() {
        return mHeadset != null && mHeadset.isScoAudioOn();
    }

    /** The mode the engine uses for the connected headset, as kept for it. */
    public synchronized int getBluetoothMode() {
        return headset().getCurrentMode();
    }

    public synchronized void setBluetoothMode(int mode) {
        headset().setCurrentMode(mode);
    }
}
