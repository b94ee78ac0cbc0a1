/*
 * Wraps the EGL config array so the engine can fetch one entry by index; a null array or an index
 * outside 0 to length-1 gives null instead of throwing.
 */
package com.brilabex.aura.clazz;

import javax.microedition.khronos.egl.EGLConfig;

/**
 * The EGL configurations the engine chooses from by index.
 */
public class EglConfigsArray {
    private final EGLConfig[] mConfigs;

    public EglConfigsArray(EGLConfig[] configs) {
        mConfigs = configs;
    }

    /**
     * Null for an index outside the array.
     */
    public EGLConfig getConfig(int index) {
        if (mConfigs == null || index < 0 || index >= mConfigs.length)
            return null;
        return mConfigs[index];
    }
}
