/*
 * Stand-in for org.webrtc.RtpReceiver (the real org.webrtc library is native code that cannot load
 * on the JVM): the receiver of one remote track, as passed to PeerConnection.Observer.onAddTrack.
 */
package org.webrtc;

public class RtpReceiver {
    private final MediaStreamTrack track;

    RtpReceiver(MediaStreamTrack track) {
        this.track = track;
    }

    public MediaStreamTrack track() {
        return track;
    }
}
