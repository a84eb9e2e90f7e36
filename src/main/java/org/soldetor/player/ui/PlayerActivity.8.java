package org.soldetor.player.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.soldetor.player.api.ApiCallback;
import org.soldetor.player.api.SoldeTorApiClient;
import org.soldetor.player.nativeplayer.VlcPassThroughPlayer;
import org.soldetor.player.webrtc.WebRtcPlayer;
import org.videolan.libvlc.util.VLCVideoLayout;
import org.webrtc.SurfaceViewRenderer;

public class PlayerActivity extends Activity {
    private boolean streamSessionRequested;
    private boolean offerPosted;
    private boolean stopRequested;
    private boolean answerApplied;
    private boolean destroyed;
    private int signalingPollCount;

    private boolean canonicalPlaybackMode;
    private boolean canonicalFailoverInProgress;
    private int canonicalSelectionAttempt;
    private int canonicalEligibleSourceCount;
    private int canonicalRemainingCandidateCount;
    private boolean canonicalMediaBytesSeen;
    /**
     * Grows by one per distinct failed session and persists across retries. Its size drives both
     * exhaustion checks.
     */
    private final List<String> canonicalFailedSessionUuids = new ArrayList<>();
    private String currentStreamSessionUuid = "";

    private long streamStartMs;
    private long requestSessionStartMs;
    private long requestSessionDoneMs;
    private long offerCreateStartMs;
    private long offerPostDoneMs;

    private boolean directDataChannelProofActive;
    private boolean directDataChannelSampleProofActive;
    private boolean directDataChannelOpenSeen;
    private boolean directDataChannelPongSeen;
    private boolean directDataChannelSampleCompleteSeen;
    private boolean directDataChannelLivePlaybackStarted;
    private boolean nativePlaybackActive;
    private boolean liveStopSentForNativeEnd;
    private boolean nativePlaybackHadVout;
    private long nativePlaybackStartMs;
    private String nativePlaybackKind = "none";
    private String nativePlaybackLastState = "idle";

    private boolean lifecycleRestartPending;
    private boolean lifecycleRecreateInProgress;
    private boolean userExitRequested;
    private boolean networkRestartPending;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private SoldeTorApiClient apiClient;
    private WebRtcPlayer webRtcPlayer;
    private VlcPassThroughPlayer vlcPassThroughPlayer;

    private TextView overlayTextView;
    private SurfaceViewRenderer remoteRenderer;
    private VLCVideoLayout nativeVlcVideoLayout;

    /**
     * Posted on mainHandler. Failover and terminal failure remove it to stop answer polling.
     */
    private final Runnable signalingPollRunnable = new Runnable() {
        @Override
        public void run() {
            pollForAnswer();
        }
    };

