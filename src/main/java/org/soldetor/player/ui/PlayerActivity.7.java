package org.soldetor.player.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.List;
import org.soldetor.player.api.ApiCallback;
import org.soldetor.player.api.SoldeTorApiClient;
import org.soldetor.player.nativeplayer.VlcPassThroughPlayer;
import org.soldetor.player.webrtc.WebRtcPlayer;
import org.webrtc.SurfaceViewRenderer;

public class PlayerActivity extends Activity {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final StringBuilder diagnostics = new StringBuilder();

    private TextView playerConsumerStatusTextView;
    private TextView overlayTextView;
    private SurfaceViewRenderer remoteRenderer;

    private SoldeTorApiClient apiClient;
    private WebRtcPlayer webRtcPlayer;
    private VlcPassThroughPlayer vlcPassThroughPlayer;

    private String currentStreamSessionUuid = "";
    private String canonicalChannelId;
    private String canonicalStateCode;
    private int canonicalSelectionAttempt = 0;
    private int canonicalEligibleSourceCount = 0;
    private int canonicalRemainingCandidateCount;
    /**
     * Sessions already left behind in canonical mode. They are sent as exclusions when the next
     * source is requested and also drive the source-position display.
     */
    private final List<String> canonicalFailedSessionUuids = new ArrayList<>();
    private boolean canonicalPlaybackMode = false;

    private int signalingPollCount = 0;
    private boolean streamSessionRequested = false;
    private boolean offerPosted = false;
    private boolean answerApplied = false;
    private boolean stopRequested = false;
    private boolean destroyed = false;

    private long cleanupStartMs = 0L;
    private long streamEndRequestStartMs = 0L;

    private boolean directDataChannelProofActive = false;
    private boolean directDataChannelOpenSeen = false;
    private boolean directDataChannelPongSeen = false;
    private boolean directDataChannelSampleProofActive = false;
    private boolean directDataChannelSampleCompleteSeen = false;
    private boolean directDataChannelLivePlaybackStarted = false;
    private boolean nativePlaybackActive = false;
    private boolean liveStopSentForNativeEnd = false;
    private boolean canonicalMediaBytesSeen = false;
    private boolean canonicalFailoverInProgress = false;
    private boolean lifecycleRestartPending = false;
    private boolean networkRestartPending = false;
    private boolean userExitRequested = false;
    private boolean lifecycleRecreateInProgress = false;

    private final Runnable signalingPollRunnable = new Runnable() {
        @Override
        public void run() {
            pollForAnswer();
        }
    };

