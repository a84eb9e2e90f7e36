/*
 * Stand-in for org.webrtc.RTCStatsCollectorCallback (the real org.webrtc library is native code
 * that cannot load on the JVM): receives PeerConnection.getStats' report on the signaling thread.
 */
package org.webrtc;

public interface RTCStatsCollectorCallback {
    void onStatsDelivered(RTCStatsReport report);
}
