package org.soldetor.player.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.Locale;
import org.soldetor.player.R;
import org.soldetor.player.api.SoldeTorApiClient;
import org.soldetor.player.nativeplayer.VlcPassThroughPlayer;
import org.soldetor.player.util.AppPrefs;
import org.soldetor.player.webrtc.WebRtcPlayer;
import org.videolan.libvlc.util.VLCVideoLayout;
import org.webrtc.IceCandidate;
import org.webrtc.SurfaceViewRenderer;

/**
 * Player screen with two modes. Canonical mode starts when the intent has a non-blank canonical
 * channel id; the server then picks the source. Otherwise the device and channel identity from the
 * intent pick the source.
 */
public class PlayerActivity extends Activity {
    private TextView overlayTextView;
    private VLCVideoLayout nativeVlcVideoLayout;
    private View playerPrimaryControlsLayout;
    private View playerVideoTapSurface;
    private View playerConsumerOverlay;
    private TextView playerConsumerBackTextView;
    private TextView playerConsumerChannelTextView;
    private TextView playerConsumerProgramTextView;
    private TextView playerConsumerDescriptionTextView;
    private TextView playerConsumerStatusTextView;
    private TextView diagnosticsTextView;
    private ScrollView diagnosticsScrollView;
    private Button startStreamButton;
    private Button cleanupButton;
    private Button statsSnapshotButton;
    private Button copyDiagnosticsButton;
    private Button shareDiagnosticsButton;
    private Button toggleDiagnosticsButton;
    private Button nativeProofButton;
    private Button pickMpegTsSampleButton;
    private Button playLanLiveProofButton;
    private Button directDataChannelProofButton;
    private Button directDataChannelSampleButton;
    private EditText lanLiveUrlEditText;
    private View playerNativeProofControlsLayout;
    private View playerLanLiveProofControlsLayout;
    private View playerDataChannelProofControlsLayout;
    private View playerSecondaryControlsLayout;
    private Button backButton;

    private String deviceId;
    private String deviceUuid;
    private String deviceName;
    private String channelId;
    private String deviceChannelUuid;
    private String channelNumber;
    private String channelName;
    private String tvhChannelUuid;
    private boolean channelIsMock;
    private String canonicalChannelId;
    private String canonicalStateCode;
    private boolean canonicalPlaybackMode;
    private boolean canonicalFailoverInProgress;
    private boolean canonicalMediaBytesSeen;
    private boolean stopRequested;
    private boolean lifecycleRestartPending;
    private boolean networkRestartPending;

    private long streamStartMs;
    private long offerCreateStartMs;
    private long localOfferCreatedMs;
    private long remoteDescriptionApplyStartMs;
    private long remoteDescriptionAppliedMs;
    private long firstRemoteVideoTrackMs;
    private long firstRenderedFrameMs;

