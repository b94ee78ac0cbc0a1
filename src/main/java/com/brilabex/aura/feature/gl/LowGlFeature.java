/*
 * Defines an abstract base for OpenGL rendering onto a TextureView. A factory picks the concrete
 * subclass by Android version, and subclasses supply EGL setup, context binding, drawing and
 * buffer swapping. The base holds surface size, orientation and lifecycle flags shared across
 * threads, plus a lock object and an EglHelper that finish() delegates to.
 */
package com.brilabex.aura.feature.gl;

import android.content.Context;
import android.view.TextureView;
import android.view.View;

import com.brilabex.aura.clazz.EglConfigsArray;
import com.brilabex.aura.utils.Utils;

import javax.microedition.khronos.opengles.GL10;

public abstract class LowGlFeature {
	/**
	 * Volatile so values written on one thread are seen by other threads without holding mLock.
	 */
	protected volatile int			m_nWidth;
	protected volatile int			m_nHeight;
	protected volatile int			m_nOrient;
	protected TextureView.SurfaceTextureListener mTexCallback;
	protected View.OnAttachStateChangeListener mAttachCallback;
	protected EglHelper	mEglHelper;
	protected GL10		mGl;
	protected TextureView	mView3d;
	protected volatile boolean	mHasSurface3D	= false;
	protected volatile boolean	mBkg			= true;
	
	protected volatile boolean	m_bSurfaceCreated		= false;
	protected volatile boolean	m_bStarted				= false;
	protected volatile boolean	m_bAttached				= false;

	protected EglConfigsArray	mEglConfigsArr;
	
	/**
	 * Final, so every subclass instance keeps one monitor for its lifetime.
	 */
	protected final Object mLock = new Object();

    public static LowGlFeature createInstance(Context ctx)
    {
        // Returns null when the reported version is 5 or lower, so callers must check the result
        // before use.
        if(Utils.getAndroidVersion()> 5) {
            return new LowGlFeatureEclair(ctx);
        }
        else {
            return null;
        }
    }

    /**
     * Leaves mEglHelper unset, so a subclass using this constructor must assign it before finish()
     * is called.
     */
    protected LowGlFeature()
	{
    }

    protected LowGlFeature(Context ctx)
	{
        // ctx is not stored here.
        mEglHelper = new EglHelper();
    }
	
	public abstract void setup2DView();
	public abstract GL10 setup3DView();
	public abstract void makeCurrent();
	public abstract void makeCurrentNull();
	public abstract void doDraw(int[] pixels, int nX, int nY, int nW, int nH);
	
	public void finish()
	{
		mEglHelper.finish();
	}
	
	public abstract void			swap3DBuffers();

    public abstract boolean			isSurfaceCreated();
	public abstract void			setSurface(TextureView oSurface);
	/**
	 * Non-blocking form that passes false for bWait.
	 */
	public final TextureView getSurface()
	{
		return getSurface(false);
	}
	public abstract TextureView	getSurface(boolean bWait);
	
	public abstract int initEgl(int nIndex);

    public abstract Object getEglConfigs(boolean bExcludeUnsupported);
	public abstract int		 getEglConfigAttr(int nIndex, int nAttr);
    public abstract void	enableTouchListener(boolean bEnable);
	public abstract float	getEglVersion();
	public abstract void	setStarted();
	public abstract void	setupSurface();
	public abstract void	setupSurface(boolean bMake);
	public abstract boolean	checkGles();
}
