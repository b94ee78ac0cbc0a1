/*
 * One shared holder of lazily created platform feature objects. Each getter builds its feature on
 * its first call, either through a static createInstance or by constructor, and returns the same
 * object afterwards. Every getter is synchronized on the holder, so concurrent first calls still
 * produce a single instance.
 */
package com.brilabex.aura.feature;

import android.content.Context;
import android.os.Handler;

import com.brilabex.aura.feature.common.LowCommonFeature;
import com.brilabex.aura.feature.driving.LowDrivingFeature;
import com.brilabex.aura.feature.gl.LowGlFeature;
import com.brilabex.aura.feature.gps.LowGpsFeature;
import com.brilabex.aura.feature.http.LowHttpFeature;
import com.brilabex.aura.feature.hud.LowHudFeature;
import com.brilabex.aura.feature.keyboard.LowKeyboardFeature;
import com.brilabex.aura.feature.net.LowNetFeature;
import com.brilabex.aura.feature.phone.LowPhoneFeature;
import com.brilabex.aura.feature.sound.LowSoundFeature;
import com.brilabex.aura.feature.store.LowStoreFeature;
import com.brilabex.aura.feature.system.LowSystemFeature;

/**
 * The platform features the engine and the app use, each created on first use with the screen's
 * context and handler.
 */
public class Features {
    private final Context mContext;
    /**
     * Handed only to the keyboard, sound and driving features, so they can post to the looper it
     * was made on.
     */
    private final Handler mHandler;

    /**
     * Each of these stays null until its getter first runs and is never reset afterwards.
     */
    private LowGlFeature mGl;
    private LowGpsFeature mGps;
    private LowKeyboardFeature mKeyboard;
    private LowSystemFeature mSystem;
    private LowHttpFeature mHttp;
    private LowPhoneFeature mPhone;
    private LowStoreFeature mStore;
    private LowHudFeature mHud;
    private LowCommonFeature mCommon;
    private LowNetFeature mNet;
    private LowSoundFeature mSound;
    private LowDrivingFeature mDriving;

    public Features(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
    }

    /**
     * All getters share this one lock, so a slow feature construction also delays callers asking
     * for other features.
     */
    public synchronized LowGlFeature getGlFeature() {
        if (mGl == null) mGl = LowGlFeature.createInstance(mContext);
        return mGl;
    }

    public synchronized LowGpsFeature getGpsFeature() {
        if (mGps == null) mGps = LowGpsFeature.createInstance(mContext);
        return mGps;
    }

    public synchronized LowKeyboardFeature getKeyboardFeature() {
        if (mKeyboard == null) mKeyboard = LowKeyboardFeature.createInstance(mContext, mHandler);
        return mKeyboard;
    }

    public synchronized LowSystemFeature getSystemFeature() {
        // System, http, store, hud and sound are built by constructor; gl, gps, keyboard, net and
        // driving come from their class's createInstance.
        if (mSystem == null) mSystem = new LowSystemFeature(mContext);
        return mSystem;
    }

    public synchronized LowHttpFeature getHttpFeature() {
        if (mHttp == null) mHttp = new LowHttpFeature(mContext);
        return mHttp;
    }

    public synchronized LowPhoneFeature getPhoneFeature() {
        // Phone and common are built without the context.
        if (mPhone == null) mPhone = new LowPhoneFeature();
        return mPhone;
    }

    public synchronized LowStoreFeature getStoreFeature() {
        if (mStore == null) mStore = new LowStoreFeature(mContext);
        return mStore;
    }

    public synchronized LowHudFeature getHudFeature() {
        if (mHud == null) mHud = new LowHudFeature(mContext);
        return mHud;
    }

    public synchronized LowCommonFeature getCommonFeature() {
        if (mCommon == null) mCommon = new LowCommonFeature();
        return mCommon;
    }

    public synchronized LowNetFeature getNetFeature() {
        if (mNet == null) mNet = LowNetFeature.createInstance(mContext);
        return mNet;
    }

    public synchronized LowSoundFeature getSoundFeature() {
        if (mSound == null) mSound = new LowSoundFeature(mContext, mHandler);
        return mSound;
    }

    public synchronized LowDrivingFeature getDrivingFeature() {
        if (mDriving == null) mDriving = LowDrivingFeature.createInstance(mContext, mHandler);
        return mDriving;
    }
}