    /**
     * Tied to the main looper, so anything posted here runs on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private SurfaceViewRenderer remoteRenderer;
    private WebRtcPlayer webRtcPlayer;
    private VlcPassThroughPlayer vlcPassThroughPlayer;
    private SoldeTorApiClient apiClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        remoteRenderer = findViewById(R.id.remoteRenderer);
        nativeVlcVideoLayout = findViewById(R.id.nativeVlcVideoLayout);
        overlayTextView = findViewById(R.id.playerOverlayTextView);
        diagnosticsTextView = findViewById(R.id.diagnosticsTextView);
        diagnosticsScrollView = findViewById(R.id.diagnosticsScrollView);
        startStreamButton = findViewById(R.id.initWebRtcButton);
        cleanupButton = findViewById(R.id.cleanupButton);
        statsSnapshotButton = findViewById(R.id.statsSnapshotButton);
        nativeProofButton = findViewById(R.id.nativePlayerProofButton);
        pickMpegTsSampleButton = findViewById(R.id.pickMpegTsSampleButton);
        lanLiveUrlEditText = findViewById(R.id.lanLiveUrlEditText);
        playLanLiveProofButton = findViewById(R.id.playLanLiveProofButton);
        directDataChannelProofButton = findViewById(R.id.directDataChannelProofButton);
        directDataChannelSampleButton = findViewById(R.id.directDataChannelSampleButton);
        copyDiagnosticsButton = findViewById(R.id.copyDiagnosticsButton);
        shareDiagnosticsButton = findViewById(R.id.shareDiagnosticsButton);
        toggleDiagnosticsButton = findViewById(R.id.toggleDiagnosticsButton);
        backButton = findViewById(R.id.backButton);
        playerPrimaryControlsLayout = findViewById(R.id.playerPrimaryControlsLayout);
        playerVideoTapSurface = findViewById(R.id.playerVideoTapSurface);
        playerConsumerOverlay = findViewById(R.id.playerConsumerOverlay);
        playerConsumerBackTextView = findViewById(R.id.playerConsumerBackTextView);
        playerConsumerChannelTextView = findViewById(R.id.playerConsumerChannelTextView);
        playerConsumerProgramTextView = findViewById(R.id.playerConsumerProgramTextView);
        playerConsumerDescriptionTextView = findViewById(R.id.playerConsumerDescriptionTextView);
        playerConsumerStatusTextView = findViewById(R.id.playerConsumerStatusTextView);
        playerNativeProofControlsLayout = findViewById(R.id.playerNativeProofControlsLayout);
        playerLanLiveProofControlsLayout = findViewById(R.id.playerLanLiveProofControlsLayout);
        playerDataChannelProofControlsLayout = findViewById(R.id.playerDataChannelProofControlsLayout);
        playerSecondaryControlsLayout = findViewById(R.id.playerSecondaryControlsLayout);

        deviceId = stringExtra("org.soldetor.player.DEVICE_ID", "mock-device");
        deviceUuid = stringExtra("org.soldetor.player.DEVICE_UUID", "");
        deviceName = stringExtra("org.soldetor.player.DEVICE_NAME", "Device");
        channelId = stringExtra("org.soldetor.player.CHANNEL_ID", "mock-channel");
        deviceChannelUuid = stringExtra("org.soldetor.player.DEVICE_CHANNEL_UUID", "");
        channelNumber = stringExtra("org.soldetor.player.CHANNEL_NUMBER", "");
        channelName = stringExtra("org.soldetor.player.CHANNEL_NAME", "Channel");
        tvhChannelUuid = stringExtra("org.soldetor.player.TVH_CHANNEL_UUID", "");
        channelIsMock = getIntent().getBooleanExtra("org.soldetor.player.CHANNEL_IS_MOCK", false);
        canonicalChannelId = stringExtra("org.soldetor.player.CANONICAL_CHANNEL_ID", "");
        canonicalStateCode = stringExtra("org.soldetor.player.CANONICAL_STATE_CODE", "");
        // The value is trimmed first, so an id of only whitespace counts as absent and keeps
        // device mode.
        canonicalPlaybackMode = !canonicalChannelId.trim().isEmpty();
        if (canonicalPlaybackMode) {
            // The server picks the source device; any device identity from the intent is dropped.
            deviceId = "";
            deviceUuid = "";
            deviceName = "Server-selected source";
            channelId = "";
            deviceChannelUuid = "";
            tvhChannelUuid = "";
            // A mock flag from the intent never applies in canonical mode, because the server
            // picks a real source.
            channelIsMock = false;
        }

        // These labels are set in code, so they replace whatever text the layout gives the
        // buttons.
        startStreamButton.setText("Start Controlled Stream");
        cleanupButton.setText("Stop/Cleanup");
        statsSnapshotButton.setText("Stats Snapshot");
        nativeProofButton.setText("Native Init Proof");
        pickMpegTsSampleButton.setText("Pick MPEG-TS Sample");
        playLanLiveProofButton.setText("LAN Live Stability Proof");
        directDataChannelProofButton.setText("DataChannel Handshake Proof");
        directDataChannelSampleButton.setText("DataChannel Sample/Live Proof");
        // The field may be missing from the layout, so it is null-checked here and again at each
        // later use.
        if (lanLiveUrlEditText != null) {
            lanLiveUrlEditText.setText("http://192.168.50.70:8090/phase22/live/thenest.ts");
        }
        copyDiagnosticsButton.setText("Copy Diagnostics");
        shareDiagnosticsButton.setText("Share Diagnostics");
        toggleDiagnosticsButton.setText("Hide Diagnostics");
        // In canonical mode deviceName has already been replaced above, so this shows the
        // server-selected label, not the intent's device name.
        overlayTextView.setText("Phase 22.6B DataChannel cache playback fix — " + deviceName + " — " + displayChannel());

        // Diagnostics are one key=value fact per line. Most are fixed strings; only the lines
        // built from fields reflect this session.
        appendDiagnostic("Player opened.");
        appendDiagnostic("phase=22.7B");
        appendDiagnostic("diagnostics_mode=android_webrtc_datachannel_live_loopback_r5c_mpeg2_software_decode_probe");
        appendDiagnostic("webrtc_fallback_preserved=true");
        appendDiagnostic("native_player_proof_available=true");
        appendDiagnostic("local_mpegts_file_playback_proof_available=true");
        appendDiagnostic("lan_live_passthrough_proof_available=true");
        appendDiagnostic("temporary_lan_cleartext_enabled=true");
        appendDiagnostic("lan_live_same_wifi_required=true");
        appendDiagnostic("lan_live_off_lan_failure_expected=true");
        appendDiagnostic("native_playback_keep_awake_fix_enabled=true");
        appendDiagnostic("datachannel_cache_playback_fix_enabled=true");
        appendDiagnostic("datachannel_live_progressive_playback_enabled=true");
        appendDiagnostic("datachannel_live_loopback_vlc_playback_enabled=true");
        appendDiagnostic("datachannel_live_loopback_bind_host=127.0.0.1");
        appendDiagnostic("datachannel_live_loopback_random_port=true");
        appendDiagnostic("datachannel_live_loopback_path_token_printed=false");
        appendDiagnostic("live_playback_mode_hides_debug_controls=true");
        appendDiagnostic("datachannel_live_progressive_playback_min_bytes=524288");
        appendDiagnostic("phase22_7b_r5b_restored_player_and_webrtc_512k_trigger=true");
        appendDiagnostic("phase22_7b_r5c_mpeg2_software_decode_probe=true");
        appendDiagnostic("datachannel_live_progress_notify_threshold_aligned_to_prebuffer=true");
        appendDiagnostic("datachannel_cache_playback_delay_ms=750");
        appendDiagnostic("datachannel_cache_playback_retry_after_ms=12000");
        appendDiagnostic("native_playback_status_interval_ms=10000");
        appendDiagnostic("native_player_proof_starts_stream=false");
        appendDiagnostic("direct_passthrough_server_request_enabled=true");
        appendDiagnostic("canonical_playback_mode=" + canonicalPlaybackMode);
        appendDiagnostic("canonical_channel_id=" + valueOrNull(canonicalChannelId));
        appendDiagnostic("canonical_state_code=" + valueOrNull(canonicalStateCode));
        appendDiagnostic("canonical_source_failover_enabled=" + canonicalPlaybackMode);
        appendDiagnostic("canonical_source_failover_max_attempts=8");
        appendDiagnostic("phase24_2e_lifecycle_reconnect_enabled=" + canonicalPlaybackMode);
        appendDiagnostic("phase24_2e_pause_grace_ms=1500");
        appendDiagnostic("phase24_2e_background_releases_stream=true");
        appendDiagnostic("phase24_2e_foreground_reconnect_same_canonical_channel=true");
        appendDiagnostic("phase24_2e_network_change_reconnect=true");
        appendDiagnostic("phase24_2e_phone_state_permission_required=false");
        // Device identity is logged only in device mode. In canonical mode those fields were
        // blanked above, so logging them would show only empty values.
        if (!canonicalPlaybackMode) {
            appendDiagnostic("device_id=" + valueOrNull(deviceId));
            appendDiagnostic("device_uuid=" + valueOrNull(deviceUuid));
            appendDiagnostic("device_name=" + deviceName);
            appendDiagnostic("device_channel_id=" + valueOrNull(channelId));
            appendDiagnostic("device_channel_uuid=" + valueOrNull(deviceChannelUuid));
        } else {
            appendDiagnostic("source_device_identity_known_by_android=false");
        }
        appendDiagnostic("channel=" + displayChannel());
        appendDiagnostic("tvh_channel_uuid=" + valueOrNull(tvhChannelUuid));
        appendDiagnostic("channel_is_mock=" + channelIsMock);
        appendDiagnostic("server_stream_started=false");
        appendDiagnostic("controlled_stream_button_required=true");
        appendDiagnostic("stats_snapshot_button_available=true");
        appendDiagnostic("copy_diagnostics_button_available=true");
        appendDiagnostic("share_diagnostics_button_available=true");
        appendDiagnostic("hide_diagnostics_button_available=true");
        appendDiagnostic("native_player_proof_button_available=true");
        appendDiagnostic("pick_mpegts_sample_button_available=true");
        appendDiagnostic("lan_live_proof_button_available=true");
        // True only when the field exists and holds non-empty text. A missing view or a cleared
        // field both give false.
        appendDiagnostic("lan_live_url_default_present=" + (lanLiveUrlEditText != null && lanLiveUrlEditText.getText() != null && lanLiveUrlEditText.getText().length() > 0));
        appendDiagnostic("direct_datachannel_proof_button_available=true");
        appendDiagnostic("direct_datachannel_sample_button_available=true");
        appendDiagnostic("direct_datachannel_sample_starts_tvheadend_stream=false");
        appendDiagnostic("direct_datachannel_sample_uses_ffmpeg=false");
        appendDiagnostic("direct_datachannel_sample_source=pi_cached_mpegts_sample");
        appendDiagnostic("direct_datachannel_handshake_starts_tvheadend_stream=false");
        appendDiagnostic("direct_datachannel_handshake_uses_ffmpeg=false");
        appendDiagnostic("direct_datachannel_selected_transport_expected=webrtc_datachannel_mpegts");
        appendDiagnostic("periodic_stats_after_answer=true interval_ms=5000");
        appendDiagnostic("periodic_stats_stop_after_datachannel_sample_complete=true");
        appendDiagnostic("tvheadend_url_known_by_android=false");
        appendDiagnostic("tvheadend_credentials_known_by_android=false");
        appendDiagnostic("sdp_printed=false token_printed=false ice_candidate_contents_printed=false");
        appendDiagnostic("keep_screen_awake_supported=true while_stream_active=true");

        // The client is built once from the server URL and session marker stored at creation time.
        apiClient = new SoldeTorApiClient(AppPrefs.getServerUrl(this), AppPrefs.getSessionMarker(this));

        // The network callback is registered only in canonical mode. It is what later restarts a
        // stream that was deferred for lack of network.
        if (canonicalPlaybackMode) {
            registerDefaultNetworkCallback();
        }

        // Both players are created before any click handler is wired below, so the handlers never
        // see a null player.
        webRtcPlayer = new WebRtcPlayer(this);
        webRtcPlayer.initialize(remoteRenderer, new WebRtcPlayer.Listener() {
            @Override public void onDiagnostic(String line) { appendDiagnostic(line); }

            @Override
            public void onConnectionStateChanged(String state) {
                phase24FlowTrace("connection_state=" + valueOrNull(state));
                appendDiagnostic("connection_state_timeline=" + valueOrNull(state));
                overlayTextView.setText("WebRTC state: " + state + " — " + displayChannel());
                // Upper-cased with Locale.US so the match below does not depend on the device
                // locale. A null state becomes "" and never matches.
                String normalized = state == null ? "" : state.trim().toUpperCase(Locale.US);
                // Only fail over to another source before any media has arrived.
                if (canonicalPlaybackMode
                        && !canonicalMediaBytesSeen
                        && !canonicalFailoverInProgress
                        && !stopRequested
                        && normalized.contains("FAILED")) {
                    attemptCanonicalSourceFailover("webrtc_connection_failed", normalized);
                }
            }

            @Override
            public void onRemoteVideoTrack() {
                // Zero means not yet seen, so only the first track after a start is timed. Later
                // tracks only update the overlay and log.
                if (firstRemoteVideoTrackMs == 0L) {
                    firstRemoteVideoTrackMs = nowMs();
                    appendTiming("time_to_first_remote_video_track_ms", streamStartMs, firstRemoteVideoTrackMs);
                    appendTiming("time_remote_description_to_track_ms", remoteDescriptionAppliedMs, firstRemoteVideoTrackMs);
                }
                overlayTextView.setText("Remote video track attached — " + displayChannel());
                appendDiagnostic("remote_video_track_seen=true");
            }

            @Override
            public void onRemoteDescriptionSet() {
                phase24FlowTrace("remote_description_callback=PASS");
                // Unlike the first-track and first-frame guards, this is overwritten on every
                // callback, so later timings measure from the most recent remote description.
                remoteDescriptionAppliedMs = nowMs();
                appendTiming("time_to_set_remote_description_ms", remoteDescriptionApplyStartMs, remoteDescriptionAppliedMs);
                appendTiming("time_from_start_to_remote_description_set_ms", streamStartMs, remoteDescriptionAppliedMs);
            }

            @Override
            public void onFirstFrameRendered() {
                // Guarded like the first track: only the first rendered frame gets timings. The
                // track-to-frame timing uses whatever firstRemoteVideoTrackMs holds, including 0
                // if no track was recorded.
                if (firstRenderedFrameMs == 0L) {
                    firstRenderedFrameMs = nowMs();
                    appendTiming("time_to_first_rendered_frame_ms", streamStartMs, firstRenderedFrameMs);
                    appendTiming("time_track_to_first_rendered_frame_ms", firstRemoteVideoTrackMs, firstRenderedFrameMs);
                }
                appendDiagnostic("first_rendered_frame_seen=true");
            }

            @Override
            public void onStatsReport(String report) {
                appendDiagnostic(report);
                phase24LogSafeStats(report);
            }

            @Override
            public void onLocalOfferCreated(String sdp) {
                // Only the SDP length and whether it has a candidate line are logged; the SDP text
                // itself is never printed.
                int sdpLength = sdp == null ? 0 : sdp.length();
                phase24FlowTrace("local_offer_callback=YES sdp_length=" + sdpLength + " sdp_printed=false");
                localOfferCreatedMs = nowMs();
                appendDiagnostic("controlled_offer_callback_received=true");
                appendTiming("time_to_create_offer_ms", offerCreateStartMs, localOfferCreatedMs);
                appendTiming("time_from_start_to_offer_ready_ms", streamStartMs, localOfferCreatedMs);
                appendDiagnostic("offer_sdp_length=" + (sdp == null ? 0 : sdp.length()));
                // Candidates are expected inside the offer rather than trickled, so this shows
                // whether gathering finished before the offer was sent.
                appendDiagnostic("offer_has_candidate=" + (sdp != null && sdp.contains("a=candidate")));
                appendDiagnostic("offer_sdp_printed=false");
                // The offer goes to the server only after its timings are recorded; a null sdp is
                // passed through unchanged.
                sendOfferToServer(sdp);
            }

            @Override
            public void onLocalIceCandidate(IceCandidate candidate) {
                // A null candidate is logged and otherwise ignored.
                if (candidate == null) {
                    appendDiagnostic("local_ice_candidate_created=true candidate_object=NULL candidate_contents_printed=false");
                    return;
                }
                // Only the media id and line index are logged, never the candidate string.
                // Candidates are not posted one by one; they must travel inside the offer SDP.
                appendDiagnostic("local_ice_candidate_created=true sdpMid=" + valueOrNull(candidate.sdpMid)
                        + " sdpMLineIndex=" + candidate.sdpMLineIndex
                        + " candidate_contents_printed=false");
                appendDiagnostic("local_ice_candidate_trickle_posted=false offer_sdp_bundle_expected=true");
            }

            @Override public void onDataChannelState(String state) { handleDataChannelState(state); }

            @Override public void onDataChannelMessage(String summary) { handleDataChannelMessage(summary); }

            @Override public void onDataChannelFileTransferEvent(String summary) { handleDataChannelFileTransferEvent(summary); }

            @Override public void onDataChannelMpegTsSampleComplete(File sampleFile, long bytesReceived, int chunkCount) { handleDataChannelMpegTsSampleComplete(sampleFile, bytesReceived, chunkCount); }

            @Override public void onDataChannelMpegTsLiveProgress(File sampleFile, long bytesReceived, int chunkCount, boolean endSeen) { handleDataChannelMpegTsLiveProgress(sampleFile, bytesReceived, chunkCount, endSeen); }

            @Override public void onDataChannelMpegTsLiveChunk(byte[] data, long totalBytesReceived, int chunkCount) { handleDataChannelMpegTsLiveChunk(data, totalBytesReceived, chunkCount); }
        });

        vlcPassThroughPlayer = new VlcPassThroughPlayer(this);

        startStreamButton.setOnClickListener(v -> startControlledStream());
        nativeProofButton.setOnClickListener(v -> runNativePlayerProof());
        pickMpegTsSampleButton.setOnClickListener(v -> pickMpegTsSampleFile());
        playLanLiveProofButton.setOnClickListener(v -> playLanLiveProof());
        directDataChannelProofButton.setOnClickListener(v -> startDirectDataChannelHandshakeProof());
        directDataChannelSampleButton.setOnClickListener(v -> startDirectDataChannelMpegTsSampleProof());
        cleanupButton.setOnClickListener(v -> stopAndCleanup("android_stop_cleanup_button"));
        statsSnapshotButton.setOnClickListener(v -> requestStatsSnapshot("manual_button"));
        copyDiagnosticsButton.setOnClickListener(v -> copyDiagnosticsToClipboard());
        shareDiagnosticsButton.setOnClickListener(v -> shareDiagnostics());
        toggleDiagnosticsButton.setOnClickListener(v -> toggleDiagnosticsPanel());
        backButton.setOnClickListener(v -> leavePlayer("android_back_button"));
        // These consumer-overlay views are optional in the layout, so each listener is attached
        // only if its view exists.
        if (playerVideoTapSurface != null) playerVideoTapSurface.setOnClickListener(v -> toggleCanonicalOverlay());
        if (playerConsumerOverlay != null) playerConsumerOverlay.setOnClickListener(v -> hideCanonicalOverlay());
        if (playerConsumerBackTextView != null) playerConsumerBackTextView.setOnClickListener(v -> leavePlayer("android_consumer_overlay_back"));
        // Tapping the status line asks for the next source by hand, with a reason tag separate
        // from automatic failover.
        if (playerConsumerStatusTextView != null) playerConsumerStatusTextView.setOnClickListener(v -> requestManualCanonicalNextSource("phone_status_tap"));

        // Canonical startup order: apply chrome and insets, go fullscreen, show the overlay and
        // guide, then start or defer the stream.
        if (canonicalPlaybackMode) {
            phase24FlowTrace("canonical_player_open=YES channel=" + safePublicChannelLabel());
            applyCanonicalPlayerChrome();
            installCanonicalOverlayInsets();
            applyCanonicalFullscreen();
            showCanonicalOverlay();
            refreshCanonicalGuide();
            if (isUsableNetworkAvailable()) {
                showCanonicalStatus("Connecting...", true);
                overlayTextView.setText("Connecting — " + displayChannel());
                // Posted rather than called, so the stream starts on the main thread after
                // onCreate returns and the views above are set up.
                mainHandler.post(this::startDirectDataChannelMpegTsSampleProof);
            } else {
                // Defer the stream start until the network callback reports connectivity.
                networkRestartPending = true;
                // Both flags are set, so either the network callback or a later lifecycle resume
                // can start the deferred stream.
                lifecycleRestartPending = true;
                showCanonicalStatus("Waiting for network...", true);
                overlayTextView.setText("Waiting for network — " + displayChannel());
            }
        }
    }

}
