/*
 * Stand-in for org.webrtc.VideoEncoderFactory (the real org.webrtc library is native code that
 * cannot load on the JVM). The stand-in sends no video, so it encodes nothing.
 */
package org.webrtc;

/**
 * Empty; the library's interface declares createEncoder and getSupportedCodecs.
 */
public interface VideoEncoderFactory {
}
