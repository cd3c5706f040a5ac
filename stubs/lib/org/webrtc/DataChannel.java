/* Stand-in for org.webrtc.DataChannel: only the type is used (PeerConnection.Observer.onDataChannel); none is opened. */
package org.webrtc;

public class DataChannel {
    DataChannel() {
    }
}
