/*
 * Stand-in for org.webrtc.RTCStatsReport (the real org.webrtc library is native code that cannot
 * load on the JVM): the stats objects of one getStats call, by id.
 */
package org.webrtc;

import java.util.Map;

/**
 * Lacks the real class's getTimestampUs.
 */
public class RTCStatsReport {
    private final Map<String, RTCStats> statsMap;

    RTCStatsReport(Map<String, RTCStats> statsMap) {
        this.statsMap = statsMap;
    }

    public Map<String, RTCStats> getStatsMap() {
        return statsMap;
    }
}
