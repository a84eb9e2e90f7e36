/*
 * Stand-in for org.webrtc.MediaStreamTrack (the real org.webrtc library is native code that
 * cannot load on the JVM). Only the members WebRtcPlayer uses: kind(), setEnabled and MediaType.
 */
package org.webrtc;

public abstract class MediaStreamTrack {
    public enum MediaType { MEDIA_TYPE_AUDIO, MEDIA_TYPE_VIDEO }

    volatile boolean enabled = true;

    public abstract String kind();

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }
}