    private void beginAuthorizedCanonicalNextSource(
            SoldeTorApiClient.StreamSessionResult replacement
    ) {
        if (replacement == null || replacement.streamSessionUuid == null
                || replacement.streamSessionUuid.trim().isEmpty()) {
            canonicalFailoverInProgress = false;
            stopRequested = false;
            showCanonicalOverlay();
            showCanonicalStatus("Source switch failed before playback restart.", true);
            return;
        }
        final String replacementUuid = replacement.streamSessionUuid.trim();
        // The replacement session already exists here. If the screen is leaving or restarting, it
        // is ended without touching the UI so it is not left open.
        if (destroyed
                || lifecycleRestartPending
                || networkRestartPending
                || userExitRequested
                || lifecycleRecreateInProgress) {
            canonicalFailoverInProgress = false;
            stopRequested = false;
            endReplacementSessionQuietly(replacementUuid, "android_manual_next_source_stale_before_restart");
            return;
        }
        if (webRtcPlayer == null) {
            canonicalFailoverInProgress = false;
            stopRequested = false;
            endReplacementSessionQuietly(replacementUuid, "android_manual_next_source_no_webrtc_player");
            showCanonicalOverlay();
            showCanonicalStatus("Source switch failed: player unavailable.", true);
            return;
        }

        // Flags are cleared before the loopback check, so a loopback failure below still leaves no
        // failover or stop pending.
        stopRequested = false;
        canonicalFailoverInProgress = false;
        canonicalMediaBytesSeen = false;
        resetPerformanceTimings();
        directDataChannelProofActive = true;
        directDataChannelSampleProofActive = true;
        directDataChannelOpenSeen = false;
        directDataChannelPongSeen = false;
        directDataChannelSampleCompleteSeen = false;
        directDataChannelLivePlaybackStarted = false;
        nativePlaybackActive = false;
        liveStopSentForNativeEnd = false;
        if (nativeVlcVideoLayout != null) {
            nativeVlcVideoLayout.setVisibility(View.GONE);
        }
        if (remoteRenderer != null) {
            remoteRenderer.setVisibility(View.VISIBLE);
        }
        stopDataChannelLoopbackServer("manual_next_source_restart");
        exitLivePlaybackMode("manual_next_source_restart");

        if (!ensureDataChannelLoopbackServerStarted()) {
            endReplacementSessionQuietly(replacementUuid, "android_manual_next_source_loopback_failed");
            showCanonicalOverlay();
            showCanonicalStatus("Source switch failed: local playback path unavailable.", true);
            return;
        }

        // The replacement session was obtained before this call, so request start and done both
        // equal the stream start. That makes the request interval 0 ms.
        streamStartMs = nowMs();
        requestSessionStartMs = streamStartMs;
        requestSessionDoneMs = streamStartMs;
        // Recorded before the offer is created, so a failure from here on can be tied to this
        // session by the failover logic.
        currentStreamSessionUuid = replacementUuid;
        streamSessionRequested = true;
        offerPosted = false;
        answerApplied = false;
        signalingPollCount = 0;
        canonicalEligibleSourceCount = replacement.eligibleSourceCount;
        canonicalRemainingCandidateCount = replacement.remainingCandidateCount;
        canonicalSelectionAttempt = replacement.selectionAttempt;
        appendDiagnostic("manual_next_source_restart=true");
        appendDiagnostic("canonical_selection_eligible_source_count=" + canonicalEligibleSourceCount);
        appendDiagnostic("canonical_selection_remaining_candidate_count="
                + canonicalRemainingCandidateCount);
        appendDiagnostic("canonical_selection_attempt=" + canonicalSelectionAttempt);
        appendDiagnostic("manual_next_source_source_identity_exposed=false");

        setStreamControls(false);
        showCanonicalOverlay();
        showCanonicalStatus("Switching source...", true);
        overlayTextView.setText("Creating replacement DataChannel offer - " + displayChannel());
        offerCreateStartMs = nowMs();
        webRtcPlayer.createControlledDataChannelSampleProofOffer();
    }

