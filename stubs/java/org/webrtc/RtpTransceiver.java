/*
 * Stand-in for org.webrtc.RtpTransceiver (the real org.webrtc library is native code that cannot
 * load on the JVM). WebRtcPlayer only adds receive-only transceivers; each becomes one m-section
 * ("a=recvonly") of the stand-in PeerConnection's offer.
 */
package org.webrtc;

public class RtpTransceiver {
    /**
     * The real enum also has SEND_RECV, SEND_ONLY, INACTIVE and STOPPED.
     */
    public enum RtpTransceiverDirection { RECV_ONLY }

    public static final class RtpTransceiverInit {
        final RtpTransceiverDirection direction;

        public RtpTransceiverInit(RtpTransceiverDirection direction) {
            this.direction = direction;
        }
    }

    final MediaStreamTrack.MediaType mediaType;

    RtpTransceiver(MediaStreamTrack.MediaType mediaType) {
        this.mediaType = mediaType;
    }
}
