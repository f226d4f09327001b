/*
 * Owns the EGL display, config, context and window surface that the engine draws into. init builds
 * display, config and context once, and createNewSurface then makes a window surface from the
 * view's holder and binds it; isReady is true exactly while a surface is held. resize, makeCurrent
 * and destroySurface reach the engine only while ready, and deinit tears everything down in
 * reverse order. Every failure is logged and leaves its field at the EGL_NO_ sentinel, so later
 * calls find it and return early.
 */
package com.ralvanex.acountry;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

/**
 * The view's EGL14 renderer: display, config and context are made in init, the window surface
 * from the view's holder in createNewSurface. OpenGL ES 2 is used when the engine asks for it,
 * and a depth buffer when it renders in 3D. It is ready while it holds a surface.
 */
class ACountryRenderer {
	private ACountryView mView;
	private GameMain mGame;
	private EGLDisplay mDisplay = EGL14.EGL_NO_DISPLAY;
	private EGLConfig mConfig = null;
	private EGLContext mContext = EGL14.EGL_NO_CONTEXT;
	private EGLSurface mSurface = EGL14.EGL_NO_SURFACE;

	ACountryRenderer(ACountryView view, GameMain game) {
		mView = view;
		mGame = game;
	}

	public void init() {
		mDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
		int[] version = new int[2];
		// eglInitialize writes the major and minor version into version[0] and version[1]. On
		// failure the display goes back to EGL_NO_DISPLAY, so deinit will not terminate it.
		if (mDisplay == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(mDisplay, version, 0, version, 1)) {
			Logger.error("[ACountryRenderer] no EGL display, error " + EGL14.eglGetError());
			mDisplay = EGL14.EGL_NO_DISPLAY;
			return;
		}

		boolean es2 = mGame.needOpenGLES2();
		// Asks for RGB565 colour. The depth size is 16 bits only for a 3D surface and 0 otherwise,
		// and the renderable type matches the client version the context is created with below.
		int[] attribs = {
				EGL14.EGL_RED_SIZE, 5,
				EGL14.EGL_GREEN_SIZE, 6,
				EGL14.EGL_BLUE_SIZE, 5,
				EGL14.EGL_DEPTH_SIZE, mGame.need3DSurface() ? 16 : 0,
				EGL14.EGL_RENDERABLE_TYPE, es2 ? EGL14.EGL_OPENGL_ES2_BIT : EGL14.EGL_OPENGL_ES_BIT,
				EGL14.EGL_NONE };
		EGLConfig[] configs = new EGLConfig[1];
		int[] numConfigs = new int[1];
		// Only the first matching config is taken, since the array holds one. numConfigs[0] of 0
		// means no match even when the call succeeded; mContext then stays EGL_NO_CONTEXT, so
		// createNewSurface returns false.
		if (!EGL14.eglChooseConfig(mDisplay, attribs, 0, configs, 0, 1, numConfigs, 0) || numConfigs[0] == 0) {
			Logger.error("[ACountryRenderer] no EGL config, error " + EGL14.eglGetError());
			return;
		}
		mConfig = configs[0];

		// EGL_CONTEXT_CLIENT_VERSION must agree with the renderable bit chosen above: 2 with the
		// ES2 bit, 1 otherwise.
		int[] contextAttribs = { EGL14.EGL_CONTEXT_CLIENT_VERSION, es2 ? 2 : 1, EGL14.EGL_NONE };
		mContext = EGL14.eglCreateContext(mDisplay, mConfig, EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
		// Resetting to EGL_NO_CONTEXT gives createNewSurface and deinit the one sentinel they
		// test.
		if (mContext == null || mContext == EGL14.EGL_NO_CONTEXT) {
			Logger.error("[ACountryRenderer] no EGL context, error " + EGL14.eglGetError());
			mContext = EGL14.EGL_NO_CONTEXT;
		}
		Logger.info("[ACountryRenderer] init, OpenGL ES " + (es2 ? 2 : 1));
	}

	/**
	 * The engine hears of a new size only while there is a surface.
	 */
	public void resize(int width, int height) {
		if (isReady()) {
			mGame.onGLResize(width, height);
		}
	}

	/**
	 * False when there is no context yet or the window surface can't be made; the view then
	 * retries on its next surfaceChanged.
	 */
	public boolean createNewSurface() {
		if (mContext == EGL14.EGL_NO_CONTEXT) {
			return false;
		}
		int[] surfaceAttribs = { EGL14.EGL_NONE };
		// The config must be the one the context was made with, so the surface and the context are
		// compatible.
		EGLSurface surface = EGL14.eglCreateWindowSurface(mDisplay, mConfig, mView.getHolder(), surfaceAttribs, 0);
		if (surface == null || surface == EGL14.EGL_NO_SURFACE) {
			Logger.error("[ACountryRenderer] no window surface, error " + EGL14.eglGetError());
			return false;
		}
		// The surface is kept before eglMakeCurrent runs. isReady therefore turns true even when
		// that call returns false, and a later destroySurface or deinit still destroys the
		// surface.
		mSurface = surface;
		return EGL14.eglMakeCurrent(mDisplay, mSurface, mSurface, mContext);
	}

	/**
	 * The engine is told before the surface goes, with the context still current.
	 */
	public void destroySurface() {
		if (isReady()) {
			mGame.onGLDeinit();
			releaseSurface();
		}
	}

	/**
	 * GameMain has destroyed the engine before it releases the view, so the engine hears nothing
	 * more.
	 */
	public void deinit() {
		// releaseSurface unbinds the context when a surface exists, so the context is destroyed
		// after it is no longer current, and the display is terminated last.
		releaseSurface();
		if (mContext != EGL14.EGL_NO_CONTEXT) {
			EGL14.eglDestroyContext(mDisplay, mContext);
			mContext = EGL14.EGL_NO_CONTEXT;
		}
		if (mDisplay != EGL14.EGL_NO_DISPLAY) {
			EGL14.eglTerminate(mDisplay);
			mDisplay = EGL14.EGL_NO_DISPLAY;
		}
	}

	private void releaseSurface() {
		if (isReady()) {
			// EGL defers destroying a surface that is still current, so the surface and the
			// context are unbound from the thread first.
			EGL14.eglMakeCurrent(mDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
			EGL14.eglDestroySurface(mDisplay, mSurface);
			mSurface = EGL14.EGL_NO_SURFACE;
		}
	}

	public void swap() {
		// Presents the frame drawn into the held window surface.
		EGL14.eglSwapBuffers(mDisplay, mSurface);
	}

	public void makeCurrent() {
		if (isReady()) {
			EGL14.eglMakeCurrent(mDisplay, mSurface, mSurface, mContext);
		}
	}

	/**
	 * Runs the runnable at once, on the caller's thread, with the context current.
	 */
	public void runWithContext(Runnable r) {
		// makeCurrent does nothing without a surface, but the runnable still runs.
		makeCurrent();
		r.run();
	}

	/**
	 * A surface is only made once a context exists, so a ready renderer always has a context too.
	 */
	public boolean isReady() {
		return mSurface != EGL14.EGL_NO_SURFACE;
	}
}
