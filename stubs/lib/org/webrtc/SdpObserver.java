/* Stand-in for org.webrtc.SdpObserver: the callbacks of PeerConnection's offer/answer and description calls. */
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
