/*
 * Stand-in for org.webrtc.VideoRenderer: binds a track to a rendering target (Callbacks, made by VideoRendererGui).
 * Rendering is a device and is not rebuilt: no frame ever reaches the target.
 */
package org.webrtc;

public class VideoRenderer {
    public interface Callbacks {
    }

    Callbacks callbacks;

    public VideoRenderer(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void dispose() {
        callbacks = null;
    }
}
