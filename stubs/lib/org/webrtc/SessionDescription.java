/*
 * Stand-in for org.webrtc.SessionDescription: an SDP blob and its type. The field names are those of the library,
 * because the call screens send this object with Gson over the signalling WebSocket.
 */
package org.webrtc;

import java.util.Locale;

public class SessionDescription {
    public enum Type {
        OFFER, PRANSWER, ANSWER;

        public String canonicalForm() {
            return name().toLowerCase(Locale.US);
        }
    }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
