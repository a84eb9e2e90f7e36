/*
 * Stand-in for org.webrtc.DefaultVideoEncoderFactory (the real org.webrtc library is native code
 * that cannot load on the JVM). A plain placeholder with the constructor WebRtcPlayer calls.
 */
package org.webrtc;

public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
    /**
     * All three arguments are ignored here; org.webrtc's factory uses them to set up hardware
     * encoding.
     */
    public DefaultVideoEncoderFactory(EglBase.Context sharedContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
    }
}