    /**
     * Tears down the whole playback attempt. The flag state is logged first because the steps
     * below reset it.
     */
    private void stopAndCleanup(String reason) {
        phase24FlowTrace("stop_and_cleanup reason=" + safeReason(reason)
                + " datachannel_open_seen=" + directDataChannelOpenSeen
                + " live_playback_started=" + directDataChannelLivePlaybackStarted);
        cleanupStartMs = nowMs();
        stopPeriodicStats();
        boolean nativeWasActive = nativePlaybackActive;
        appendDiagnostic("native_playback_active_before_cleanup=" + nativeWasActive);
        appendDiagnostic("direct_datachannel_proof_active_before_cleanup=" + directDataChannelProofActive);
        appendDiagnostic("direct_datachannel_open_seen=" + directDataChannelOpenSeen);
        appendDiagnostic("direct_datachannel_pong_seen=" + directDataChannelPongSeen);
        appendDiagnostic("direct_datachannel_sample_proof_active_before_cleanup=" + directDataChannelSampleProofActive);
        appendDiagnostic("direct_datachannel_sample_complete_seen=" + directDataChannelSampleCompleteSeen);
        appendDiagnostic("direct_datachannel_live_playback_started_before_cleanup=" + directDataChannelLivePlaybackStarted);
        appendDiagnostic("cleanup_start_elapsed_ms=" + cleanupStartMs);
        appendDiagnostic("===== stop_and_cleanup_requested =====");
        appendDiagnostic("reason=" + reason);

        // Stops any pending answer poll so no signaling runs after teardown.
        mainHandler.removeCallbacks(signalingPollRunnable);
        stopDataChannelLoopbackServer("stop_and_cleanup");
        exitLivePlaybackMode("stop_and_cleanup");
        setKeepScreenAwake(false, "stop_and_cleanup");
        // Asks the server to end the session before the local players are cleaned up. Once the
        // session is ended, a later call logs a skip and sends no second request.
        requestStreamEnd(reason);

        if (webRtcPlayer != null) {
            webRtcPlayer.cleanup();
        }

        if (vlcPassThroughPlayer != null) {
            vlcPassThroughPlayer.cleanup();
        }

        endNativePlayback("stop_and_cleanup");
        // Repeated after endNativePlayback so that the final keep-awake state after cleanup is
        // off.
        setKeepScreenAwake(false, "stop_and_cleanup");

        if (remoteRenderer != null) {
            remoteRenderer.setVisibility(View.VISIBLE);
        }

        appendDiagnostic("local_mpegts_sample_cleanup_attempted=true");
        appendDiagnostic("lan_live_passthrough_cleanup_attempted=true");
        appendDiagnostic("direct_datachannel_cleanup_attempted=true");
        directDataChannelProofActive = false;
        directDataChannelSampleProofActive = false;
        directDataChannelLivePlaybackStarted = false;
        appendTiming("time_to_local_webrtc_cleanup_ms", cleanupStartMs, nowMs());
        overlayTextView.setText("Stopped/Cleanup requested — " + displayChannel());
        setStreamControls(true);
    }

    /**
     * Sends at most one end request per session. It is skipped when there is no session id or a
     * stop was already requested. stopRequested is set before the async call, so concurrent
     * callers also skip. The outcome is only logged and does not change state.
     */
    private void requestStreamEnd(String reason) {
        if (currentStreamSessionUuid == null || currentStreamSessionUuid.trim().isEmpty()) {
            appendDiagnostic("stream_end_skipped=no_stream_session_uuid");
            return;
        }
        if (stopRequested) {
            appendDiagnostic("stream_end_skipped=already_requested");
            return;
        }

        stopRequested = true;
        streamEndRequestStartMs = nowMs();
        appendDiagnostic("stream_end_request_start_elapsed_ms=" + streamEndRequestStartMs);
        appendDiagnostic("stream_end_request_started=true");
        appendDiagnostic("endpoint=/api/v1/stream/end.php");
        appendDiagnostic("stream_session_uuid=" + currentStreamSessionUuid);

        apiClient.endStream(currentStreamSessionUuid, reason, new ApiCallback<SoldeTorApiClient.StreamEndResult>() {
            @Override
            public void onSuccess(SoldeTorApiClient.StreamEndResult value) {
                appendTiming("time_to_stream_end_request_ok_ms", streamEndRequestStartMs, nowMs());
                appendDiagnostic("stream_end_request_ok=true previous_status=" + valueOrNull(value.previousStatus)
                        + " new_status=" + valueOrNull(value.newStatus)
                        + " already_terminal=" + value.alreadyTerminal);
            }

            @Override
            public void onError(String message) {
                appendTiming("time_to_stream_end_request_error_ms", streamEndRequestStartMs, nowMs());
                appendDiagnostic("stream_end_request_error=" + message);
            }
        });
    }

    private void copyDiagnosticsToClipboard() {
        String manifest = diagnostics.toString();
        // A buffer holding only whitespace counts as empty.
        if (manifest.trim().isEmpty()) {
            Toast.makeText(this, "No diagnostics to copy yet", Toast.LENGTH_SHORT).show();
            return;
        }

        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (clipboardManager == null) {
            Toast.makeText(this, "Clipboard unavailable", Toast.LENGTH_SHORT).show();
            appendDiagnostic("copy_diagnostics_result=clipboard_unavailable");
            return;
        }

        clipboardManager.setPrimaryClip(ClipData.newPlainText("SoldeTor diagnostics", manifest));
        Toast.makeText(this, "Diagnostics copied", Toast.LENGTH_SHORT).show();
        appendDiagnostic("copy_diagnostics_result=copied length=" + manifest.length());
    }

