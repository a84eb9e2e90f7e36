/*
 * Stand-in for org.webrtc.DefaultVideoDecoderFactory (the real org.webrtc library is native code
 * that cannot load on the JVM). A plain placeholder with the constructor WebRtcPlayer calls.
 */
package org.webrtc;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
    /**
     * Ignores the context, which org.webrtc's factory hands to its hardware decoders.
     */
    public DefaultVideoDecoderFactory(EglBase.Context sharedContext) {
    }
}
