/*
 * Stand-in for org.webrtc.MediaStream (the real org.webrtc library is native code that cannot load
 * on the JVM). Only what WebRtcPlayer reads: the id and the track lists.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaStream {
    public final List<AudioTrack> audioTracks = new ArrayList<>();
    public final List<VideoTrack> videoTracks = new ArrayList<>();
    private final String id;

    MediaStream(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
