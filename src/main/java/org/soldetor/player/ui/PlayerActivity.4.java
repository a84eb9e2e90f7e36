package org.soldetor.player.ui;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.soldetor.player.api.ApiCallback;
import org.soldetor.player.api.SoldeTorApiClient;
import org.soldetor.player.nativeplayer.VlcPassThroughPlayer;
import org.soldetor.player.util.AppPrefs;
import org.soldetor.player.webrtc.WebRtcPlayer;
import org.videolan.libvlc.util.VLCVideoLayout;
import org.webrtc.SurfaceViewRenderer;

/**
 * Screen that plays one channel, either through WebRTC with a DataChannel proof flow or through
 * the native VLC pass-through player. At most one stream session is requested or held at a time:
 * streamSessionRequested covers the in-flight request and currentStreamSessionUuid the authorized
 * session.
 */
public class PlayerActivity extends Activity {
    private SoldeTorApiClient apiClient;
    private WebRtcPlayer webRtcPlayer;
    private VlcPassThroughPlayer vlcPassThroughPlayer;

    private String deviceId;
    private String channelId;
    private boolean channelIsMock;
    private boolean streamSessionRequested = false;
    private boolean destroyed = false;
    private boolean lifecycleRestartPending = false;
    private boolean networkRestartPending = false;
    private String currentStreamSessionUuid = "";

    private SurfaceViewRenderer remoteRenderer;
    private VLCVideoLayout nativeVlcVideoLayout;
    private TextView overlayTextView;

    private long streamStartMs = 0;
    private long requestSessionStartMs = 0;
    private long requestSessionDoneMs = 0;
    private long offerCreateStartMs = 0;
    private boolean liveStopSentForNativeEnd = false;
    private boolean canonicalPlaybackMode = false;
    private String canonicalChannelId;
    private String canonicalStateCode;
    private boolean canonicalMediaBytesSeen = false;
    private boolean directDataChannelProofActive = false;
    private boolean directDataChannelOpenSeen = false;
    private boolean directDataChannelPongSeen = false;
    private boolean directDataChannelSampleProofActive = false;
    private boolean directDataChannelSampleCompleteSeen = false;
    private boolean directDataChannelLivePlaybackStarted = false;

    private boolean canonicalFailoverInProgress = false;
    private int canonicalSelectionAttempt = 0;
    private int canonicalEligibleSourceCount = 0;
    private int canonicalRemainingCandidateCount = 0;
    private final List<String> canonicalFailedSessionUuids = new ArrayList<String>();

    private boolean lifecycleRecreateInProgress = false;
    private boolean userExitRequested = false;

    /**
     * Creates the native player only once and reuses it afterwards. initialize() still runs on
     * every call, so each activation attaches the current video layout and a fresh listener.
     */
    private void ensureNativePlayerInitialized(String activationContext) {
        if (vlcPassThroughPlayer == null) {
            vlcPassThroughPlayer = new VlcPassThroughPlayer(this);
        }
        appendDiagnostic("native_player_initialize_requested=true reason=" + valueOrNull(activationContext));
        vlcPassThroughPlayer.initialize(nativeVlcVideoLayout, new VlcPassThroughPlayer.Listener() {
            @Override
            public void onDiagnostic(String line) {
                appendDiagnostic(line);
            }

            @Override
            public void onNativePlayerState(String state) {
                handleNativePlayerState(state);
            }
        });
    }

