/*
 * Stand-in for org.webrtc.AudioTrack (the real org.webrtc library is native code that cannot load
 * on the JVM). Only what WebRtcPlayer calls: it is a MediaStreamTrack of kind "audio". The
 * source-device stand-in sends no audio, so the stand-in PeerConnection never creates one.
 */
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    @Override
    public String kind() {
        return "audio";
    }
}
