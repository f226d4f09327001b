/*
 * Hosts the game's drawing surface: it passes SurfaceHolder lifecycle callbacks to an
 * ACountryRenderer and to GameMain, and runs touch input through the renderer's context. Surface
 * creation is guarded by mCreatingStarted. Creation starts in surfaceCreated and, if the renderer
 * cannot create the surface yet, is retried on each surfaceChanged until it succeeds. While
 * creation is pending, surfaceDestroyed is ignored. Once release clears the renderer, swap,
 * makeCurrent, runWithContext and touch handling do nothing.
 */
package com.ralvanex.acountry;

import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

class ACountryView extends SurfaceView implements SurfaceHolder.Callback {

    ACountry mActivity;
    GameMain mGame;
    ACountryRenderer mRender = null;
    int mWidth = 0;
    int mHeight = 0;

    /**
     * True from the start of a creation attempt until createNewSurface returns true; a false
     * return leaves it set, so surfaceChanged retries.
     */
    boolean mCreatingStarted;
    boolean mCreatingDone;
    
    ACountryView(ACountry context, GameMain game) {
        super(context);
        mActivity = context;
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        mGame = game;
        holder.setType(SurfaceHolder.SURFACE_TYPE_GPU);

        mCreatingStarted = false;
        
        mRender =  new ACountryRenderer(this, mGame);
    }

    public void init(){
        Logger.info("ACountryView: init");
        mRender.init();
    }
    
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Logger.info("ACountryView: surfaceChanged " + holder.toString() + " format:" + format + " width: " + width + " height: " + height);
        // Resizing happens only on a real size change. The game's paradigm and scale are
        // recomputed only once the renderer is ready, but the stored size is updated either way,
        // so a change seen before readiness is not reapplied to the game later.
        if(mRender != null && (mWidth != width || mHeight != height)){
            if(isReady()){
                mGame.setParadigmAndScale(width, height);
            }
            mRender.resize(width, height);
            mWidth = width;
            mHeight = height;
        }
        // Retry path for a creation that surfaceCreated could not finish; the context is made
        // current before the game is told the surface exists.
        if(mRender != null && mCreatingStarted){
            try{
                if(mRender.createNewSurface()){
                    makeCurrent();
                    mGame.surfaceCreated(holder);
                    mCreatingStarted = false;
                }
            }catch(Exception e){
                Logger.error("ACountryView: createNewSurface exception: " + e.getMessage());
            }
        }
    }

    public void surfaceCreated(SurfaceHolder holder) {
        Logger.info("ACountryView: surfaceCreated " + holder.toString());
        // A second callback while a creation is pending is ignored; the pending attempt is
        // finished from surfaceChanged.
        if (mCreatingStarted) {
            Logger.info("ACountryView: skip");
        } else {
            mCreatingStarted = true;
            try {
                if (mRender.createNewSurface()) {
                    makeCurrent();
                    mGame.surfaceCreated(holder);
                    mCreatingStarted = false;
                }
            } catch (Exception e) {
                Logger.error("ACountryView: createNewSurface exception: "+ e.getMessage());
            }
        }
    }

    public void release(){
        Logger.info("ACountryView: release ");
        if(mRender != null){
            mRender.deinit();
            mRender = null;
        }
    }
    
    public void surfaceDestroyed(SurfaceHolder holder) {
        Logger.info("ACountryView: surfaceDestroyed " + holder.toString());
        // While a creation is pending the game has not been told of the surface, so neither the
        // renderer nor the game hears of its destruction.
        if(!mCreatingStarted){
            if (mRender != null) {
                mRender.destroySurface();
            }
            mGame.surfaceDestroyed(holder);
        }else{
            Logger.info("ACountryView: skip");
        }
    }

    public boolean onTouchEvent(MotionEvent motionevent) {
    	if(!isReady()){
    		return false;
    	}

    	// The game handler runs inside the renderer's context; result stays false unless the
    	// runnable has run by the time runWithContext returns.
    	final TouchRunnable tr = new TouchRunnable(motionevent);
    	runWithContext(tr);
    	return tr.result;
    }
    
    public void swap(){
        if(isReady()){
            mRender.swap();
        }
    }
    
    public void makeCurrent(){
        if(mRender != null){
            mRender.makeCurrent();
        }
    }
    
    public void runWithContext(Runnable run){
        if(mRender != null){
            mRender.runWithContext(run);
        }
    }
    
    public boolean isReady(){
        return mRender != null && mRender.isReady();
    }
    
    class TouchRunnable implements Runnable{
    	public boolean result;
    	final MotionEvent m_event;
    	public TouchRunnable(MotionEvent event) {
    		m_event = event;
			result = false;
		}
    	public void run() {
    		result = mGame.onTouchEvent(m_event);
    	}
    }
    
}