    /**
     * Starts the handshake-only DataChannel proof. Mock channels, a missing login session marker,
     * and an already pending or active session are rejected in that order before any state
     * changes.
     */
    private void startDirectDataChannelHandshakeProof() {
        if (channelIsMock) {
            appendDiagnostic("direct_datachannel_start_blocked=mock_channel");
            overlayTextView.setText("Mock channel cannot start direct DataChannel proof — " + displayChannel());
            return;
        }

        if (!AppPrefs.hasSessionMarker(this)) {
            appendDiagnostic("direct_datachannel_start_blocked=no_session_marker");
            overlayTextView.setText("Login session required — " + displayChannel());
            return;
        }

        // A request that is still in flight or a session that is already authorized both block a
        // second start. This keeps two server sessions from being opened for one screen.
        if (streamSessionRequested || !currentStreamSessionUuid.trim().isEmpty()) {
            appendDiagnostic("direct_datachannel_start_ignored=already_started_or_starting");
            return;
        }

        // Shows the WebRTC renderer and releases VLC first, so the two players never hold the
        // screen or the stream together.
        if (nativeVlcVideoLayout != null) nativeVlcVideoLayout.setVisibility(View.GONE);
        if (remoteRenderer != null) remoteRenderer.setVisibility(View.VISIBLE);
        if (vlcPassThroughPlayer != null) vlcPassThroughPlayer.cleanup();

        resetPerformanceTimings();
        // The proof flags are reset before the request, so callbacks from this attempt never see
        // open or pong results left over from an earlier one.
        directDataChannelProofActive = true;
        directDataChannelOpenSeen = false;
        directDataChannelPongSeen = false;
        streamStartMs = nowMs();

        appendDiagnostic("===== phase22_5a_direct_datachannel_handshake_requested =====");
        appendDiagnostic("phase=22.5A_android_webrtc_datachannel_handshake_proof");
        appendDiagnostic("requested_transport=direct_passthrough");
        appendDiagnostic("selected_transport_expected=webrtc_datachannel_mpegts");
        appendDiagnostic("server_changes=allowlist_only_expected");
        appendDiagnostic("server_db_writes=session_and_signaling_only");
        appendDiagnostic("starts_tvheadend_stream=false");
        appendDiagnostic("uses_ffmpeg=false");
        appendDiagnostic("uses_webrtc_media_transcode=false");
        appendDiagnostic("datachannel_media_bytes_sent=false");
        appendDiagnostic("tvheadend_url_known_by_android=false");
        appendDiagnostic("tvheadend_credentials_known_by_android=false");
        appendDiagnostic("sdp_printed=false token_printed=false ice_candidate_contents_printed=false");
        appendDiagnostic("ip_address_exposure_between_authorized_peers_allowed=true");
        appendDiagnostic("router_ports_opened=false");
        // The endpoint named here must match the branch taken in requestDirectPassThroughSession.
        appendDiagnostic("will_call=" + (canonicalPlaybackMode ? "/api/v1/stream/request-canonical-session.php" : "/api/v1/stream/request-session.php") + " requested_transport=direct_passthrough");
        appendDiagnostic("will_call=/api/v1/stream/signaling/send.php after DataChannel offer ready");
        appendDiagnostic("will_call=/api/v1/stream/signaling/poll.php after offer send");

        setStreamControls(false);
        overlayTextView.setText("Requesting direct DataChannel proof session — " + displayChannel());
        // This is set before the asynchronous request, so repeated taps hit the guard above while
        // the request is in flight.
        streamSessionRequested = true;
        requestSessionStartMs = nowMs();
        phase24FlowTrace("canonical_session_request_start=YES channel=" + safePublicChannelLabel());
        appendDiagnostic("request_session_start_elapsed_ms=" + requestSessionStartMs);

        requestDirectPassThroughSession(new ApiCallback<SoldeTorApiClient.StreamSessionResult>() {
            @Override
            public void onSuccess(SoldeTorApiClient.StreamSessionResult result) {
                phase24FlowTrace("canonical_session_authorized=YES status=" + valueOrNull(result.status) + " token_present=" + result.tokenPresent + " session_identifiers_printed=false");
                currentStreamSessionUuid = result.streamSessionUuid;
                requestSessionDoneMs = nowMs();
                appendTiming("time_to_request_session_ms", requestSessionStartMs, requestSessionDoneMs);
                appendTiming("time_from_start_to_session_authorized_ms", streamStartMs, requestSessionDoneMs);
                appendDiagnostic("direct_datachannel_stream_session_authorized=true");
                appendDiagnostic("stream_session_uuid=" + valueOrNull(result.streamSessionUuid));
                appendDiagnostic("stream_session_id=" + valueOrNull(result.streamSessionId));
                appendDiagnostic("stream_session_status=" + valueOrNull(result.status));
                appendDiagnostic("stream_token_present=" + result.tokenPresent);
                appendDiagnostic("stream_token_printed=false");
                appendDiagnostic("expires_at=" + valueOrNull(result.expiresAt));

                overlayTextView.setText("Creating DataChannel offer — " + displayChannel());
                offerCreateStartMs = nowMs();
                appendDiagnostic("offer_create_start_elapsed_ms=" + offerCreateStartMs);
                // The offer is created only after the server has authorized the session, because
                // signaling needs that session.
                webRtcPlayer.createControlledDataChannelProofOffer();
            }

            @Override
            public void onError(String error) {
                phase24FlowTrace("canonical_session_authorized=NO error_contents_printed=false");
                // Clearing the request and proof flags and re-enabling the controls lets the user
                // retry after a failure.
                streamSessionRequested = false;
                directDataChannelProofActive = false;
                setStreamControls(true);
                appendDiagnostic("direct_datachannel_stream_session_authorized=false");
                appendTiming("time_to_request_session_error_ms", requestSessionStartMs, nowMs());
                appendDiagnostic("direct_datachannel_session_request_error=" + error);
                overlayTextView.setText("Direct DataChannel session failed — " + displayChannel());
            }
        });
    }

