package org.soldetor.player.ui;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import org.json.JSONObject;
import org.soldetor.player.api.ApiCallback;
import org.soldetor.player.api.SoldeTorApiClient;
import org.soldetor.player.nativeplayer.VlcPassThroughPlayer;
import org.soldetor.player.webrtc.WebRtcPlayer;

public class PlayerActivity extends Activity {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private SoldeTorApiClient apiClient;
    private WebRtcPlayer webRtcPlayer;

    private TextView overlayTextView;
    private VlcPassThroughPlayer vlcPassThroughPlayer;

    private boolean streamSessionRequested;
    private String currentStreamSessionUuid = "";
    private boolean canonicalPlaybackMode;

    private boolean offerPosted;
    private boolean answerApplied;
    private int signalingPollCount;
    private boolean nativePlaybackActive;
    private boolean directDataChannelProofActive;
    private boolean directDataChannelSampleProofActive;
    private boolean directDataChannelLivePlaybackStarted;

    private long streamStartMs;
    private long localOfferCreatedMs;
    private long offerPostStartMs;
    private long offerPostDoneMs;
    private long answerReceivedMs;
    private long remoteDescriptionApplyStartMs;

    private boolean lifecycleRestartPending;

    private boolean lifecycleRecreateInProgress;

    private boolean networkRestartPending;

    private boolean userExitRequested;

    private boolean stopRequested;

    private boolean destroyed;
    private boolean activityResumed;

    private ConnectivityManager connectivityManager;

    private ConnectivityManager.NetworkCallback defaultNetworkCallback;

    private boolean defaultNetworkCallbackRegistered;

    private final Runnable signalingPollRunnable = new Runnable() {
        @Override
        public void run() {
            pollForAnswer();
        }
    };

    private void sendOfferToServer(String sdp) {
        if (destroyed || lifecycleRestartPending || networkRestartPending || userExitRequested || lifecycleRecreateInProgress) {
            appendDiagnostic("send_offer_skipped=activity_or_lifecycle_not_active");
            return;
        }

        if (offerPosted) {
            appendDiagnostic("send_offer_skipped=already_posted");
            return;
        }

        // The session UUID is checked before the SDP, because the offer is keyed to a stream
        // session on the server.
        if (currentStreamSessionUuid.trim().isEmpty()) {
            appendDiagnostic("send_offer_failed=no_stream_session_uuid");
            return;
        }

        if (sdp == null || sdp.trim().isEmpty()) {
            appendDiagnostic("send_offer_failed=empty_sdp");
            return;
        }

        offerPostStartMs = nowMs();
        // Only the SDP length is logged, never its contents.
        phase24FlowTrace("offer_post_start=YES sdp_length=" + sdp.length() + " sdp_printed=false");
        appendDiagnostic("offer_post_start_elapsed_ms=" + offerPostStartMs);
        appendTiming("time_offer_ready_to_post_start_ms", localOfferCreatedMs, offerPostStartMs);
        appendDiagnostic("===== send_offer_to_server =====");
        appendDiagnostic("endpoint=/api/v1/stream/signaling/send.php");
        appendDiagnostic("message_type=offer");
        appendDiagnostic("sdp_printed=false");
        overlayTextView.setText("Sending WebRTC offer — " + displayChannel());

        apiClient.sendOffer(
                currentStreamSessionUuid,
                sdp,
                new ApiCallback<SoldeTorApiClient.SignalingSendResult>() {
                    @Override
                    public void onSuccess(SoldeTorApiClient.SignalingSendResult result) {
                        if (destroyed || lifecycleRestartPending || networkRestartPending || userExitRequested || lifecycleRecreateInProgress) {
                            appendDiagnostic("phase24_2e_stale_offer_post_success_ignored=true");
                            return;
                        }
                        phase24FlowTrace("offer_post_result=PASS signaling_identifiers_printed=false");
                        // Only a confirmed post sets this flag. A failed post leaves it false, so
                        // a later offer can still be sent.
                        offerPosted = true;
                        offerPostDoneMs = nowMs();
                        appendDiagnostic("offer_post_done_elapsed_ms=" + offerPostDoneMs);
                        appendTiming("time_to_post_offer_ms", offerPostStartMs, offerPostDoneMs);
                        appendTiming("time_from_start_to_offer_posted_ms", streamStartMs, offerPostDoneMs);
                        appendDiagnostic("offer_posted_to_server=true");
                        appendDiagnostic("signaling_message_uuid=" + valueOrNull(result.signalingMessageUuid));
                        appendDiagnostic("sequence_number=" + result.sequenceNumber);
                        overlayTextView.setText("Waiting for Pi answer — " + displayChannel());
                        // A zero delay makes the first poll run on the next main-loop pass, right
                        // after the offer is stored.
                        scheduleNextPoll(0L);
                    }

                    @Override
                    public void onError(String message) {
                        if (destroyed || lifecycleRestartPending || networkRestartPending || userExitRequested || lifecycleRecreateInProgress) {
                            appendDiagnostic("phase24_2e_stale_offer_post_error_ignored=true");
                            return;
                        }
                        phase24FlowTrace("offer_post_result=FAIL error_contents_printed=false");
                        appendDiagnostic("offer_posted_to_server=false");
                        appendTiming("time_to_post_offer_error_ms", offerPostStartMs, nowMs());
                        appendDiagnostic("offer_send_error=" + message);
                        overlayTextView.setText("Offer send failed — " + displayChannel());
                        setStreamControls(true);
                    }
                }
        );
    }

