/*
 * Stand-in for org.webrtc.MediaConstraints (the real org.webrtc library is native code that cannot
 * load on the JVM). The stand-in PeerConnection builds its offer from the transceivers and the
 * data channel only; these legacy constraints are carried but not read.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
    public static class KeyValuePair {
        public final String key;
        public final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    /**
     * org.webrtc also has an optional list, which is absent here.
     */
    public final List<KeyValuePair> mandatory = new ArrayList<>();
}
