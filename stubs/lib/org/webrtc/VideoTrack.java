/* Stand-in for org.webrtc.VideoTrack (see MediaStreamTrack): keeps its renderers; no frames flow (no camera, no decoder). */
package org.webrtc;

import java.util.LinkedList;

public class VideoTrack extends MediaStreamTrack {
    final VideoSource source;
    final LinkedList<VideoRenderer> renderers = new LinkedList<VideoRenderer>();

    VideoTrack(String id, VideoSource source) {
        super(id);
        this.source = source;
    }

    public void addRenderer(VideoRenderer renderer) {
        if (renderer != null && !renderers.contains(renderer)) renderers.add(renderer);
    }

    public void removeRenderer(VideoRenderer renderer) {
        renderers.remove(renderer);
    }

    @Override
    public void dispose() {
        renderers.clear();
        super.dispose();
    }
}