    private void scheduleNextPoll(long delayMs) {
        // Any queued poll is removed first, so at most one poll is ever pending, even when this is
        // called from several callbacks.
        mainHandler.removeCallbacks(signalingPollRunnable);
        if (destroyed || lifecycleRestartPending || networkRestartPending || userExitRequested || lifecycleRecreateInProgress || answerApplied
                || currentStreamSessionUuid.trim().isEmpty()) {
            return;
        }
        mainHandler.postDelayed(signalingPollRunnable, delayMs);
    }

    private void pollForAnswer() {
        if (destroyed || lifecycleRestartPending || networkRestartPending || userExitRequested || lifecycleRecreateInProgress || answerApplied) {
            return;
        }
        if (currentStreamSessionUuid.trim().isEmpty()) {
            return;
        }

        // The counter is raised before any request, so failed polls count too. The 46th call ends
        // the wait without sending, which gives 45 requests about 2000 ms apart, roughly 90 s plus
        // request time.
        signalingPollCount++;

        // Give up waiting for the answer after 45 polls.
        if (signalingPollCount > 45) {
            appendDiagnostic("signaling_poll_timeout=true max_polls=45");
            appendTiming("time_from_offer_posted_to_poll_timeout_ms", offerPostDoneMs, nowMs());
            // A true result means the failover has taken over the session, so this attempt must
            // not also show a timeout or re-enable controls.
            if (attemptCanonicalSourceFailover("signaling_poll_timeout", "max_polls=45")) {
                return;
            }
            overlayTextView.setText("Timed out waiting for Pi answer — " + displayChannel());
            setStreamControls(true);
            return;
        }

        appendDiagnostic("signaling_poll_attempt=" + signalingPollCount);

        apiClient.pollSignaling(
                currentStreamSessionUuid,
                new ApiCallback<SoldeTorApiClient.SignalingPollResult>() {
                    @Override
                    public void onSuccess(SoldeTorApiClient.SignalingPollResult result) {
                        // Every async result rechecks the same stop flags, because a restart, a
                        // lost network or an exit can happen while the request is in flight. A
                        // late reply from an abandoned attempt is logged and dropped, so it cannot
                        // post a new poll or touch the players.
                        if (destroyed || lifecycleRestartPending || networkRestartPending || userExitRequested || lifecycleRecreateInProgress) {
                            appendDiagnostic("phase24_2e_stale_signaling_poll_success_ignored=true");
                            return;
                        }
                        phase24FlowTrace("signaling_poll status=" + valueOrNull(result.sessionStatus) + " message_count=" + result.messages.size());
                        appendDiagnostic(
                                "signaling_poll_ok=true status="
                                        + valueOrNull(result.sessionStatus)
                                        + " message_count="
                                        + result.messages.size()
                        );

                        String sessionStatus = result.sessionStatus == null ? "" : result.sessionStatus.trim();
                        boolean handledTerminal = false;
                        // A terminal status with no messages and no applied answer fails at once.
                        // If messages came with it, they are handled first, so an answer or error
                        // in the same batch takes priority over the status check below.
                        if (isTerminalSessionStatus(sessionStatus) && result.messages.isEmpty() && !answerApplied) {
                            handleTerminalStreamFailure("terminal_session_status_no_messages", "session_status=" + sessionStatus);
                            return;
                        }

                        for (SoldeTorApiClient.SignalingMessage message : result.messages) {
                            // A null type becomes an empty string, which matches no branch, so the
                            // message is only logged. Types are trimmed and lowercased, so
                            // "Answer" also matches.
                            String messageType = message.messageType == null
                                    ? ""
                                    : message.messageType.trim().toLowerCase();

                            appendDiagnostic(
                                    "signaling_message type="
                                            + messageType
                                            + " uuid="
                                            + valueOrNull(message.signalingMessageUuid)
                            );

                            if ("answer".equals(messageType)) {
                                String answerType = message.messagePayload.optString("type", "answer");
                                String answerSdp = message.messagePayload.optString("sdp", "");
                                answerReceivedMs = nowMs();
                                phase24FlowTrace("answer_received=YES sdp_length=" + answerSdp.length() + " sdp_printed=false");
                                appendDiagnostic("answer_received_elapsed_ms=" + answerReceivedMs);
                                appendTiming("time_offer_posted_to_answer_received_ms", offerPostDoneMs, answerReceivedMs);
                                appendTiming("time_from_start_to_answer_received_ms", streamStartMs, answerReceivedMs);
                                appendDiagnostic(
                                        "answer_received=true payload_type="
                                                + answerType
                                                + " sdp_length="
                                                + answerSdp.length()
                                );
                                appendDiagnostic("answer_sdp_printed=false");

                                // An answer with an empty SDP is skipped and the loop goes on. If
                                // no usable answer arrives, polling continues.
                                if (!answerSdp.trim().isEmpty()) {
                                    // The flag is set before the answer is applied, so
                                    // scheduleNextPoll and pollForAnswer stop at once. Returning
                                    // here also means later messages in this batch are not read.
                                    answerApplied = true;
                                    remoteDescriptionApplyStartMs = nowMs();
                                    appendDiagnostic("remote_description_apply_start_elapsed_ms=" + remoteDescriptionApplyStartMs);
                                    webRtcPlayer.applyRemoteAnswer(answerSdp);
                                    overlayTextView.setText("Answer applied. Connecting — " + displayChannel());
                                    setStreamControls(true);
                                    requestStatsSnapshot("answer_applied");
                                    startPeriodicStats();
                                    return;
                                }
                            } else if ("ice_candidate".equals(messageType)) {
                                JSONObject payload = message.messagePayload;
                                String candidate = payload.optString("candidate", "");
                                // Both camelCase and snake_case keys are accepted, with camelCase
                                // tried first. If both are absent, mid "0" and line index 0 are
                                // used.
                                String sdpMid = payload.optString("sdpMid", payload.optString("sdp_mid", "0"));
                                int sdpMLineIndex = payload.optInt("sdpMLineIndex", payload.optInt("sdp_mline_index", 0));

                                appendDiagnostic(
                                        "remote_ice_candidate_received=true sdpMid="
                                                + valueOrNull(sdpMid)
                                                + " sdpMLineIndex="
                                                + sdpMLineIndex
                                                + " candidate_contents_printed=false"
                                );

                                webRtcPlayer.addRemoteIceCandidate(sdpMid, sdpMLineIndex, candidate);
                            } else if ("error".equals(messageType)) {
                                JSONObject payload = message.messagePayload;
                                // Keys are tried in this order, and the first one present supplies
                                // the summary.
                                String remoteError = firstPayloadValue(payload, "failure_code", "code", "reason", "failure_message", "message", "error");
                                appendDiagnostic("remote_signaling_error_received=true payload_printed=false error_summary=" + valueOrNull(remoteError));
                                handleTerminalStreamFailure("remote_signaling_error", remoteError);
                                return;
                            } else if ("stop".equals(messageType)) {
                                appendDiagnostic("remote_stop_message_received=true");
                                handleTerminalStreamFailure("remote_stop", "remote_stop_message_received");
                                return;
                            }
                        }

                        // This catches a terminal status that came with messages none of which
                        // answered or ended the stream.
                        if (!handledTerminal && !answerApplied && isTerminalSessionStatus(sessionStatus)) {
                            handleTerminalStreamFailure("terminal_session_status", "session_status=" + sessionStatus);
                            return;
                        }

                        if (!handledTerminal && !answerApplied) {
                            scheduleNextPoll(2000L);
                        } else {
                            setStreamControls(true);
                        }
                    }

                    @Override
                    public void onError(String message) {
                        if (destroyed || lifecycleRestartPending || networkRestartPending || userExitRequested || lifecycleRecreateInProgress) {
                            appendDiagnostic("phase24_2e_stale_signaling_poll_error_ignored=true");
                            return;
                        }
                        appendDiagnostic("signaling_poll_error=" + message);
                        // Only a terminal poll error ends the stream. Any other error retries
                        // after 2000 ms while no answer is applied, and it still counts toward the
                        // 45-poll limit.
                        if (!answerApplied && isTerminalPollError(message)) {
                            handleTerminalStreamFailure("signaling_poll_error_terminal", message);
                            return;
                        }
                        if (!answerApplied) {
                            scheduleNextPoll(2000L);
                        }
                    }
                }
        );
    }

