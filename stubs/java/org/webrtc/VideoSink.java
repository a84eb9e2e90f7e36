/*
 * Stand-in for org.webrtc.VideoSink (the real org.webrtc library is native code that cannot load
 * on the JVM): what a VideoTrack hands its frames to. SurfaceViewRenderer is one.
 */
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
