/* Stand-in for org.webrtc.AudioSource (see MediaStreamTrack): the microphone is a device and is not rebuilt. */
package org.webrtc;

public class AudioSource {
    AudioSource() {
    }
}
