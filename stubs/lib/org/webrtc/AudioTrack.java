/* Stand-in for org.webrtc.AudioTrack (see MediaStreamTrack): no audio device behind it. */
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id);
    }
}
