/*
 * Stand-in for org.webrtc.DataChannel (the real org.webrtc library is native code that cannot load
 * on the JVM). One channel per stand-in PeerConnection, carried over its loopback socket (framing
 * in PeerConnection.java). States: CONNECTING until the peer has connected and passed its check,
 * then OPEN; CLOSING and CLOSED when the peer's socket closes; CLOSED when the PeerConnection is
 * closed. All Observer callbacks arrive on the PeerConnection's signaling thread.
 */
package org.webrtc;

import java.nio.ByteBuffer;

public class DataChannel {
    /**
     * org.webrtc's Init also has maxRetransmits, protocol, negotiated and id, which are absent
     * here.
     */
    public static class Init {
        /** The loopback socket is a stream, so messages always arrive in order. */
        public boolean ordered = true;
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    private final PeerConnection owner;
    private final String label;
    private volatile State state = State.CONNECTING;
    private volatile Observer observer;

    DataChannel(PeerConnection owner, String label) {
        this.owner = owner;
        this.label = label;
    }

    public String label() {
        return label;
    }

    public State state() {
        return state;
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    public void unregisterObserver() {
        observer = null;
    }

    /** Queues the message for the socket; false unless the channel is OPEN. */
    public boolean send(Buffer buffer) {
        return owner.send(this, buffer);
    }

    /**
     * Only drops the observer. org.webrtc frees the channel and throws IllegalStateException on
     * later calls, while here send and state() still work.
     */
    public void dispose() {
        observer = null;
    }

    void changeState(State newState) {
        state = newState;
        Observer current = observer;
        if (current != null) current.onStateChange();
    }

    void deliver(Buffer buffer) {
        Observer current = observer;
        if (current != null) current.onMessage(buffer);
    }

    void bufferedAmountChanged(long previousAmount) {
        Observer current = observer;
        if (current != null) current.onBufferedAmountChange(previousAmount);
    }
}
