/*
 * Stand-in for org.webrtc.EglBase (the real org.webrtc library is native code that cannot load on
 * the JVM). No GL exists here: the context is a plain token that the factories and the renderer
 * are handed, as WebRtcPlayer does.
 */
package org.webrtc;

public class EglBase {
    public interface Context {
    }

    private final Context context = new Context() {
    };

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    /**
     * Frees nothing here, unlike org.webrtc, which releases the EGL context.
     */
    public void release() {
    }
}