    /**
     * Returns true when the failure is taken over here, so the caller skips its own terminal
     * handling. That also covers a lifecycle transition or a failover already running, where
     * nothing else happens. Returns false outside canonical mode, once media bytes were seen,
     * after destroy, while a stop is requested, or when no session UUID is known.
     */
    private boolean attemptCanonicalSourceFailover(
            String reason,
            String technicalMessage
    ) {
        if (!canonicalPlaybackMode
                || canonicalMediaBytesSeen
                || destroyed
                || stopRequested) {
            return false;
        }
        if (lifecycleRestartPending
                || networkRestartPending
                || userExitRequested
                || lifecycleRecreateInProgress) {
            appendDiagnostic("canonical_failover_suppressed_for_lifecycle_transition=true reason="
                    + valueOrNull(reason));
            return true;
        }
        if (canonicalFailoverInProgress) {
            appendDiagnostic("canonical_failover_duplicate_trigger_ignored=true reason=" + valueOrNull(reason));
            return true;
        }

        final String failedSessionUuid = currentStreamSessionUuid == null
                ? "" : currentStreamSessionUuid.trim();
        if (failedSessionUuid.isEmpty()) {
            appendDiagnostic("canonical_failover_skipped=no_failed_stream_session_uuid reason="
                    + valueOrNull(reason));
            return false;
        }

        // Stays true across the asynchronous endStream call and the 350 ms retry delay, so
        // repeated triggers in that window are ignored. Every exit of
        // completeCanonicalFailoverTransition and of beginAuthorizedCanonicalNextSource clears it.
        canonicalFailoverInProgress = true;
        // Only distinct UUIDs are stored, so the same session failing twice counts once toward the
        // exhaustion limits below.
        if (!canonicalFailedSessionUuids.contains(failedSessionUuid)) {
            canonicalFailedSessionUuids.add(failedSessionUuid);
        }
        phase24FlowTrace("canonical_source_attempt_failed=YES attempt=" + canonicalSelectionAttempt
                + " reason=" + safeReason(reason)
                + " media_bytes_seen=false source_identity_printed=false");
        appendDiagnostic("canonical_failover_triggered=true reason=" + valueOrNull(reason));
        appendDiagnostic("canonical_failover_technical_message=" + valueOrNull(technicalMessage));
        appendDiagnostic("canonical_failover_failed_session_count=" + canonicalFailedSessionUuids.size());
        appendDiagnostic("canonical_failover_source_identity_exposed=false");

        // Stop retrying once every known source failed, or after a fixed number of failed sessions.
        final boolean sourceCountKnown = canonicalEligibleSourceCount > 0;
        // Example: with 3 eligible sources, the third distinct failed session stops retrying. A
        // count of 0 or less means unknown, and then only the cap applies.
        final boolean exhaustedByKnownCount = sourceCountKnown
                && canonicalFailedSessionUuids.size() >= canonicalEligibleSourceCount;
        // Applies even when the eligible count is known and larger. The eighth distinct failure
        // always ends retries.
        final boolean exhaustedBySafetyCap = canonicalFailedSessionUuids.size() >= 8;
        final boolean retryAllowed = !exhaustedByKnownCount && !exhaustedBySafetyCap;
        // Polling and stats are cancelled first so no scheduled callback runs against the players
        // cleaned up below.
        mainHandler.removeCallbacks(signalingPollRunnable);
        mainHandler.removeCallbacks(statsSnapshotRunnable);
        stopPeriodicStats();
        setKeepScreenAwake(false, "canonical_source_failover");
        stopDataChannelLoopbackServer("canonical_source_failover");
        exitLivePlaybackMode("canonical_source_failover");
        // Set before the players are cleaned up. While it is true, any failure reported into
        // attemptCanonicalSourceFailover returns false instead of starting a second failover. The
        // delayed retry clears it again.
        stopRequested = true;
        if (webRtcPlayer != null) {
            webRtcPlayer.cleanup();
        }
        if (vlcPassThroughPlayer != null) {
            vlcPassThroughPlayer.cleanup();
        }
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
        overlayTextView.setText(retryAllowed
                ? "Trying another available source — " + displayChannel()
                : "Channel is currently unavailable from all available sources. — " + displayChannel());
        showCanonicalStatus(retryAllowed ? "Trying another available source..." : "Channel is currently unavailable.", true);

        // Both callbacks finish the transition, so a failed end request never blocks the retry.
        // retryAllowed was computed before this call and is not re-evaluated.
        apiClient.endStream(
                failedSessionUuid,
                "android_canonical_failover_" + safeReason(reason),
                new ApiCallback<SoldeTorApiClient.StreamEndResult>() {
                    @Override
                    public void onSuccess(SoldeTorApiClient.StreamEndResult result) {
                        appendDiagnostic("canonical_failover_previous_session_end=PASS already_terminal="
                                + result.alreadyTerminal);
                        completeCanonicalFailoverTransition(retryAllowed);
                    }

                    @Override
                    public void onError(String message) {
                        appendDiagnostic("canonical_failover_previous_session_end=ERROR error_contents_printed=false");
                        completeCanonicalFailoverTransition(retryAllowed);
                    }
                });
        return true;
    }

