/* Stand-in for org.webrtc.VideoSource (see MediaStreamTrack): starts and stops its capturer; no frames are produced. */
package org.webrtc;

public class VideoSource {
    final VideoCapturerAndroid capturer;

    VideoSource(VideoCapturerAndroid capturer) {
        this.capturer = capturer;
        if (capturer != null) capturer.running = true;
    }

    public void stop() {
        if (capturer != null) capturer.running = false;
    }

    public void restart() {
        if (capturer != null) capturer.running = true;
    }

    public void dispose() {
        stop();
    }
}
