/*
 * Stand-in for org.webrtc.PeerConnection (libjingle_peerconnection), which no registry serves. The offer/answer
 * negotiation is done for real: createOffer/createAnswer write an SDP from the local streams and the constraints,
 * setRemoteDescription reads the remote SDP and announces the remote stream it describes. There is no media
 * transport (network, codecs, camera and audio are devices that are not rebuilt): no ICE candidate is gathered, and
 * once the offer/answer exchange is complete the connection is reported CONNECTED, so the call screens go on as in a
 * call, with no sound or picture. Observer callbacks come on the factory's signalling thread, as in the library.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;

public class PeerConnection {
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public static class IceServer {
        final String uri, username, password;

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();
    }

    private final Observer observer;
    private final MediaConstraints constraints;
    private final List<MediaStream> localStreams = new CopyOnWriteArrayList<MediaStream>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<IceCandidate>();
    private SessionDescription localDescription, remoteDescription;
    private SignalingState signalingState = SignalingState.STABLE;
    private IceConnectionState iceState = IceConnectionState.NEW;
    private MediaStream remoteStream;
    private volatile boolean disposed;

    PeerConnection(List<IceServer> iceServers, MediaConstraints constraints, Observer observer) {
        this.observer = observer;
        this.constraints = constraints != null ? constraints : new MediaConstraints();
    }

    private void post(final Runnable r) {
        PeerConnectionFactory.signaling.execute(new Runnable() {
            @Override
            public void run() {
                if (!disposed) r.run();
            }
        });
    }

    public boolean addStream(MediaStream stream) {
        if (disposed || stream == null || localStreams.contains(stream)) return false;
        localStreams.add(stream);
        if (localDescription != null) post(new Runnable() {
            @Override
            public void run() {
                observer.onRenegotiationNeeded();
            }
        });
        return true;
    }

    public void removeStream(MediaStream stream) {
        if (localStreams.remove(stream) && localDescription != null && !disposed) post(new Runnable() {
            @Override
            public void run() {
                observer.onRenegotiationNeeded();
            }
        });
    }

    public void createOffer(final SdpObserver obs, final MediaConstraints c) {
        post(new Runnable() {
            @Override
            public void run() {
                MediaConstraints mc = c != null ? c : constraints;
                boolean audio = hasLocal(false) || "true".equals(mc.get("OfferToReceiveAudio"));
                boolean video = hasLocal(true) || "true".equals(mc.get("OfferToReceiveVideo"));
                StringBuilder sb = header();
                if (audio) media(sb, false, direction(hasLocal(false), true));
                if (video) media(sb, true, direction(hasLocal(true), true));
                obs.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sb.toString()));
            }
        });
    }

    public void createAnswer(final SdpObserver obs, MediaConstraints c) {
        post(new Runnable() {
            @Override
            public void run() {
                if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
                    obs.onCreateFailure("CreateAnswer can't be called before SetRemoteDescription with an offer.");
                    return;
                }
                StringBuilder sb = header();
                for (String[] m : mLines(remoteDescription.description)) {
                    boolean video = m[0].equals("video");
                    boolean remoteSends = !m[1].equals("recvonly") && !m[1].equals("inactive");
                    boolean remoteReceives = !m[1].equals("sendonly") && !m[1].equals("inactive");
                    media(sb, video, direction(hasLocal(video) && remoteReceives, remoteSends));
                }
                obs.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sb.toString()));
            }
        });
    }

    public void setLocalDescription(final SdpObserver obs, final SessionDescription sdp) {
        post(new Runnable() {
            @Override
            public void run() {
                if (sdp == null || sdp.description == null) {
                    obs.onSetFailure("SessionDescription is NULL.");
                    return;
                }
                localDescription = sdp;
                changeSignaling(sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_LOCAL_OFFER
                        : sdp.type == SessionDescription.Type.PRANSWER ? SignalingState.HAVE_LOCAL_PRANSWER : SignalingState.STABLE);
                obs.onSetSuccess();
                negotiated();
            }
        });
    }

    public void setRemoteDescription(final SdpObserver obs, final SessionDescription sdp) {
        post(new Runnable() {
            @Override
            public void run() {
                if (sdp == null || sdp.description == null || !sdp.description.startsWith("v=")) {
                    obs.onSetFailure("Failed to parse SessionDescription.");
                    return;
                }
                remoteDescription = sdp;
                changeSignaling(sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_REMOTE_OFFER
                        : sdp.type == SessionDescription.Type.PRANSWER ? SignalingState.HAVE_REMOTE_PRANSWER : SignalingState.STABLE);
                obs.onSetSuccess();
                if (remoteStream == null) {
                    MediaStream ms = new MediaStream(label(sdp.description));
                    for (String[] m : mLines(sdp.description)) {
                        if (m[1].equals("recvonly") || m[1].equals("inactive")) continue;
                        if (m[0].equals("video")) ms.addTrack(new VideoTrack(ms.label + "v" + ms.videoTracks.size(), null));
                        else if (m[0].equals("audio")) ms.addTrack(new AudioTrack(ms.label + "a" + ms.audioTracks.size()));
                    }
                    if (ms.audioTracks.size() + ms.videoTracks.size() > 0) {
                        remoteStream = ms;
                        observer.onAddStream(ms);
                    }
                }
                negotiated();
            }
        });
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        if (disposed || candidate == null || remoteDescription == null) return false;
        remoteCandidates.add(candidate);
        return true;
    }

    public void dispose() {
        if (disposed) return;
        disposed = true;
        localStreams.clear();
        remoteCandidates.clear();
        signalingState = SignalingState.CLOSED;
        iceState = IceConnectionState.CLOSED;
    }

    private void changeSignaling(SignalingState s) {
        if (s != signalingState) {
            signalingState = s;
            observer.onSignalingChange(s);
        }
    }

    private void negotiated() {
        if (localDescription == null || remoteDescription == null || signalingState != SignalingState.STABLE
                || iceState == IceConnectionState.CONNECTED) return;
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
        iceState = IceConnectionState.CHECKING;
        observer.onIceConnectionChange(iceState);
        iceState = IceConnectionState.CONNECTED;
        observer.onIceConnectionChange(iceState);
        observer.onIceConnectionReceivingChange(true);
    }

    private boolean hasLocal(boolean video) {
        for (MediaStream ms : localStreams) if (video ? !ms.videoTracks.isEmpty() : !ms.audioTracks.isEmpty()) return true;
        return false;
    }

    private StringBuilder header() {
        String label = localStreams.isEmpty() ? "-" : localStreams.get(0).label;
        return new StringBuilder("v=0\r\no=- ").append(System.identityHashCode(this)).append(System.currentTimeMillis() % 100000)
                .append(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=msid-semantic: WMS ").append(label).append("\r\n");
    }

    private static String direction(boolean send, boolean receive) {
        return send ? (receive ? "sendrecv" : "sendonly") : (receive ? "recvonly" : "inactive");
    }

    private static void media(StringBuilder sb, boolean video, String dir) {
        sb.append(video ? "m=video 9 UDP/TLS/RTP/SAVPF 98\r\n" : "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n")
                .append("c=IN IP4 0.0.0.0\r\na=mid:").append(video ? "video" : "audio").append("\r\na=").append(dir).append("\r\n")
                .append(video ? "a=rtpmap:98 VP9/90000\r\n" : "a=rtpmap:111 opus/48000/2\r\n");
    }

    /** Each m-line of an SDP as {media, direction}. */
    private static List<String[]> mLines(String sdp) {
        List<String[]> res = new ArrayList<String[]>();
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) res.add(new String[]{line.substring(2).split(" ")[0], "sendrecv"});
            else if (!res.isEmpty() && line.matches("a=(sendrecv|sendonly|recvonly|inactive)"))
                res.get(res.size() - 1)[1] = line.substring(2);
        }
        return res;
    }

    private static String label(String sdp) {
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("a=msid-semantic:")) {
                String[] p = line.trim().split(" ");
                if (p.length > 2 && !p[p.length - 1].equals("-")) return p[p.length - 1];
            }
        }
        return "remote";
    }
}