    private void completeCanonicalFailoverTransition(boolean retryAllowed) {
        if (destroyed) {
            canonicalFailoverInProgress = false;
            return;
        }
        // Exhausted: no restart. Controls come back and stopRequested is cleared so a later user
        // start is not blocked.
        if (!retryAllowed) {
            canonicalFailoverInProgress = false;
            stopRequested = false;
            setStreamControls(true);
            phase24FlowTrace("canonical_failover_exhausted=YES failed_source_count="
                    + canonicalFailedSessionUuids.size() + " source_identity_printed=false");
            appendDiagnostic("canonical_failover_exhausted=true");
            return;
        }
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Destroy can happen during the 350 ms delay, so it is checked again here before
                // any restart.
                if (destroyed) {
                    canonicalFailoverInProgress = false;
                    return;
                }
                stopRequested = false;
                canonicalFailoverInProgress = false;
                canonicalMediaBytesSeen = false;
                phase24FlowTrace("canonical_failover_retry_start=YES excluded_previous_sessions="
                        + canonicalFailedSessionUuids.size() + " source_identity_printed=false");
                appendDiagnostic("canonical_failover_retry_start=true excluded_previous_sessions="
                        + canonicalFailedSessionUuids.size());
                startDirectDataChannelMpegTsSampleProof();
            }
        }, 350L);
    }

    private void handleTerminalStreamFailure(String source, String technicalMessage) {
        String safeSource = valueOrNull(source);
        String safeMessage = valueOrNull(technicalMessage);
        // Canonical failover gets the first chance. If it takes over, no end request, cleanup or
        // user message happens here.
        if (attemptCanonicalSourceFailover(safeSource, safeMessage)) {
            return;
        }
        appendDiagnostic("terminal_stream_failure_handled=true source=" + safeSource);
        appendDiagnostic("terminal_stream_failure_message=" + safeMessage);
        appendDiagnostic("terminal_stream_failure_user_message=channel_unavailable_or_weak_signal");
        appendTiming("time_from_offer_posted_to_terminal_failure_ms", offerPostDoneMs, nowMs());

        mainHandler.removeCallbacks(signalingPollRunnable);
        mainHandler.removeCallbacks(statsSnapshotRunnable);
        setKeepScreenAwake(false, "terminal_stream_failure");

        String activeSessionUuid = currentStreamSessionUuid == null
                ? "" : currentStreamSessionUuid.trim();
        // An end is only requested while a session UUID is known. That UUID is cleared further
        // down, after this call.
        if (!activeSessionUuid.isEmpty()) {
            requestStreamEnd("android_terminal_failure_" + safeSource);
        } else {
            appendDiagnostic("terminal_stream_failure_end_skipped=no_stream_session_uuid");
        }

        if (webRtcPlayer != null) {
            webRtcPlayer.cleanup();
        }
        if (vlcPassThroughPlayer != null) {
            vlcPassThroughPlayer.cleanup();
        }

        currentStreamSessionUuid = "";
        streamSessionRequested = false;
        offerPosted = false;
        answerApplied = false;
        stopRequested = false;
        overlayTextView.setText(friendlyTerminalFailureMessage(safeMessage));
        if (canonicalPlaybackMode) {
            showCanonicalStatus(friendlyTerminalFailureMessage(safeMessage), true);
        }
        setStreamControls(true);
    }

    private boolean isTerminalSessionStatus(String status) {
        String normalized = lower(status);
        // Exact match after trimming and lowercasing. Both spellings of cancelled are accepted.
        // Null or blank is never terminal.
        return normalized.equals("failed")
                || normalized.equals("error")
                || normalized.equals("ended")
                || normalized.equals("stopped")
                || normalized.equals("closed")
                || normalized.equals("expired")
                || normalized.equals("cancelled")
                || normalized.equals("canceled")
                || normalized.equals("complete")
                || normalized.equals("completed")
                || normalized.equals("stream_failed")
                || normalized.equals("worker_failed");
    }

    private boolean isTerminalPollError(String message) {
        String normalized = lower(message);
        // Substring match on the trimmed, lowercased message, so "HTTP 409 Conflict" matches. A
        // null message never counts as terminal.
        return normalized.contains("http 409")
                || normalized.contains("does not allow")
                || normalized.contains("status does not allow")
                || normalized.contains("stream session status")
                || normalized.contains("session status")
                || normalized.contains("stream_failed")
                || normalized.contains("worker_nonzero_exit")
                || normalized.contains("local_media_pump_no_bytes_written_to_ffmpeg")
                || normalized.contains("no_bytes")
                || normalized.contains("zero-byte")
                || normalized.contains("weak_signal")
                || normalized.contains("channel_no_data");
    }

    private String friendlyTerminalFailureMessage(String technicalMessage) {
        String normalized = lower(technicalMessage);
        // Checked before remote_stop, so a message containing both gets the weak-signal text. This
        // list differs from isTerminalPollError, for example it uses session_status=failed.
        if (normalized.contains("local_media_pump_no_bytes_written_to_ffmpeg")
                || normalized.contains("no_bytes")
                || normalized.contains("zero-byte")
                || normalized.contains("weak_signal")
                || normalized.contains("channel_no_data")
                || normalized.contains("worker_nonzero_exit")
                || normalized.contains("http 409")
                || normalized.contains("does not allow")
                || normalized.contains("session_status=failed")
                || normalized.contains("stream_failed")) {
            return "Channel unavailable or weak signal. Try another channel or adjust antenna. — "
                    + displayChannel();
        }
        if (normalized.contains("remote_stop")) {
            return "Stream stopped before playback connected — " + displayChannel();
        }
        return "Stream ended before playback connected. Try another channel. — " + displayChannel();
    }

    /**
     * Returns the first non-blank value in key order, trimmed. Null keys are skipped, and "" is
     * returned when nothing matches.
     */
    private String firstPayloadValue(JSONObject payload, String... keys) {
        if (payload == null || keys == null) {
            return "";
        }
        for (String key : keys) {
            if (key == null) {
                continue;
            }
            String value = payload.optString(key, "");
            if (value != null && !value.trim().isEmpty()) {
                return value.trim();
            }
        }
        return "";
    }

    private boolean isPrivateLanHost(String host) {
        String normalized = lower(host);
        if (normalized.equals("localhost") || normalized.equals("127.0.0.1")) {
            return false;
        }
        if (normalized.startsWith("192.168.")) {
            return true;
        }
        if (normalized.startsWith("10.")) {
            return true;
        }
        if (normalized.startsWith("172.")) {
            String[] parts = normalized.split("\\.");
            if (parts.length >= 2) {
                try {
                    int second = Integer.parseInt(parts[1]);
                    return second >= 16 && second <= 31;
                } catch (NumberFormatException ignored) {
                    return false;
                }
            }
        }
        return false;
    }

    private String lower(String value) {
        // Locale.US keeps case folding independent of the device language, for example the Turkish
        // dotted and dotless i. All string comparisons here rely on this.
        return value == null ? "" : value.trim().toLowerCase(Locale.US);
    }

    private void beginNativePlayback(String kind) {
        nativePlaybackActive = true;
        nativePlaybackHadVout = false;
        nativePlaybackKind = valueOrNull(kind);
        nativePlaybackLastState = "requested";
        nativePlaybackStartMs = nowMs();
        // Removed before reposting so only one status check is ever pending. It fires 10 s after
        // the latest start.
        mainHandler.removeCallbacks(nativePlaybackStatusRunnable);
        appendDiagnostic("native_playback_active=true kind=" + valueOrNull(nativePlaybackKind));
        appendDiagnostic("native_playback_start_elapsed_ms=" + nativePlaybackStartMs);
        mainHandler.postDelayed(nativePlaybackStatusRunnable, 10000L);
    }

    private void endNativePlayback(String reason) {
        // Skipped only when playback is inactive and no start time is recorded. Duration is -1
        // when the start time is unknown.
        if (!nativePlaybackActive && nativePlaybackStartMs <= 0L) {
            appendDiagnostic("native_playback_end_skipped=not_active reason=" + valueOrNull(reason));
            return;
        }
        long endMs = nowMs();
        long durationMs = nativePlaybackStartMs > 0L ? endMs - nativePlaybackStartMs : -1L;
        appendDiagnostic("native_playback_active=false reason=" + valueOrNull(reason));
        appendDiagnostic("native_playback_duration_ms=" + durationMs);
        appendDiagnostic("native_playback_final_state=" + valueOrNull(nativePlaybackLastState));
        appendDiagnostic("native_playback_vout_seen=" + nativePlaybackHadVout);
        mainHandler.removeCallbacks(nativePlaybackStatusRunnable);
        // Fully reset, so a second end call for the same playback is skipped.
        nativePlaybackActive = false;
        nativePlaybackKind = "none";
        nativePlaybackLastState = "idle";
        nativePlaybackStartMs = 0L;
        nativePlaybackHadVout = false;
    }

    private void handleNativePlayerState(String state) {
        String safeState = valueOrNull(state);
        appendDiagnostic("native_player_state=" + safeState);
        nativePlaybackLastState = safeState;
        if (safeState.startsWith("vlc_vout_")) {
            nativePlaybackHadVout = true;
            appendDiagnostic("native_playback_vout_seen=true");
        }

        // Branch order matters: playing or vout wins over error, and error wins over the stop
        // cases.
        if (safeState.contains("playing") || safeState.startsWith("vlc_vout_")) {
            overlayTextView.setText("Native/libVLC playback active — " + displayChannel());
            if (canonicalPlaybackMode) {
                showCanonicalStatus("", false);
            }
        } else if (safeState.contains("error")) {
            overlayTextView.setText("Native/libVLC playback error — " + displayChannel());
            if (canonicalPlaybackMode) {
                showCanonicalStatus("Playback error. Try another channel.", true);
            }
        } else if ((safeState.contains("stopped")
                || safeState.contains("end_reached")
                || safeState.contains("cleaned_up"))
                && nativePlaybackActive
                && (safeState.contains("end_reached")
                || safeState.contains("stopped")
                || safeState.contains("error"))) {
            // Live DataChannel playback that stops before the sample-complete signal gets a
            // graceful stop instead. Native playback is not ended here.
            if ("datachannel_mpegts_live".equals(nativePlaybackKind)
                    && directDataChannelSampleProofActive
                    && !directDataChannelSampleCompleteSeen) {
                appendDiagnostic("phase22_7b_live_vlc_terminal_before_datachannel_end=true state="
                        + safeState);
                overlayTextView.setText(
                        "libVLC live playback stopped before DataChannel end; sending graceful stop — "
                                + displayChannel());
                gracefullyStopLiveDataChannelDueToNativePlayer(safeState);
                return;
            }
            // Only end_reached ends native playback. A plain stopped state leaves it marked
            // active.
            if (safeState.contains("end_reached")) {
                endNativePlayback("vlc_end_reached");
                setKeepScreenAwake(false, "native_playback_end_reached");
                exitLivePlaybackMode("native_playback_end_reached");
            }
        }
    }

}