    private void shareDiagnostics() {
        appendDiagnostic("share_diagnostics_requested=true");
        String manifest = diagnostics.toString();
        if (manifest.trim().isEmpty()) {
            Toast.makeText(this, "No diagnostics to share yet", Toast.LENGTH_SHORT).show();
            appendDiagnostic("share_diagnostics_result=empty");
            return;
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "SoldeTor Android diagnostics");
        shareIntent.putExtra(Intent.EXTRA_TEXT, manifest);

        // A failure to open the share sheet is reported with a toast and logged, rather than
        // propagating out of the activity.
        try {
            startActivity(Intent.createChooser(shareIntent, "Share SoldeTor diagnostics"));
            appendDiagnostic("share_diagnostics_result=share_sheet_opened length=" + manifest.length());
        } catch (Exception error) {
            Toast.makeText(this, "Share unavailable", Toast.LENGTH_SHORT).show();
            appendDiagnostic("share_diagnostics_result=failed error=" + error.getClass().getSimpleName() + ": " + valueOrNull(error.getMessage()));
        }
    }

    // Manual canonical source control: available only after canonical media
    // was seen and another known source remains.
    private boolean hasManualCanonicalNextSourceAvailable() {
        // Manual switching is offered only after media bytes arrived, and never while a stop or
        // failover is already under way.
        if (!canonicalPlaybackMode || destroyed || stopRequested || canonicalFailoverInProgress || !canonicalMediaBytesSeen) {
            return false;
        }
        String current = currentStreamSessionUuid == null ? "" : currentStreamSessionUuid.trim();
        if (current.isEmpty()) {
            return false;
        }
        if (canonicalEligibleSourceCount > 0) {
            // The current session counts as attempted, so with 3 eligible sources and 1 failed, 2
            // < 3 leaves a next source. When the eligible count is unknown (0), more than one
            // remaining candidate is needed, since the current one is among them.
            int attempted = canonicalFailedSessionUuids.size() + 1;
            return attempted < canonicalEligibleSourceCount;
        }
        return canonicalRemainingCandidateCount > 1;
    }

    private void updateCanonicalSourceControlStatus() {
        if (!canonicalPlaybackMode || !canonicalMediaBytesSeen || canonicalFailoverInProgress || playerConsumerStatusTextView == null) {
            return;
        }
        // The position falls back to tried sessions plus one when the server gave no attempt
        // number. It is clamped to 1..total: with attempt 0, 2 failed and total 2, the raw 3
        // becomes 2, shown as "Source 2 of 2 - Last available source".
        int position = canonicalSelectionAttempt > 0 ? canonicalSelectionAttempt : canonicalFailedSessionUuids.size() + 1;
        int total = canonicalEligibleSourceCount;
        if (position < 1) {
            position = 1;
        }
        if (total > 0 && position > total) {
            position = total;
        }
        String status;
        if (total > 0) {
            status = "Source " + position + " of " + total;
        } else {
            status = "Source " + position;
        }
        if (hasManualCanonicalNextSourceAvailable()) {
            status += " - Tap for Next Source";
        } else if (total > 1) {
            status += " - Last available source";
        }
        showCanonicalStatus(status, true);
    }

