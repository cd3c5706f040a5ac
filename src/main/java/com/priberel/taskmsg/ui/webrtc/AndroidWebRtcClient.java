/*
 * Runs WebRTC audio and video calls on Android, either with one peer or with several peers, and
 * uses a WebSocket as the signaling channel. The three-argument constructor creates the peer
 * connection factory, opens the socket and fills the ICE server list and the offer constraints.
 * saveElement or the setters then supply groupType and usersId, and setUserMedia builds the local
 * stream and the peer connections. Incoming messages are dispatched by event to the matching Peer,
 * and its SDP and ICE results go back to the RtcListener to be sent. Nearly all state is static,
 * so every instance shares one call, and an empty groupType selects the single-peer path
 * throughout.
 */
package com.priberel.taskmsg.ui.webrtc;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.priberel.taskmsg.util.Utility;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.LinkedList;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.CameraEnumerationAndroid;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoCapturerAndroid;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public class AndroidWebRtcClient {
    private static RtcListener mListener;
    private static WebSocketClient client;
    /**
     * Used only when groupType is empty. Its id stays null, so listener callbacks from this peer
     * carry a null id.
     */
    private static Peer peer;
    /**
     * Group-mode peers keyed by remote user id. setUserMedia and addUsers fill it, and onDestroy
     * clears it.
     */
    private static HashMap<String, Peer> peers = new HashMap<>();
    private static VideoCapturerAndroid videoCapturer;
    private static VideoSource videoSource;
    private static VideoTrack videoTrack;
    private static AudioTrack audioTrack;
    private static VideoRenderer.Callbacks localRender;
    public static HashMap<String, VideoRenderer> remoteRenderMap = new HashMap<>();

    public static HashMap<String, MediaStream> remoteMediaMap = new HashMap<>();

    private static PeerConnectionFactory factory;

    private static MediaStream localMS;

    /**
     * Holds the last stream any peer reported in onAddStream. With several peers, each new stream
     * overwrites the previous one.
     */
    private static MediaStream remoteMs;

    private static VideoRenderer.Callbacks remoteRender;

    private static VideoRenderer locVr;

    private static VideoRenderer remoteVr;

    /**
     * The only instance field. Each Peer reads the constraints of the client instance that created
     * it, and only the three-argument constructor fills them.
     */
    private MediaConstraints pcConstraints = new MediaConstraints();

    private static String type;
    private static String room;
    private static String pub;
    private static int otherId;
    private static int serverId;
    private static String sendId;
    private static int thirdId;
    private static String quitId;
    private static String groupType;
    private static String usersId;
    private static boolean isReceiver;
    private static int HF;
    private static int MUTE;
    private static int CAMERA;

    /**
     * Every peer connection is created with this list. It is filled by the three-argument
     * constructor and emptied by onDestroy.
     */
    private static LinkedList<PeerConnection.IceServer> iceServers = new LinkedList<>();
    private static PeerConnectionParameters pcParams;

    /**
     * Sets only the listener. The factory, socket and constraints stay as an earlier
     * three-argument construction left the static fields.
     */
    public AndroidWebRtcClient(RtcListener mListener) {
        this.mListener = mListener;
    }

    public AndroidWebRtcClient(RtcListener listener, String host, PeerConnectionParameters params) {
        mListener = listener;
        pcParams = params;
        // The listener is passed where the Android context is expected. Audio and video are both
        // initialized, and params decides whether hardware codecs are used.
        PeerConnectionFactory.initializeAndroidGlobals(listener, true, true, params.videoCodecHwAcceleration);
        factory = new PeerConnectionFactory();

        try {
            client = new WebSocketClient(new URI(host)) {
                @Override
                public void onOpen(ServerHandshake serverHandshake) {
                    mListener.onServerOk();
                }

                @Override
                public void onMessage(String s) {
                    // Each text frame is parsed as JSON into a WebRtcBean and dispatched on its
                    // event name; unmatched events fall through with no effect.
                    Gson gson = new Gson();
                    WebRtcBean webRtcBean = gson.fromJson(s, WebRtcBean.class);
                    if (webRtcBean.getEvent().equals("call_ok")) {
                        mListener.onCallOk();
                    } else if (webRtcBean.getEvent().equals("join_ok")) {
                        // In single mode the lone peer makes the offer. In group mode, data.users
                        // is split on commas and each listed id that has a peer gets an offer. For
                        // example, users "3,9" with peers 3, 5 and 9 produces offers from peers 3
                        // and 9 only.
                        if (TextUtils.isEmpty(groupType)) {
                            peer.pc.createOffer(peer, pcConstraints);
                        } else {
                            String usersIds[] = webRtcBean.getData().getUsers().split(",");
                            for (String other_id : usersIds) {
                                for (Peer peer : peers.values()) {
                                    if (peer.id.equals(other_id)) {
                                        peer.pc.createOffer(peer, pcConstraints);
                                    }
                                }
                            }
                        }
                    } else if (webRtcBean.getEvent().equals("offer")) {
                        if (TextUtils.isEmpty(groupType)) {
                            peer.pc.setRemoteDescription(peer, webRtcBean.getData().getSdp());
                            peer.pc.createAnswer(peer, pcConstraints);
                        } else {
                            // The sender id (fuid) picks the peer. The remote offer must be
                            // applied before createAnswer, whose result arrives in
                            // Peer.onCreateSuccess.
                            Peer tempPeer = peers.get(webRtcBean.getData().getFuid());
                            tempPeer.pc.setRemoteDescription(tempPeer,webRtcBean.getData().getSdp());
                            tempPeer.pc.createAnswer(tempPeer, pcConstraints);
                        }
                    } else if (webRtcBean.getEvent().equals("answer")) {
                        if (TextUtils.isEmpty(groupType)) {
                            // An answer completes the exchange that this side started at join_ok.
                            peer.pc.setRemoteDescription(peer, webRtcBean.getData().getSdp());
                        } else {
                            Peer tempPeer = peers.get(webRtcBean.getData().getFuid());
                            tempPeer.pc.setRemoteDescription(tempPeer,webRtcBean.getData().getSdp());
                        }
                    } else if (webRtcBean.getEvent().equals("_ice_candidate")) {
                        if (TextUtils.isEmpty(groupType)) {
                            peer.pc.addIceCandidate(webRtcBean.getData().getCandidate());
                        } else {
                            Peer tempPeer = peers.get(webRtcBean.getData().getFuid());
                            tempPeer.pc.addIceCandidate(webRtcBean.getData().getCandidate());
                        }
                    } else if (webRtcBean.getEvent().equals("quit")) {
                        // Passes the quitting id and the live count to the listener; no peer
                        // connection is released here.
                        mListener.onQuit(webRtcBean.getData().getId(),webRtcBean.getData().getLiveCount());
                    } else if (webRtcBean.getEvent().equals("error")) {

                    }
                }

                @Override
                public void onClose(int i, String s, boolean b) {
                    Utility.DebugMsg(s);
                }

                @Override
                public void onError(Exception e) {
                    Utility.DebugMsg(e.getMessage());
                }
            };
            // connect returns before the socket is open, so onServerOk arrives later, and onSend
            // drops anything sent before then.
            client.connect();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        iceServers.add(new PeerConnection.IceServer("stun:turn.rtc-host.example:6001", "TURN_USERNAME", "TURN_PASSWORD"));
        iceServers.add(new PeerConnection.IceServer("turn:turn.rtc-host.example:6001", "TURN_USERNAME", "TURN_PASSWORD"));
        iceServers.add(new PeerConnection.IceServer("turn:numb.viagenie.ca", "user@mail.example", "NUMB_PASSWORD"));

        // Offers and answers always ask to receive audio. Video reception follows
        // params.videoCallEnabled, and DTLS-SRTP key agreement is an optional constraint.
        pcConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));

        String how = "false";
        if (params.videoCallEnabled) {
            how = "true";
        }
        pcConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("OfferToReceiveVideo", how));
        pcConstraints.optional.add(
                new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
    }

    // We need connection
    public void onSend(String str) {
        // Messages go out only while the socket is open; otherwise they are dropped without an
        // error and are not queued.
        if (client != null && client.isOpen()) {
            client.send(str);
        }
    }

    public void onPause() {
        // videoSource is null when no camera was set up, so pause and resume do nothing in
        // audio-only calls.
        if (videoSource != null) videoSource.stop();
    }

    public void onResume() {
        if (videoSource != null) videoSource.restart();
    }

    /**
     * Call this when the Activity is destroyed. This releases the peer connections, the video
     * source, the factory and the signaling connection.
     */
    public void onDestroy() {
        try {
            // Stops the call timer first, so no time update fires during teardown.
            timeInterrupt();
            if (TextUtils.isEmpty(groupType)) {
                //单通道
                if (peer!=null&&peer.pc!=null) {
                    peer.pc.dispose();
                    peer.pc = null;
                }

            } else {
                //多通道
                if (localMS != null) {
                    // In group mode the video track is removed from the local stream and detached
                    // from its local renderer before both are disposed.
                    localMS.removeTrack(videoTrack);
                }

                if (videoTrack != null && locVr != null) {
                    videoTrack.removeRenderer(locVr);
                    locVr.dispose();
                    videoTrack.dispose();
                }

                // Each peer first removes the shared local stream and is then disposed. A failure
                // on one peer is logged, and the loop moves on so the remaining peers are still
                // released.
                for (Peer peer : peers.values()) {
                   if (peer!=null&&peer.pc!=null) {
                       try {
                           peer.pc.removeStream(localMS);
                           peer.pc.dispose();
                       } catch (Exception e) {
                           Utility.DebugMsg(e.getMessage());
                       }
                   }
                }
                peers.clear();
            }

            // The video source and the factory are released after the connections that were built
            // from them.
            if (videoSource != null) {
                videoSource.dispose();
                videoSource = null;
            }

            if (factory != null) {
                factory.dispose();
                factory = null;
            }

            // client is set to null so that isWebRtcAlive reports false afterwards.
            client.close();
            client = null;
            iceServers.clear();
        } catch (Exception e) {
          e.printStackTrace();
        }
    }

    /**
     * Creates the local media stream and the peer connection(s); in a group call one peer is
     * created for every other user in usersId.
     *
     * @param user_id id of the local user
     */
    public void setUserMedia(Integer user_id, VideoRenderer.Callbacks locRender, VideoRenderer.Callbacks remoteRender) {
        // localRender must be set before setCamera, which wraps it in the local renderer.
        this.localRender = locRender;
        this.remoteRender = remoteRender;
        // localMS must exist before any Peer is built, because each Peer constructor adds it to
        // its connection.
        localMS = factory.createLocalMediaStream("ARDAMS");
        if (pcParams.videoCallEnabled) {
            setCamera();
        }
        AudioSource audioSource = factory.createAudioSource(new MediaConstraints());
        audioTrack = factory.createAudioTrack("ARDAMSa0", audioSource);
        localMS.addTrack(audioTrack);
        //通知监听者本地设备以经可用
        mListener.onLocalStream(localMS);

        // In group mode one peer is made for each id in usersId except the local one. For example,
        // usersId "3,7,9" with user_id 7 creates peers "3" and "9".
        if (TextUtils.isEmpty(groupType)) {
            //单通道
            peer = new Peer();
        } else {
            //多通道
            String users[] = usersId.split(",");
            for (String user : users) {
                if (!user_id.toString().equals(user)) {
                    Peer pe = new Peer(user);
                    peers.put(user, pe);
                }
            }
        }
    }


    private void setCamera() {
        MediaConstraints videoConstraints = new MediaConstraints();

        // Opens the front-facing camera; the track and the local renderer are attached to localMS
        // for the listener.
        videoCapturer = VideoCapturerAndroid.create(CameraEnumerationAndroid.getNameOfFrontFacingDevice(), null);
        videoSource = factory.createVideoSource(videoCapturer, videoConstraints);
        videoTrack = factory.createVideoTrack("ARDAMSv0", videoSource);
        locVr = new VideoRenderer(localRender);
        videoTrack.addRenderer(locVr);
        localMS.addTrack(videoTrack);
    }

    public void switchCamera() {
        // Needs setCamera to have run so videoCapturer exists. Both the switch result and any
        // switch error are ignored.
        videoCapturer.switchCamera(new VideoCapturerAndroid.CameraSwitchHandler() {
            @Override
            public void onCameraSwitchDone(boolean b) {

            }

            @Override
            public void onCameraSwitchError(String s) {

            }
        });
    }

    public void addUsers(String users) {
        String usersIds[] = users.split(",");
        addUsers(usersIds);
    }

    /**
     * Needs localMS from setUserMedia. An id already in the map is replaced by a new peer.
     */
    public void addUsers(String[] users) {
        for (String user : users) {
            Peer pe = new Peer(user);
            peers.put(user, pe);
        }
    }

    /**
     * Ids with no peer are ignored. The local stream is removed before the connection is disposed.
     */
    public void removeUser(String id) {
        Peer pe = peers.get(id);
        if (pe != null) {
            peers.remove(id);
            if (pe.pc != null) {
                pe.pc.removeStream(localMS);
                pe.pc.dispose();
                pe.pc = null;
            }
        }
    }

    public static Thread mTimeThread;

    public void startTimerThread() {
        // A new timer starts only when none is alive, so repeated calls keep a single counter.
        if (mTimeThread == null || !mTimeThread.isAlive()) {
            mTimeThread = new Thread() {
                public void run() {
                    int i = 1;
                    try {
                        // Counts seconds from 1 and calls upateTime on this background thread. The
                        // interrupt from timeInterrupt makes sleep throw, and that ends the loop.
                        while (true) {
                            sleep(1000);
                            upateTime(i);
                            i++;
                        }
                    } catch (Exception e) {
                        // interrupted: the timer stops
                    }
                }
            };
            mTimeThread.start();
        }
    }

    /**
     * Formats elapsed seconds as mm:ss, or as hh:mm:ss once an hour is reached, with minutes
     * wrapping at 60. For example, i = 75 gives h 0, m 1, s 15, shown as "01:15". i = 3725 gives h
     * 1, m 62 wrapped to 2, s 5, shown as "01:02:05".
     */
    public void upateTime(int i) {
        int h = i / 3600;
        int m = i / 60;
        int s = i % 60;
        if (m >= 60) {
            m = m % 60;
        }
        StringBuilder showTime = new StringBuilder();
        String hour;
        if (h < 10) {
            hour = "0" + h;
        } else {
            hour = h + "";
        }
        String minite;
        if (m < 10) {
            minite = "0" + m;
        } else {
            minite = m + "";
        }
        String second;
        if (s < 10) {
            second = "0" + s;
        } else {
            second = s + "";
        }
        if (h > 0) {
            showTime.append(hour).append(":").append(minite).append(":").append(second);
        } else {
            showTime.append(minite).append(":").append(second);
        }
        mListener.onUpdateTime(showTime.toString());
    }

    /**
     * Clearing the reference lets startTimerThread create a fresh counter that starts again at 1.
     */
    public void timeInterrupt() {
        if (mTimeThread != null) {
            mTimeThread.interrupt();
            mTimeThread = null;
        }
    }

    public static boolean isWebRtcAlive() {
        return client != null && client.isOpen();
    }

    public VideoTrack getVideoTrack() {
        return videoTrack;
    }

    public MediaStream getLocalMS() {
        return localMS;
    }

    public MediaStream getRemoteMs() {
        return remoteMs;
    }

    public void setRemoteMs(MediaStream remoteMs) {
        this.remoteMs = remoteMs;
    }

    public VideoRenderer.Callbacks getLocalRender() {
        return localRender;
    }

    public void setLocalRender(VideoRenderer.Callbacks localRender) {
        this.localRender = localRender;
    }

    public VideoRenderer.Callbacks getRemoteRender() {
        return remoteRender;
    }

    public void setRemoteRender(VideoRenderer.Callbacks remoteRender) {
        this.remoteRender = remoteRender;
    }

    public VideoRenderer getLocVr() {
        return locVr;
    }

    public void setLocVr(VideoRenderer v) {
        this.locVr = v;
    }

    public VideoRenderer getRemoteVr() {
        return remoteVr;
    }

    public void setRemoteVr(VideoRenderer v) {
        this.remoteVr = v;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getRoom() {
        return room;
    }

    public void setRoom(String room) {
        this.room = room;
    }

    public String getPub() {
        return pub;
    }

    public void setPub(String pub) {
        this.pub = pub;
    }

    public int getOtherId() {
        return otherId;
    }

    public void setOtherId(int otherId) {
        AndroidWebRtcClient.otherId = otherId;
    }

    public int getServerId() {
        return serverId;
    }

    public void setServerId(int serverId) {
        AndroidWebRtcClient.serverId = serverId;
    }

    public String getSendId() {
        return sendId;
    }

    public void setSendId(String sendId) {
        this.sendId = sendId;
    }

    public static int getThirdId() {
        return thirdId;
    }

    public static void setThirdId(int thirdId) {
        AndroidWebRtcClient.thirdId = thirdId;
    }

    public static String getQuitId() {
        return quitId;
    }

    public static void setQuitId(String quitId) {
        AndroidWebRtcClient.quitId = quitId;
    }

    public String getGroupType() {
        return groupType;
    }

    public void setGroupType(String groupType) {
        this.groupType = groupType;
    }

    public String getUsersId() {
        return usersId;
    }

    public void setUsersId(String usersId) {
        this.usersId = usersId;
    }

    public boolean isIsReceiver() {
        return isReceiver;
    }

    public void setIsReceiver(boolean isReceiver) {
        this.isReceiver = isReceiver;
    }

    public int getHF() {
        return HF;
    }

    public void setHF(int HF) {
        this.HF = HF;
    }

    public int getMUTE() {
        return MUTE;
    }

    public void setMUTE(int MUTE) {
        this.MUTE = MUTE;
    }

    public int getCAMERA() {
        return CAMERA;
    }

    public void setCAMERA(int CAMERA) {
        this.CAMERA = CAMERA;
    }

    /**
     * Stores the call settings in one step. groupType decides single or group handling for
     * setUserMedia, for signaling messages and for onDestroy.
     */
    public void saveElement(String type, String room, String pub, int otherId, int serverId, String sendId, int thirdId, String groupType, boolean isReceiver) {
        AndroidWebRtcClient.type = type;
        AndroidWebRtcClient.room = room;
        AndroidWebRtcClient.pub = pub;
        AndroidWebRtcClient.otherId = otherId;
        AndroidWebRtcClient.serverId = serverId;
        AndroidWebRtcClient.sendId = sendId;
        AndroidWebRtcClient.thirdId = thirdId;
        AndroidWebRtcClient.groupType = groupType;
        AndroidWebRtcClient.isReceiver = isReceiver;
    }

    public AndroidWebRtcClient() {

    }

    /**
     * Wraps one PeerConnection and serves as both its SDP observer and its connection observer, so
     * that connection's offer, answer and ICE events land here.
     */
    private class Peer implements SdpObserver, PeerConnection.Observer {
        public PeerConnection pc;

        public int point;

        public String id;

        public Peer() {
            // factory and localMS must already exist. The local stream is added before any offer
            // or answer is created, so it is part of the negotiated session.
            this.pc = factory.createPeerConnection(iceServers, pcConstraints, this);
            pc.addStream(localMS);
        }

        public Peer(String id) {
            this.id = id;
            this.pc = factory.createPeerConnection(iceServers, pcConstraints, this);
            pc.addStream(localMS);
        }

        @Override
        public void onSignalingChange(PeerConnection.SignalingState signalingState) {

        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
            // Only DISCONNECTED, CONNECTED and FAILED reach the listener. A disconnect also
            // reports a removed stream as null.
            if (newState == PeerConnection.IceConnectionState.DISCONNECTED) {
                mListener.onIceConnectionChange("DISCONNECTED");
                mListener.onRemoveStream(null);
            } else if (newState == PeerConnection.IceConnectionState.CONNECTED) {
                mListener.onIceConnectionChange("CONNECTED");
            } else if (newState == PeerConnection.IceConnectionState.FAILED) {
                mListener.onIceConnectionChange("FAILED");
            }
        }

        @Override
        public void onIceConnectionReceivingChange(boolean b) {

        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {

        }

        @Override
        public void onIceCandidate(IceCandidate iceCandidate) {
            //回给Server OnIceCandidate
            mListener.onIceCandidate(iceCandidate, id);
        }

        @Override
        public void onAddStream(MediaStream mediaStream) {
            remoteMs = mediaStream;
            // In single mode the first remote video track, if any, is drawn into remoteRender
            // here. In group mode the listener gets the peer id and rendering is left to it.
            if (TextUtils.isEmpty(groupType)) {
                //单通道
                if (!remoteMs.videoTracks.isEmpty()) {
                    remoteVr = new VideoRenderer(remoteRender);
                    remoteMs.videoTracks.get(0).addRenderer(remoteVr);
                }
                mListener.onAddStream(remoteMs, null);
            } else {
                //多通道
                mListener.onAddStream(remoteMs, id);
            }
        }

        @Override
        public void onRemoveStream(MediaStream mediaStream) {
            mListener.onRemoveStream(mediaStream);
        }

        @Override
        public void onDataChannel(DataChannel dataChannel) {

        }

        @Override
        public void onRenegotiationNeeded() {

        }

        /**
         * Fires for both offers and answers. This peer is also the observer of
         * setLocalDescription, so onSetSuccess and onSetFailure report that step too.
         */
        @Override
        public void onCreateSuccess(SessionDescription sessionDescription) {
            // 设置本地sdp，并交给监听者发送给服务端
            pc.setLocalDescription(this, sessionDescription);
            mListener.onLocalDescription(sessionDescription, id);
        }

        @Override
        public void onSetSuccess() {
            // Logs for local and remote descriptions alike.
            Utility.DebugMsg("----------------");
        }

        @Override
        public void onCreateFailure(String s) {
            Utility.DebugMsg(s);
        }

        @Override
        public void onSetFailure(String s) {
            Utility.DebugMsg(s);
        }
    }

    /**
     * UI callbacks. onLocalDescription and onIceCandidate hand outgoing signaling data to the
     * listener, with a null id in single mode. Calls arrive on socket, WebRTC and timer threads
     * rather than the main thread.
     */
    public interface RtcListener {
        void onUpdateTime(String time);

        void onIceConnectionChange(String status);

        void onServerOk();

        void onCallOk();

        void onQuit(String id,int liveCount);

        void onLocalStream(MediaStream localMS);

        void onAddStream(MediaStream remoteMs, String id);

        void onRemoveStream(MediaStream ms);

        void onLocalDescription(SessionDescription sessionDescription, String id);

        void onIceCandidate(IceCandidate iceCandidate, String id);
    }


}
