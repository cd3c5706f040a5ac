/*
 * Stand-in for org.webrtc.PeerConnectionFactory (see PeerConnection): makes streams, tracks, sources and peer
 * connections. The audio and video devices are not rebuilt, so the sources and tracks carry no media.
 */
package org.webrtc;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class PeerConnectionFactory {
    /** The signalling thread: every PeerConnection.Observer / SdpObserver callback runs on it. */
    static final ExecutorService signaling = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "webrtc-signaling");
            t.setDaemon(true);
            return t;
        }
    });

    private boolean disposed;

    public static boolean initializeAndroidGlobals(Object context, boolean initializeAudio, boolean initializeVideo,
                                                   boolean videoHwAcceleration) {
        return context != null;
    }

    public PeerConnectionFactory() {
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id);
    }

    public VideoSource createVideoSource(VideoCapturerAndroid capturer, MediaConstraints constraints) {
        return new VideoSource(capturer);
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack(id, source);
    }

    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers, MediaConstraints constraints,
                                               PeerConnection.Observer observer) {
        if (disposed) throw new IllegalStateException("PeerConnectionFactory has been disposed");
        return new PeerConnection(iceServers, constraints, observer);
    }

    public void dispose() {
        disposed = true;
    }
}
