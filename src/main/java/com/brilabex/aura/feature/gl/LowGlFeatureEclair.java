/*
 * Paints the map into a TextureView in one of two ways: software frames copied onto a locked
 * canvas, or an EGL window surface created on the view's SurfaceTexture through mEglHelper. The
 * listeners that setSurface installs on the view (built in the Context constructor) set
 * m_bSurfaceCreated and m_bAttached under mLock and notify it, and waitForSurface blocks on those
 * flags before any 3D setup. Size and orientation changes go through setupSurface, which passes
 * them to BrilabexMain only after setStarted. mBkg is set by hide and cleared by show or
 * setStarted, and it suppresses drawing, buffer swaps and unbinding.
 */
package com.brilabex.aura.feature.gl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;

import com.brilabex.aura.BrilabexActivityCore;
import com.brilabex.aura.BrilabexMain;
import com.brilabex.aura.clazz.EglConfigsArray;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the map into a TextureView. Callers that need the surface block on mLock until the texture
 * is available and the view is attached to a window.
 */
class LowGlFeatureEclair extends LowGlFeature {
    /**
     * Guards only hide() and show(); it is separate from mLock, which orders the surface and
     * attach flags.
     */
    private final Object mSurfaceLock = new Object();

    /**
     * Returns before touching mBkg when BrilabexMain does not exist. Otherwise it marks the view as
     * background and removes touch handling, holding mSurfaceLock so this cannot interleave with
     * show().
     */
    private void hide() {
        if (!BrilabexMain.exists()) {
            return;
        }
        synchronized (mSurfaceLock) {
            mBkg = true;
            if (BrilabexMain.exists())
                BrilabexMain.getFeature().getSystemFeature().setIsInBackground(true);
            enableTouchListener(false);
        }
    }

    /**
     * Unlike hide(), this always clears mBkg and restores touch handling, even when BrilabexMain does
     * not exist.
     */
    private void show() {
        synchronized (mSurfaceLock) {
            mBkg = false;
            if (BrilabexMain.exists())
                BrilabexMain.getFeature().getSystemFeature().setIsInBackground(false);
            enableTouchListener(true);
        }
    }

    /**
     * Re-reads isAvailable and isAttachedToWindow on each pass, so a state reached before the
     * listeners were installed still counts. A notifyAll from the listeners or from setSurface
     * wakes it to re-check, and it returns only once both the texture is available and the view is
     * attached.
     */
    private void waitForSurface() {
        synchronized(mLock) {
            while (!m_bSurfaceCreated || !m_bAttached) {
                m_bSurfaceCreated = mView3d.isAvailable();
                m_bAttached = mView3d.isAttachedToWindow();
                if (!m_bSurfaceCreated || !m_bAttached) {
                    try {
                        mLock.wait();
                    } catch (InterruptedException ignored) {
                    }
                }
            }
        }
    }

    @Override
    public boolean checkGles() {
        // Uses a new EglHelper rather than mEglHelper, and is true only when EGL initializes and
        // checkEgl accepts the view's current SurfaceTexture.
        EglHelper helper = new EglHelper();
        return helper.initEgl() && helper.checkEgl(mView3d.getSurfaceTexture());
    }

    @Override
    public void doDraw(int pixels[], int nViewPortLeft, int nViewPortTop, int nViewPortWidth, int nViewPortHeight) {
        // Nothing is painted while in the background, without pixels, or while either viewport
        // size is still -1.
        if (mBkg || pixels == null || nViewPortWidth == -1 || nViewPortHeight == -1) {
            return;
        }

        // Right and bottom are exclusive, so left 10 with width 100 gives a rect spanning x 10 up
        // to 110.
        final Rect rect = new Rect(nViewPortLeft, nViewPortTop, nViewPortLeft + nViewPortWidth,
                nViewPortTop + nViewPortHeight);

        // TextureView gives no canvas while its surface is unavailable, and then the frame is
        // dropped.
        Canvas canvas = mView3d.lockCanvas();
        if (canvas == null)
            return;

        // A freshly locked canvas has no clip, so intersecting gives just the viewport to paint.
        canvas.clipRect(rect);

        // Reads pixels row by row from offset 0 with a stride of the viewport width, so the array
        // must hold at least width times height ints; the frame is drawn opaque at the viewport
        // origin.
        canvas.drawBitmap(pixels, 0, nViewPortWidth, nViewPortLeft, nViewPortTop, nViewPortWidth, nViewPortHeight, false, null);

        // Every successful lockCanvas must be matched by this post, or the next lock cannot
        // proceed.
        mView3d.unlockCanvasAndPost(canvas);
    }

