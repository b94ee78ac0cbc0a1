/*
 * Owns one EGL display, context and window surface for a GLES 2 renderer drawing into a
 * SurfaceTexture. The call order is: initEgl opens the display, checkEgl and getAllConfigs may
 * probe it, createContext binds a config, and createSurface builds a surface per texture and makes
 * it current. swap then presents frames, and finish tears everything down in reverse. Most methods
 * that change the shared handles hold the helper's lock.
 */
package com.brilabex.aura.feature.gl;

import android.graphics.SurfaceTexture;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

/**
 * The EGL display, context and window surface the engine renders with.
 */
class EglHelper {
    /**
     * EGL10 has no names for these, so the values are taken from the EGL standard.
     */
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    private static final int EGL_OPENGL_ES2_BIT = 4;

    // null until made (EGL itself is touched only from initEgl on)
    private EGL10 mEgl;
    private EGLDisplay mDisplay;
    private EGLConfig mConfig;
    private EGLContext mContext;
    private EGLSurface mSurface;
    /**
     * eglInitialize fills this with the major and minor version, for example {1, 4}; both stay 0
     * until it succeeds.
     */
    private int[] mVersion = new int[2];

    /**
     * Opens the display once; later calls only report whether that worked.
     */
    synchronized boolean initEgl() {
        // Once a display is open, the rest is skipped; after finish the display is null again and
        // a call reopens it.
        if (mDisplay != null)
            return true;
        mEgl = (EGL10) EGLContext.getEGL();
        EGLDisplay display = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        // On failure mDisplay stays null, so a later call tries again from scratch.
        if (display == EGL10.EGL_NO_DISPLAY || !mEgl.eglInitialize(display, mVersion))
            return false;
        mDisplay = display;
        return true;
    }

    /**
     * Whether a GLES 2 window surface can be made for the texture.
     */
    boolean checkEgl(SurfaceTexture texture) {
        // Only the first supported config is probed.
        EGLConfig[] configs = getAllConfigs(true);
        if (configs.length == 0 || texture == null)
            return false;
        // This surface is thrown away: it is destroyed at once, and only whether it could be
        // created matters.
        EGLSurface surface = mEgl.eglCreateWindowSurface(mDisplay, configs[0], texture, null);
        if (surface == null || surface == EGL10.EGL_NO_SURFACE)
            return false;
        mEgl.eglDestroySurface(mDisplay, surface);
        return true;
    }

    /**
     * All configs of the display; with excludeUnsupported only window configs that can render GLES 2.
     */
    EGLConfig[] getAllConfigs(boolean excludeUnsupported) {
        int[] count = new int[1];
        // The first call passes a null array and only learns the count; the second fills an array
        // of exactly that size.
        mEgl.eglGetConfigs(mDisplay, null, 0, count);
        EGLConfig[] all = new EGLConfig[count[0]];
        mEgl.eglGetConfigs(mDisplay, all, all.length, count);
        if (!excludeUnsupported)
            return all;
        List<EGLConfig> supported = new ArrayList<>();
        for (EGLConfig config : all) {
            // A config is kept only if it supports window surfaces and GLES 2 rendering together.
            if ((getConfigAttr(config, EGL10.EGL_SURFACE_TYPE) & EGL10.EGL_WINDOW_BIT) != 0
                    && (getConfigAttr(config, EGL10.EGL_RENDERABLE_TYPE) & EGL_OPENGL_ES2_BIT) != 0)
                supported.add(config);
        }
        return supported.toArray(new EGLConfig[0]);
    }

    int getConfigAttr(EGLConfig config, int attr) {
        int[] value = new int[1];
        // Returns -1 when EGL cannot read the attribute.
        return mEgl.eglGetConfigAttrib(mDisplay, config, attr, value) ? value[0] : -1;
    }

    /** 1.4 for EGL 1.4 */
    float getEglVersion() {
        return mVersion[0] + mVersion[1] / 10.0f;
    }

    synchronized EGLContext createContext(EGLConfig config) {
        // A context from an earlier call is destroyed first, so the helper holds at most one.
        if (mContext != null && mContext != EGL10.EGL_NO_CONTEXT)
            mEgl.eglDestroyContext(mDisplay, mContext);
        // The config is remembered because createSurface builds its surface with it, so this must
        // run before createSurface.
        mConfig = config;
        mContext = mEgl.eglCreateContext(mDisplay, config, EGL10.EGL_NO_CONTEXT,
                new int[]{EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE});
        return mContext;
    }

    /**
     * The window surface for the texture, made current with the context.
     */
    synchronized GL createSurface(SurfaceTexture texture) {
        // Any previous surface is unbound and destroyed first, so a new texture replaces the old
        // one.
        destroySurface();
        mSurface = mEgl.eglCreateWindowSurface(mDisplay, mConfig, texture, null);
        makeCurrent();
        // Relies on the context from createContext; the returned GL object belongs to that
        // context.
        return mContext.getGL();
    }

    synchronized void makeCurrent() {
        mEgl.eglMakeCurrent(mDisplay, mSurface, mSurface, mContext);
    }

    synchronized void makeCurrentNull() {
        mEgl.eglMakeCurrent(mDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
    }

    synchronized void swap() {
        mEgl.eglSwapBuffers(mDisplay, mSurface);
    }

    synchronized void destroySurface() {
        if (mSurface != null && mSurface != EGL10.EGL_NO_SURFACE) {
            // The surface is released from the current thread first, since EGL defers destroying a
            // surface that is still current.
            makeCurrentNull();
            mEgl.eglDestroySurface(mDisplay, mSurface);
        }
        // Reset in every case, so later calls see no surface.
        mSurface = null;
    }

    /**
     * Releases everything; does nothing when EGL was never opened.
     */
    synchronized void finish() {
        if (mDisplay == null)
            return;
        // Surface, then context, then display, because each is built on the next.
        destroySurface();
        if (mContext != null && mContext != EGL10.EGL_NO_CONTEXT)
            mEgl.eglDestroyContext(mDisplay, mContext);
        mContext = null;
        mEgl.eglTerminate(mDisplay);
        mDisplay = null;
    }
}
