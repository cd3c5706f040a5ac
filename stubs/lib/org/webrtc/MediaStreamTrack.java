/*
 * Stand-in for org.webrtc (the libjingle_peerconnection Android library), which no registry serves at the version the
 * call screens use. Media capture and rendering are devices and are not rebuilt: a track is an id with an enabled flag.
 */
package org.webrtc;

public class MediaStreamTrack {
    final String id;
    private boolean enabled = true;
    boolean disposed;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    public boolean enabled() {
        return enabled;
    }

    public boolean setEnabled(boolean enable) {
        if (disposed) return false;
        enabled = enable;
        return true;
    }

    public void dispose() {
        disposed = true;
        enabled = false;
    }
}
