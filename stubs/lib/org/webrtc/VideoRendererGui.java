/*
 * Stand-in for org.webrtc.VideoRendererGui: the GL surface that draws the call's video tiles. Drawing video is a
 * device and is not rebuilt: the surface is given a renderer that only clears it to black, the tiles keep their
 * layout (percent of the surface) and the "surface ready" callback is posted to the view once it is set up.
 */
package org.webrtc;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class VideoRendererGui {
    private static GLSurfaceView surface;
    private static final List<Tile> tiles = new ArrayList<Tile>();

    static class Tile implements VideoRenderer.Callbacks {
        int x, y, width, height;
        RendererCommon.ScalingType scalingType;
        boolean mirror;

        void set(int x, int y, int width, int height, RendererCommon.ScalingType scalingType, boolean mirror) {
            if (x < 0 || x > 100 || y < 0 || y > 100 || width < 0 || width > 100 || height < 0 || height > 100
                    || x + width > 100 || y + height > 100) {
                throw new RuntimeException("Incorrect window parameters.");
            }
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.scalingType = scalingType;
            this.mirror = mirror;
        }
    }

    public static synchronized void setView(GLSurfaceView view, final Runnable eglContextReadyCallback) {
        surface = view;
        view.setEGLContextClientVersion(2);
        view.setRenderer(new GLSurfaceView.Renderer() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                GLES20.glClearColor(0f, 0f, 0f, 1f);
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
                GLES20.glViewport(0, 0, width, height);
            }

            @Override
            public void onDrawFrame(GL10 gl) {
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            }
        });
        view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        if (eglContextReadyCallback != null) view.post(eglContextReadyCallback);
    }

    public static synchronized VideoRenderer.Callbacks create(int x, int y, int width, int height,
                                                              RendererCommon.ScalingType scalingType, boolean mirror) {
        Tile t = new Tile();
        t.set(x, y, width, height, scalingType, mirror);
        tiles.add(t);
        if (surface != null) surface.requestRender();
        return t;
    }

    public static synchronized void update(VideoRenderer.Callbacks renderer, int x, int y, int width, int height,
                                           RendererCommon.ScalingType scalingType, boolean mirror) {
        if (renderer instanceof Tile) {
            ((Tile) renderer).set(x, y, width, height, scalingType, mirror);
            if (surface != null) surface.requestRender();
        }
    }
}
