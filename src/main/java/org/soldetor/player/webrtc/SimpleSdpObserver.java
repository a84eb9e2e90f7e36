/*
 * Implements the four SdpObserver callbacks. Each one builds a key=value line and passes it to
 * log, which adds the label prefix. The label is fixed per instance, so every line says which
 * operation it came from.
 */
package org.soldetor.player.webrtc;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * Logs every SDP callback through the sink, tagged with the operation's label. WebRtcPlayer
 * extends it and calls super before acting on a result. SDP text is never logged, only its length.
 */
public class SimpleSdpObserver implements SdpObserver {
    private final String label;
    private final WebRtcPlayer.DiagnosticsSink sink;

    public SimpleSdpObserver(String label, WebRtcPlayer.DiagnosticsSink sink) {
        this.label = label;
        this.sink = sink;
    }

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
        // A null description or a null type logs NULL, and a null SDP body logs length 0, so the
        // callback never dereferences a missing field.
        String type = sessionDescription == null || sessionDescription.type == null ? "NULL" : sessionDescription.type.name();
        int length = sessionDescription == null || sessionDescription.description == null ? 0 : sessionDescription.description.length();
        log("create_success=true type=" + type + " sdp_length=" + length + " sdp_printed=false");
    }

    @Override
    public void onSetSuccess() {
        log("set_success=true");
    }

    @Override
    public void onCreateFailure(String error) {
        log("create_failure=true error=" + error);
    }

    @Override
    public void onSetFailure(String error) {
        log("set_failure=true error=" + error);
    }

    private void log(String result) {
        // With a null sink every callback does nothing.
        if (sink != null) {
            sink.onDiagnostic("sdp_observer=" + label + " " + result);
        }
    }
}