    private void leavePlayer(String reason) {
        // Repeated exit requests are ignored, so cleanup and finish() run once.
        if (userExitRequested) {
            return;
        }
        // The exit flag is set first, so any callback that runs during cleanup sees the exit and
        // returns. The restart flags are cleared and the reconnect runnables are removed, so
        // nothing reconnects after finish().
        userExitRequested = true;
        lifecycleRestartPending = false;
        networkRestartPending = false;
        mainHandler.removeCallbacks(lifecyclePauseGuardRunnable);
        mainHandler.removeCallbacks(lifecycleReconnectRunnable);
        mainHandler.removeCallbacks(networkReconnectRunnable);
        phase24FlowTrace("player_exit_requested=YES reason=" + safeReason(reason));
        stopAndCleanup(reason);
        finish();
    }

    private void prepareCanonicalLifecycleRestart(String reason) {
        if (!canonicalPlaybackMode || destroyed || userExitRequested || lifecycleRecreateInProgress || isFinishing()) {
            return;
        }
        // The flag is set once, so repeated lifecycle events log only one trace. The cleanup below
        // still runs every time.
        if (!lifecycleRestartPending) {
            lifecycleRestartPending = true;
            phase24FlowTrace("lifecycle_restart_pending=YES reason=" + safeReason(reason) + " source_identity_printed=false");
            appendDiagnostic("phase24_2e_lifecycle_restart_pending=true reason=" + valueOrNull(reason));
        }
        mainHandler.removeCallbacks(signalingPollRunnable);
        mainHandler.removeCallbacks(statsSnapshotRunnable);
        mainHandler.removeCallbacks(nativePlaybackStatusRunnable);
        // A session that is still active is stopped the full way. Otherwise the players and
        // keep-awake state are released directly, which avoids a second stop.
        if (hasPlaybackWorkInProgress() && !stopRequested) {
            stopAndCleanup("android_lifecycle_" + safeReason(reason));
        } else {
            stopDataChannelLoopbackServer("lifecycle_restart_pending");
            setKeepScreenAwake(false, "lifecycle_restart_pending");
            if (webRtcPlayer != null) {
                webRtcPlayer.cleanup();
            }
            if (vlcPassThroughPlayer != null) {
                vlcPassThroughPlayer.cleanup();
            }
        }
        // The overlay changes only while the activity is not in the foreground.
        if (overlayTextView != null && !activityResumed) {
            overlayTextView.setText("Playback paused while SoldeTor is in the background — " + displayChannel());
        }
    }

