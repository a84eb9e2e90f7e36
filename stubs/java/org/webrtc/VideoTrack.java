/*
 * Stand-in for org.webrtc.VideoTrack (the real org.webrtc library is native code that cannot load
 * on the JVM). The stand-in PeerConnection creates one when the first video frame arrives over its
 * loopback socket and hands every later frame to the sinks added here, while the track is enabled.
 */
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {
    private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();

    @Override
    public String kind() {
        return "video";
    }

    public void addSink(VideoSink sink) {
        // A null sink is silently ignored here, whereas the library's addSink throws
        // IllegalArgumentException.
        if (sink != null) sinks.add(sink);
    }

    /** Returns whether the frame went to the sinks (it does not while the track is disabled). */
    boolean deliver(VideoFrame frame) {
        if (!enabled) return false;
        for (VideoSink sink : sinks) sink.onFrame(frame);
        return true;
    }
}