    private boolean requestManualCanonicalNextSource(String trigger) {
        String safeTrigger = safeReason(trigger);
        if (!canonicalPlaybackMode || destroyed) {
            appendDiagnostic("manual_next_source_ignored=not_canonical_or_destroyed trigger=" + safeTrigger);
            return false;
        }
        if (!canonicalMediaBytesSeen) {
            showCanonicalOverlay();
            showCanonicalStatus("Next Source is available after playback starts.", true);
            appendDiagnostic("manual_next_source_ignored=media_not_committed trigger=" + safeTrigger);
            return false;
        }
        if (canonicalFailoverInProgress || stopRequested || lifecycleRestartPending || networkRestartPending
                || userExitRequested || lifecycleRecreateInProgress) {
            appendDiagnostic("manual_next_source_ignored=transition_in_progress trigger=" + safeTrigger);
            return false;
        }
        String current = currentStreamSessionUuid == null ? "" : currentStreamSessionUuid.trim();
        if (current.isEmpty()) {
            appendDiagnostic("manual_next_source_ignored=no_current_stream_session trigger=" + safeTrigger);
            return false;
        }
        // Exclusions are the sessions already given up on plus the current one, with no
        // duplicates. With 3 eligible sources and 1 failed, 2 are excluded and a request is still
        // made; with 2 failed, 3 are excluded and the known sources count as exhausted.
        List<String> excludeSessionUuids = new ArrayList<>(canonicalFailedSessionUuids);
        if (!excludeSessionUuids.contains(current)) {
            excludeSessionUuids.add(current);
        }
        if (canonicalEligibleSourceCount > 0 && excludeSessionUuids.size() >= canonicalEligibleSourceCount) {
            showCanonicalOverlay();
            showCanonicalStatus("No other source is available.", true);
            appendDiagnostic("manual_next_source_ignored=known_sources_exhausted excluded_sessions="
                    + excludeSessionUuids.size());
            return false;
        }

        // Set before the async request, so a second tap or a lifecycle path sees a transition in
        // progress and returns early. Every error and rejection path below clears it again; the
        // switch path leaves it for the transition to handle.
        canonicalFailoverInProgress = true;
        final String requestingSession = current;
        // Only counts are traced; session ids of the sources are not printed.
        phase24FlowTrace("manual_next_source_request_start=YES excluded_previous_sessions="
                + excludeSessionUuids.size() + " source_identity_printed=false");
        appendDiagnostic("manual_next_source_request_start=true trigger=" + safeTrigger);
        appendDiagnostic("manual_next_source_excluded_session_count=" + excludeSessionUuids.size());
        showCanonicalOverlay();
        showCanonicalStatus("Finding another source...", true);

        apiClient.requestCanonicalStreamSession(canonicalChannelId, canonicalStateCode, "direct_passthrough", excludeSessionUuids,
                new ApiCallback<SoldeTorApiClient.StreamSessionResult>() {
                    @Override
                    public void onSuccess(SoldeTorApiClient.StreamSessionResult replacement) {
                        // A null or blank session counts as a failed authorization; the current
                        // playback is left as it is.
                        if (replacement == null || replacement.streamSessionUuid == null || replacement.streamSessionUuid.trim().isEmpty()) {
                            canonicalFailoverInProgress = false;
                            showCanonicalOverlay();
                            showCanonicalStatus("Another source could not be authorized.", true);
                            appendDiagnostic("manual_next_source_authorization=INVALID_EMPTY_SESSION");
                            return;
                        }
                        String replacementSession = replacement.streamSessionUuid.trim();
                        // The user or lifecycle may have moved on while the request was in flight.
                        // The newly authorized session is then ended on the server so it does not
                        // stay open unused.
                        if (destroyed || lifecycleRestartPending || networkRestartPending || userExitRequested || lifecycleRecreateInProgress) {
                            canonicalFailoverInProgress = false;
                            endReplacementSessionQuietly(replacementSession, "android_manual_next_source_stale_authorization");
                            return;
                        }
                        // Compared without regard to case, so a session that differs only in
                        // letter case still counts as the same one and is rejected.
                        if (replacementSession.equalsIgnoreCase(requestingSession)) {
                            canonicalFailoverInProgress = false;
                            showCanonicalOverlay();
                            showCanonicalStatus("Another source could not be selected.", true);
                            appendDiagnostic("manual_next_source_authorization=REJECTED_SAME_SESSION");
                            return;
                        }
                        phase24FlowTrace("manual_next_source_authorized=YES selection_attempt="
                                + replacement.selectionAttempt + " source_identity_printed=false");
                        appendDiagnostic("manual_next_source_authorized=true");
                        // The session being left is recorded only once a replacement is
                        // authorized, so a failed request does not shrink the pool of later
                        // exclusions.
                        if (!canonicalFailedSessionUuids.contains(requestingSession)) {
                            canonicalFailedSessionUuids.add(requestingSession);
                        }
                        transitionToAuthorizedCanonicalNextSource(requestingSession, replacement, safeTrigger);
                    }

                    @Override
                    public void onError(String message) {
                        canonicalFailoverInProgress = false;
                        // The error message is deliberately not written to the trace or the
                        // diagnostics.
                        phase24FlowTrace("manual_next_source_authorized=NO error_contents_printed=false");
                        appendDiagnostic("manual_next_source_authorization_error=true contents_printed=false");
                        showCanonicalOverlay();
                        showCanonicalStatus("No other source is currently available.", true);
                    }
                });
        // True means only that a replacement was requested, not that the source changed.
        return true;
    }