    /**
     * This is true while a session is requested or held, or any proof, live data-channel playback
     * or native playback is still running.
     */
    private boolean hasPlaybackWorkInProgress() {
        return streamSessionRequested
                || (currentStreamSessionUuid != null && !currentStreamSessionUuid.trim().isEmpty())
                || directDataChannelProofActive
                || directDataChannelSampleProofActive
                || directDataChannelLivePlaybackStarted
                || nativePlaybackActive;
    }

    private void registerDefaultNetworkCallback() {
        try {
            // The manager is stored even when a callback is already registered, so
            // isUsableNetworkAvailable can reuse it.
            connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            if (connectivityManager == null || defaultNetworkCallbackRegistered) {
                return;
            }
            defaultNetworkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A new default network triggers an immediate reconnect check only
                            // when a restart is already pending. Otherwise it is just logged.
                            if (destroyed || userExitRequested) {
                                return;
                            }
                            appendDiagnostic("phase24_2e_default_network_available=true");
                            if (networkRestartPending || lifecycleRestartPending) {
                                scheduleNetworkReconnectCheck(0L);
                            }
                        }
                    });
                }

                @Override
                public void onLost(Network network) {
                    // Network callbacks arrive off the main thread, so each one is posted to the
                    // main handler. All state flags are then read and written on one thread only.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!canonicalPlaybackMode || destroyed || userExitRequested || lifecycleRecreateInProgress || isFinishing()) {
                                return;
                            }
                            // Both restart flags are set so that every in-flight signaling
                            // callback treats itself as stale. Playback is torn down, and a
                            // reconnect check runs after 1000 ms.
                            networkRestartPending = true;
                            lifecycleRestartPending = true;
                            phase24FlowTrace("default_network_lost=YES reconnect_pending=YES source_identity_printed=false");
                            appendDiagnostic("phase24_2e_default_network_lost=true reconnect_pending=true");
                            if (hasPlaybackWorkInProgress() && !stopRequested) {
                                stopAndCleanup("android_network_change");
                            }
                            if (overlayTextView != null) {
                                overlayTextView.setText("Network changed. Reconnecting — " + displayChannel());
                                showCanonicalStatus("Network changed. Reconnecting...", true);
                            }
                            scheduleNetworkReconnectCheck(1000L);
                        }
                    });
                }
            };
            connectivityManager.registerDefaultNetworkCallback(defaultNetworkCallback);
            defaultNetworkCallbackRegistered = true;
            appendDiagnostic("phase24_2e_default_network_callback_registered=true");
        } catch (Exception exc) {
            appendDiagnostic("phase24_2e_default_network_callback_registered=false error=" + exc.getClass().getSimpleName());
        }
    }

    private void unregisterDefaultNetworkCallback() {
        if (!defaultNetworkCallbackRegistered || connectivityManager == null || defaultNetworkCallback == null) {
            return;
        }
        try {
            connectivityManager.unregisterNetworkCallback(defaultNetworkCallback);
            appendDiagnostic("phase24_2e_default_network_callback_unregistered=true");
        } catch (Exception exc) {
            appendDiagnostic("phase24_2e_default_network_callback_unregistered=false error=" + exc.getClass().getSimpleName());
        }
        // The registration state is cleared even if unregistering throws, so a later register call
        // can try again.
        defaultNetworkCallbackRegistered = false;
        defaultNetworkCallback = null;
    }

    private boolean isUsableNetworkAvailable() {
        try {
            ConnectivityManager manager = connectivityManager;
            if (manager == null) {
                manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            }
            // When the connectivity state cannot be read, the network is treated as usable so
            // reconnecting is not blocked. No active network, or one without internet capability,
            // counts as unusable.
            if (manager == null) {
                return true;
            }
            Network active = manager.getActiveNetwork();
            if (active == null) {
                return false;
            }
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(active);
            return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (Exception exc) {
            appendDiagnostic("phase24_2e_network_state_check_error=" + exc.getClass().getSimpleName());
            return true;
        }
    }

    private void scheduleNetworkReconnectCheck(long delayMs) {
        if (!canonicalPlaybackMode || destroyed || userExitRequested || lifecycleRecreateInProgress) {
            return;
        }
        // The pending check is replaced, so bursts of network events lead to a single reconnect
        // check. Negative delays are clamped to 0.
        mainHandler.removeCallbacks(networkReconnectRunnable);
        mainHandler.postDelayed(networkReconnectRunnable, Math.max(0L, delayMs));
    }
}
