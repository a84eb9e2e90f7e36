/*
 * Stand-in for org.webrtc.VideoDecoderFactory (the real org.webrtc library is native code that
 * cannot load on the JVM). The stand-in's video frames arrive as raw I420, so nothing is decoded.
 */
package org.webrtc;

/**
 * Empty; the library's interface declares createDecoder.
 */
public interface VideoDecoderFactory {
}