    /**
     * Ends a session authorized too late to be used. Results are only logged, and error text is
     * left out of diagnostics.
     */
    private void endReplacementSessionQuietly(String streamSessionUuid, String reason) {
        if (streamSessionUuid == null || streamSessionUuid.trim().isEmpty()) {
            return;
        }
        apiClient.endStream(streamSessionUuid.trim(), reason, new ApiCallback<SoldeTorApiClient.StreamEndResult>() {
            @Override
            public void onSuccess(SoldeTorApiClient.StreamEndResult value) {
                appendDiagnostic("manual_next_source_replacement_cleanup=PASS");
            }

            @Override
            public void onError(String message) {
                appendDiagnostic("manual_next_source_replacement_cleanup=ERROR contents_printed=false");
            }
        });
    }

    private void transitionToAuthorizedCanonicalNextSource(String previousSession, SoldeTorApiClient.StreamSessionResult replacement, String trigger) {
        mainHandler.removeCallbacks(signalingPollRunnable);
        mainHandler.removeCallbacks(statsSnapshotRunnable);
        stopPeriodicStats();
        setKeepScreenAwake(false, "manual_next_source_transition");
        stopDataChannelLoopbackServer("manual_next_source_transition");
        exitLivePlaybackMode("manual_next_source_transition");
        // Set before teardown, and the session id below is cleared, so any stopAndCleanup during
        // the switch skips requestStreamEnd. The previous session is instead ended explicitly just
        // below.
        stopRequested = true;
        if (webRtcPlayer != null) {
            webRtcPlayer.cleanup();
        }
        if (vlcPassThroughPlayer != null) {
            vlcPassThroughPlayer.cleanup();
        }
        // The per-session signaling and playback flags are reset so the replacement session starts
        // its handshake from scratch.
        currentStreamSessionUuid = "";
        streamSessionRequested = false;
        offerPosted = false;
        answerApplied = false;
        signalingPollCount = 0;
        directDataChannelOpenSeen = false;
        directDataChannelPongSeen = false;
        directDataChannelSampleCompleteSeen = false;
        directDataChannelLivePlaybackStarted = false;
        nativePlaybackActive = false;
        liveStopSentForNativeEnd = false;
        showCanonicalStatus("Switching source...", true);

        apiClient.endStream(previousSession, "android_manual_next_source_" + safeReason(trigger),
                new ApiCallback<SoldeTorApiClient.StreamEndResult>() {
                    @Override
                    public void onSuccess(SoldeTorApiClient.StreamEndResult value) {
                        appendDiagnostic("manual_next_source_previous_session_end=PASS already_terminal="
                                + value.alreadyTerminal);
                        // The replacement starts whether or not ending the previous session
                        // succeeded, so a failed end call cannot stall the switch.
                        beginAuthorizedCanonicalNextSource(replacement);
                    }

                    @Override
                    public void onError(String message) {
                        appendDiagnostic("manual_next_source_previous_session_end=ERROR contents_printed=false");
                        beginAuthorizedCanonicalNextSource(replacement);
                    }
                });
    }

}
