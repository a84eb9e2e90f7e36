/*
 * Stand-in for org.webrtc.RendererCommon (the real org.webrtc library is native code that cannot
 * load on the JVM): the renderer events WebRtcPlayer listens to and the one scaling type it sets.
 */
package org.webrtc;

public class RendererCommon {
    public interface RendererEvents {
        void onFirstFrameRendered();

        void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);
    }

    /**
     * The real enum also has SCALE_ASPECT_FILL and SCALE_ASPECT_BALANCED.
     */
    public enum ScalingType { SCALE_ASPECT_FIT }
}
