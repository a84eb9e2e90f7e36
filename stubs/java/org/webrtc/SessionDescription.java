/*
 * Stand-in for org.webrtc.SessionDescription (the real org.webrtc library is native code that
 * cannot load on the JVM): an SDP text and its type.
 */
package org.webrtc;

public class SessionDescription {
    /**
     * The real enum also has PRANSWER and ROLLBACK.
     */
    public enum Type { OFFER, ANSWER }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
