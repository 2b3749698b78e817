/*
 * A GLSurfaceView that is its own renderer and passes the GL surface callbacks to a MapRenderer,
 * redrawing only when the engine asks through onFrame. Touch events go to a GestureDispatcher,
 * with which layers register through attachLayer. Construction builds the renderer, starts its map
 * controller and creates a MapDataDirectory bound to it; resume and pause reach both the GL thread
 * and the engine.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * 绘图渲染的view
 */
public class MapGLSurfaceView extends GLSurfaceView implements GLSurfaceView.Renderer, MapViewHost {

    protected MapRenderer engine;
    private MapDataDirectory dataDirectory;
    protected GestureDispatcher touchHandler;

    private PendingMoveCallback renderSizeListener = null;
    private boolean glEnabled;

    public MapGLSurfaceView(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context mcontext) {
        // setRenderMode relies on the GL thread that setRenderer starts, so this order is
        // required.
        setRenderer(this);
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        touchHandler = new GestureDispatcher();

        engine = new MapRenderer(mcontext.getApplicationContext(), this);
        engine.getMapController().onCreate();
        dataDirectory = new MapDataDirectory(mcontext, engine);

        glEnabled = true;
    }

    @Override
    public void onResume() {
        if (glEnabled) {
            super.onResume();
        }
        engine.resume();
    }

    @Override
    public void onPause() {
        if (glEnabled) {
            super.onPause();
        }
        engine.pause();
    }

    public void destroy() {
        engine.invalidateTextures();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig eglConfig) {
        engine.onSurfaceCreated(gl);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        engine.onSurfaceChanged(width, height);
        // The listener runs on the GL thread after the engine already has the new size, so it sees
        // the updated dimensions.
        if (renderSizeListener != null) {
            renderSizeListener.onMoveSettled();
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        engine.onDrawFrame(gl);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return touchHandler != null ? touchHandler.onTouch(this, event) : super.onTouchEvent(event);
    }

    @Override
    public void onFrame() {
        // An engine frame request only schedules a redraw, which is how the RENDERMODE_WHEN_DIRTY
        // setting gets its frames.
        requestRender();
    }

    @Override
    public void attachLayer(GestureListener layer) {
        touchHandler.addGestureListener(layer);
    }

    public MapDataDirectory getDataDirectory() {
        return dataDirectory;
    }

    public MapRenderer getEngine() {
        return engine;
    }

    public void setRenderSizeListener(PendingMoveCallback listener) {
        this.renderSizeListener = listener;
    }
}
