/*
 * Stand-in for org.webrtc.RTCStats (the real org.webrtc library is native code that cannot load on
 * the JVM): one stats object of a stand-in PeerConnection's report, its type and its members (the
 * report keys it by id).
 */
package org.webrtc;

import java.util.Map;

/**
 * Lacks the real class's getId and getTimestampUs.
 */
public class RTCStats {
    private final String type;
    private final Map<String, Object> members;

    RTCStats(String type, Map<String, Object> members) {
        this.type = type;
        this.members = members;
    }

    public String getType() {
        return type;
    }

    public Map<String, Object> getMembers() {
        return members;
    }
}
