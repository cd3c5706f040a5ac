/* Stand-in for org.webrtc.MediaConstraints: mandatory and optional key/value pairs (PeerConnection reads OfferToReceive*). */
package org.webrtc;

import java.util.LinkedList;
import java.util.List;

public class MediaConstraints {
    public static class KeyValuePair {
        final String key;
        final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    public final List<KeyValuePair> mandatory = new LinkedList<KeyValuePair>();
    public final List<KeyValuePair> optional = new LinkedList<KeyValuePair>();

    String get(String key) {
        for (KeyValuePair p : mandatory) if (p.key.equals(key)) return p.value;
        for (KeyValuePair p : optional) if (p.key.equals(key)) return p.value;
        return null;
    }
}