    @Override
    public void enableTouchListener(boolean enable) {
        // Each enable installs a new listener in place of the previous one; with no view this does
        // nothing.
        if (mView3d != null) {
            if (enable) {
                mView3d.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (BrilabexMain.exists())
                            BrilabexMain.getInstance().getEventService().onTouchEvent(event);
                        // Returns true so every touch is consumed, even when BrilabexMain does not
                        // exist.
                        return true;
                    }
                });
            } else {
                mView3d.setOnTouchListener(null);
            }
        }
    }

    @Override
    public int getEglConfigAttr(int index, int what) {
        // The index refers to the list cached by the latest getEglConfigs call, and -1 covers a
        // missing helper, a failed EGL start, no cached list, or an index with no config.
        if (mEglHelper != null && mEglHelper.initEgl() && mEglConfigsArr != null) {
            EGLConfig config = mEglConfigsArr.getConfig(index);
            if (config == null)
                return -1;
            else
                return mEglHelper.getConfigAttr(config, what);
        } else
            return -1;
    }

    @Override
    public Object getEglConfigs(boolean excludeUnsupported) {
        // Replaces the cached list that initEgl and getEglConfigAttr index into.
        if (mEglHelper != null && mEglHelper.initEgl()) {
            EGLConfig configs[] = mEglHelper.getAllConfigs(excludeUnsupported);
            mEglConfigsArr = new EglConfigsArray(configs);
            return mEglConfigsArr;
        } else
            return null;
    }

    @Override
    public float getEglVersion() {
        if (mEglHelper != null && mEglHelper.initEgl())
            return mEglHelper.getEglVersion();
        else
            return 0.0f;
    }

    @Override
    public TextureView getSurface(boolean wait) {
        // With wait true this can block until the texture is available and the view is attached.
        if (wait)
            waitForSurface();
        return mView3d;
    }

    @Override
    public int initEgl(int index) {
        // Returns 1 when a context is created and -1 on any failure; getEglConfigs must have
        // filled the cached list first.
        if (mEglHelper == null || !mEglHelper.initEgl() || mEglConfigsArr == null)
            return -1;
        EGLConfig config = mEglConfigsArr.getConfig(index);
        if (config == null)
            return -1;
        EGLContext context = mEglHelper.createContext(config);
        if (context == null || context == EGL10.EGL_NO_CONTEXT) {
            return -1;
        } else {
            return 1;
        }
    }

    @Override
    public boolean isSurfaceCreated() {
        return m_bSurfaceCreated;
    }

    @Override
    public void makeCurrent() {
        mEglHelper.makeCurrent();
    }

    @Override
    public void makeCurrentNull() {
        // Unbinding happens only in the background; in the foreground the call does nothing.
        if (mBkg)
            mEglHelper.makeCurrentNull();
    }

    @Override
    public void setStarted() {
        // Until this runs, setupSurface neither shows the view nor passes sizes on to
        // BrilabexMain.
        m_bStarted = true;
        mBkg = false;
    }

    @Override
    public void setSurface(TextureView surface) {
        // Passing the current view again returns without registering its listeners a second time.
        if (mView3d != null && mView3d.equals(surface))
            return;
        // The old view's listeners are removed so its callbacks no longer change the shared flags.
        if (mView3d != null) {
            mView3d.setSurfaceTextureListener(null);
            mView3d.removeOnAttachStateChangeListener(mAttachCallback);
        }
        mView3d = surface;
        if (mView3d != null) {
            mView3d.setSurfaceTextureListener(mTexCallback);
            mView3d.addOnAttachStateChangeListener(mAttachCallback);
        }
        // The texture already exists, so waiters are woken and the view is shown here directly
        // rather than on a later callback.
        if (mView3d != null && mView3d.getSurfaceTexture() != null) {
            synchronized (mLock) {
                mLock.notifyAll();
                show();
            }
        }
    }

    @Override
    public void setup2DView() {
        // Dropping the cached GL and clearing mHasSurface3D makes the next setup3DView create a
        // new surface.
        mEglHelper.destroySurface();
        mHasSurface3D = false;
        mGl = null;
    }

    @Override
    public GL10 setup3DView() {
        // Blocks until the surface is ready. It then reuses the cached GL if a 3D surface exists,
        // or else creates one on the view's texture and keeps the result.
        waitForSurface();
        if (mHasSurface3D && mGl != null) {
            return mGl;
        }
        mGl = (GL10) mEglHelper.createSurface(mView3d.getSurfaceTexture());
        mHasSurface3D = true;
        return mGl;
    }

    @Override
    public void setupSurface() {
        setupSurface(false);
    }

    @Override
    public void swap3DBuffers() {
        // Buffers are swapped only in the foreground and only once a 3D surface exists.
        if (!mBkg && mHasSurface3D)
            mEglHelper.swap();
    }

    @Override
    public void setupSurface(boolean updateSize) {
        // Without updateSize, the last size recorded by the size-changed callback is used.
        if (updateSize && mView3d != null) {
            m_nWidth = mView3d.getWidth();
            m_nHeight = mView3d.getHeight();
        }
        if (m_bStarted) {
            show();
            if (BrilabexMain.exists()) {
                // The new size and rotation are sent before the reset is requested.
                BrilabexMain.getInstance().SurfaceRotate(m_nWidth, m_nHeight, m_nOrient);
                BrilabexMain.getInstance().RequestSurfaceReset();
            }
        }
    }

    protected LowGlFeatureEclair() {
        super();
    }

    protected LowGlFeatureEclair(final Context context) {
        super(context);

        // Built only in this constructor, so views get working listeners only when the Context
        // form was used.
        mTexCallback = new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // The flag is set and notifyAll is called under mLock, so a waiter cannot miss the
                // wakeup between its check and its wait.
                synchronized(mLock) {
                    m_bSurfaceCreated = true;
                    mLock.notifyAll();
                }
                // Reuses the size-changed path to record size and rotation and to run
                // setupSurface.
                onSurfaceTextureSizeChanged(surface, width, height);
                BrilabexActivityCore.embeddedStartFix2();
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // The EGL surface is torn down before the texture goes away, then the view moves
                // to the background. Returning false tells TextureView not to release the
                // SurfaceTexture itself.
                m_bSurfaceCreated = false;
                setup2DView();
                hide();
                return false;
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                m_nWidth = width;
                m_nHeight = height;

                // The default display's rotation is read again on each size change and later
                // passed to SurfaceRotate.
                m_nOrient = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getOrientation();
                setupSurface();
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

            }
        };

        mAttachCallback = new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(final View v) {
                synchronized (mLock) {
                    m_bAttached = true;
                    mLock.notifyAll();
                }
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                // Clearing the flag makes a later waitForSurface re-check the view and block until
                // it is attached again.
                m_bAttached = false;
            }
        };
    }
}
