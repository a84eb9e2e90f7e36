/*
 * Stand-in for org.webrtc.SdpObserver (the real org.webrtc library is native code that cannot load
 * on the JVM): the callbacks of createOffer and set{Local,Remote}Description, which the stand-in
 * PeerConnection calls on its own signaling thread.
 */
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sessionDescription);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
