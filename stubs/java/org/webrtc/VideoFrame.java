/*
 * Stand-in for org.webrtc.VideoFrame (the real org.webrtc library is native code that cannot load
 * on the JVM). One decoded picture as the stand-in PeerConnection received it: width, height,
 * rotation and the I420 planes (Y, then U and V at half width and height).
 */
package org.webrtc;

public class VideoFrame {
    private final int width;
    private final int height;
    private final int rotation;
    private final byte[] i420;

    VideoFrame(int width, int height, int rotation, byte[] i420) {
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.i420 = i420;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getRotation() {
        return rotation;
    }

    /**
     * Returns the stored array itself; the library's VideoFrame has no such getter and exposes
     * pixels through getBuffer().toI420().
     */
    public byte[] getI420() {
        return i420;
    }
}
