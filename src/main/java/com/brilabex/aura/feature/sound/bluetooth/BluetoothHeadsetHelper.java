/*
 * Reacts to headset and SCO audio events from BluetoothHeadsetUtils by switching the
 * AudioManager's Bluetooth SCO routing. It keeps a volatile flag that other threads read through
 * isScoAudioOn.
 */
package com.brilabex.aura.feature.sound.bluetooth;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;

/**
 * Routes the voice output to a connected headset while its SCO audio link is up.
 */
public class BluetoothHeadsetHelper extends BluetoothHeadsetUtils {
    private final AudioManager mAudioManager;
    private volatile boolean mScoAudioOn = false;

    public BluetoothHeadsetHelper(Context context, Handler handler) {
        super(context, handler);
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public boolean isScoAudioOn() {
        return mScoAudioOn;
    }

    @Override
    public void onScoAudioConnected() {
        mScoAudioOn = true;
        mAudioManager.setBluetoothScoOn(true);
    }

    @Override
    public void onScoAudioDisconnected() {
        mScoAudioOn = false;
        mAudioManager.setBluetoothScoOn(false);
    }

    @Override
    public void onHeadsetConnected() {
    }

    @Override
    public void onHeadsetDisconnected() {
        // A headset that goes away also ends SCO routing, even without a separate SCO event.
        onScoAudioDisconnected();
    }
}