    /**
     * Starts the MPEG-TS sample or live DataChannel flow. It uses the same guards as the handshake
     * proof, and it also resets all playback state from any earlier attempt.
     */
    private void startDirectDataChannelMpegTsSampleProof() {
        if (channelIsMock) {
            appendDiagnostic("direct_datachannel_sample_start_blocked=mock_channel");
            overlayTextView.setText("Mock channel cannot start direct DataChannel sample proof — " + displayChannel());
            return;
        }

        if (!AppPrefs.hasSessionMarker(this)) {
            appendDiagnostic("direct_datachannel_sample_start_blocked=no_session_marker");
            overlayTextView.setText("Login session required — " + displayChannel());
            return;
        }

        if (streamSessionRequested || !currentStreamSessionUuid.trim().isEmpty()) {
            appendDiagnostic("direct_datachannel_sample_start_ignored=already_started_or_starting");
            return;
        }

        if (nativeVlcVideoLayout != null) nativeVlcVideoLayout.setVisibility(View.GONE);
        if (remoteRenderer != null) remoteRenderer.setVisibility(View.VISIBLE);
        if (vlcPassThroughPlayer != null) vlcPassThroughPlayer.cleanup();

        resetPerformanceTimings();
        directDataChannelProofActive = true;
        directDataChannelSampleProofActive = true;
        directDataChannelOpenSeen = false;
        directDataChannelPongSeen = false;
        directDataChannelSampleCompleteSeen = false;
        directDataChannelLivePlaybackStarted = false;
        canonicalMediaBytesSeen = false;
        liveStopSentForNativeEnd = false;
        // The old loopback server and live playback are torn down before a new server is started.
        // This way buffered bytes from a previous session cannot feed into the new one.
        stopDataChannelLoopbackServer("new_datachannel_sample_live_proof");
        exitLivePlaybackMode("new_datachannel_sample_live_proof");
        ensureDataChannelLoopbackServerStarted();
        streamStartMs = nowMs();

        appendDiagnostic("===== phase22_5b_direct_datachannel_mpegts_sample_requested =====");
        appendDiagnostic("phase=22.7B_android_webrtc_datachannel_live_tvh_loopback_prebuffer_proof");
        appendDiagnostic("phase22_6b_sample_cache_playback_preserved=true");
        appendDiagnostic("requested_transport=direct_passthrough");
        appendDiagnostic("selected_transport_expected=webrtc_datachannel_mpegts");
        appendDiagnostic("server_changes=direct_passthrough_allowlist_already_expected");
        appendDiagnostic("server_db_writes=session_and_signaling_only");
        appendDiagnostic("starts_tvheadend_stream=pi_local_loopback_only_when_22_7a_worker_runs");
        appendDiagnostic("uses_ffmpeg=false");
        appendDiagnostic("uses_webrtc_media_transcode=false");
        appendDiagnostic("datachannel_media_bytes_sent=true sample_or_live=true live_tv_possible=true transport_encoding=base64_text");
        appendDiagnostic("android_progressive_playback_attempt=true");
        appendDiagnostic("tvheadend_url_known_by_android=false");
        appendDiagnostic("tvheadend_credentials_known_by_android=false");
        appendDiagnostic("sdp_printed=false token_printed=false ice_candidate_contents_printed=false");
        appendDiagnostic("ip_address_exposure_between_authorized_peers_allowed=true");
        appendDiagnostic("router_ports_opened=false");
        appendDiagnostic("will_call=" + (canonicalPlaybackMode ? "/api/v1/stream/request-canonical-session.php" : "/api/v1/stream/request-session.php") + " requested_transport=direct_passthrough");
        appendDiagnostic("will_call=/api/v1/stream/signaling/send.php after DataChannel offer ready");
        appendDiagnostic("will_call=/api/v1/stream/signaling/poll.php after offer send");

        setStreamControls(false);
        overlayTextView.setText("Requesting DataChannel MPEG-TS sample session — " + displayChannel());
        streamSessionRequested = true;
        requestSessionStartMs = nowMs();
        phase24FlowTrace("canonical_live_session_request_start=YES channel=" + safePublicChannelLabel());
        appendDiagnostic("request_session_start_elapsed_ms=" + requestSessionStartMs);

        requestDirectPassThroughSession(new ApiCallback<SoldeTorApiClient.StreamSessionResult>() {
            @Override
            public void onSuccess(SoldeTorApiClient.StreamSessionResult result) {
                // Any of these flags means the screen was closed, restarted or exited while the
                // request was pending. The result must not drive the UI or start an offer.
                if (destroyed || lifecycleRestartPending || networkRestartPending || userExitRequested || lifecycleRecreateInProgress) {
                    // The activity moved on while the request was in flight; release the stale session.
                    streamSessionRequested = false;
                    appendDiagnostic("phase24_2e_stale_session_authorization_ignored=true");
                    // End is sent only when a non-blank session id came back. Otherwise there is
                    // nothing on the server to release.
                    if (result != null && result.streamSessionUuid != null && !result.streamSessionUuid.trim().isEmpty()) {
                        apiClient.endStream(result.streamSessionUuid, "android_lifecycle_stale_authorization", new ApiCallback<SoldeTorApiClient.StreamEndResult>() {
                            @Override
                            public void onSuccess(SoldeTorApiClient.StreamEndResult endResult) {
                                appendDiagnostic("phase24_2e_stale_session_end=PASS");
                            }

                            @Override
                            public void onError(String error) {
                                appendDiagnostic("phase24_2e_stale_session_end=ERROR contents_printed=false");
                            }
                        });
                    }
                    phase24FlowTrace("stale_session_authorization_ignored=YES session_identifiers_printed=false");
                } else {
                    phase24FlowTrace("canonical_live_session_authorized=YES status=" + valueOrNull(result.status) + " token_present=" + result.tokenPresent + " session_identifiers_printed=false");
                    currentStreamSessionUuid = result.streamSessionUuid;
                    requestSessionDoneMs = nowMs();
                    appendTiming("time_to_request_session_ms", requestSessionStartMs, requestSessionDoneMs);
                    appendTiming("time_from_start_to_session_authorized_ms", streamStartMs, requestSessionDoneMs);
                    appendDiagnostic("direct_datachannel_sample_stream_session_authorized=true");
                    appendDiagnostic("stream_session_uuid=" + valueOrNull(result.streamSessionUuid));
                    appendDiagnostic("stream_session_id=" + valueOrNull(result.streamSessionId));
                    appendDiagnostic("stream_session_status=" + valueOrNull(result.status));
                    appendDiagnostic("stream_token_present=" + result.tokenPresent);
                    appendDiagnostic("stream_token_printed=false");
                    // The source-selection counts from the server are kept for later failover
                    // decisions. A newly authorized source ends any failover in progress.
                    canonicalEligibleSourceCount = result.eligibleSourceCount;
                    canonicalRemainingCandidateCount = result.remainingCandidateCount;
                    canonicalSelectionAttempt = result.selectionAttempt;
                    canonicalFailoverInProgress = false;
                    appendDiagnostic("canonical_selection_eligible_source_count=" + canonicalEligibleSourceCount);
                    appendDiagnostic("canonical_selection_remaining_candidate_count=" + canonicalRemainingCandidateCount);
                    appendDiagnostic("canonical_selection_attempt=" + canonicalSelectionAttempt);
                    appendDiagnostic("canonical_selection_excluded_source_count=" + result.excludedSourceCount);
                    appendDiagnostic("canonical_selection_source_identity_exposed=false");
                    phase24FlowTrace("canonical_source_attempt_authorized=" + canonicalSelectionAttempt + " eligible_sources=" + canonicalEligibleSourceCount + " excluded_sources=" + result.excludedSourceCount + " source_identity_printed=false");
                    appendDiagnostic("expires_at=" + valueOrNull(result.expiresAt));

                    overlayTextView.setText("Creating DataChannel MPEG-TS sample/live offer — " + displayChannel());
                    offerCreateStartMs = nowMs();
                    appendDiagnostic("offer_create_start_elapsed_ms=" + offerCreateStartMs);
                    webRtcPlayer.createControlledDataChannelSampleProofOffer();
                }
            }

            @Override
            public void onError(String error) {
                // A late error after the screen has moved on only clears the request flag. It
                // leaves the overlay and controls to whatever flow replaced this one.
                if (destroyed || lifecycleRestartPending || networkRestartPending || userExitRequested || lifecycleRecreateInProgress) {
                    streamSessionRequested = false;
                    appendDiagnostic("phase24_2e_stale_session_error_ignored=true");
                    return;
                }

                phase24FlowTrace("canonical_live_session_authorized=NO error_contents_printed=false");
                streamSessionRequested = false;
                directDataChannelProofActive = false;
                directDataChannelSampleProofActive = false;
                setStreamControls(true);
                appendDiagnostic("direct_datachannel_sample_stream_session_authorized=false");
                appendTiming("time_to_request_session_error_ms", requestSessionStartMs, nowMs());
                appendDiagnostic("direct_datachannel_sample_session_request_error=" + error);
                // Failover ends here whether or not another source exists.
                canonicalFailoverInProgress = false;
                // A non-empty failed-session list means this request was a failover retry. The
                // error then means that no remaining source could be selected, not that the
                // channel failed outright.
                if (canonicalPlaybackMode && !canonicalFailedSessionUuids.isEmpty()) {
                    phase24FlowTrace("canonical_failover_request_result=NO_ADDITIONAL_SOURCE error_contents_printed=false");
                    overlayTextView.setText("Channel is currently unavailable from the remaining sources. — " + displayChannel());
                } else {
                    overlayTextView.setText("Direct DataChannel sample session failed — " + displayChannel());
                    showCanonicalStatus("Channel is currently unavailable.", true);
                }
            }
        });
    }

    /**
     * In canonical mode, the session is requested by canonical channel and state code, together
     * with the sessions that already failed. The list is passed as a copy, so later failures added
     * here do not change the request already sent. Otherwise the session is requested by device id
     * and channel id.
     */
    private void requestDirectPassThroughSession(ApiCallback<SoldeTorApiClient.StreamSessionResult> callback) {
        if (canonicalPlaybackMode) {
            apiClient.requestCanonicalStreamSession(canonicalChannelId, canonicalStateCode, "direct_passthrough", new ArrayList<String>(canonicalFailedSessionUuids), callback);
            return;
        }
        apiClient.requestStreamSession(deviceId, channelId, "direct_passthrough", callback);
    }
}
