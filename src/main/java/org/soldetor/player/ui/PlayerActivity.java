/*
 * Runs one playback screen that either plays a server-chosen canonical channel or offers manual
 * diagnostic proofs, and writes each step into an on-screen diagnostics log. A start asks the API
 * for a stream session, has WebRtcPlayer build an offer, posts it, and polls signaling every 2 s
 * for the answer. MPEG-TS then arrives over a DataChannel and is fed through a local loopback
 * server into libVLC. In canonical mode, a failure before the first media bytes triggers failover
 * to another source, and pause, stop or network loss tear the stream down and later recreate the
 * activity. Shared state lives in fields and is driven through one main-thread Handler.
 */
package org.soldetor.player.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.json.JSONObject;
import org.soldetor.player.R;
import org.soldetor.player.api.ApiCallback;
import org.soldetor.player.api.SoldeTorApiClient;
import org.soldetor.player.model.CanonicalChannel;
import org.soldetor.player.nativeplayer.DataChannelLoopbackTsServer;
import org.soldetor.player.nativeplayer.VlcPassThroughPlayer;
import org.soldetor.player.util.AppPrefs;
import org.soldetor.player.webrtc.WebRtcPlayer;
import org.videolan.libvlc.util.VLCVideoLayout;
import org.webrtc.IceCandidate;
import org.webrtc.SurfaceViewRenderer;

public class PlayerActivity extends Activity {

    /**
     * Period of nativePlaybackStatusRunnable. With the 12 s cache retry threshold, the first tick
     * at about 10 s is too early, so a retry can first fire on the second tick, at about 20 s of
     * playback.
     */
    private static final long NATIVE_PLAYBACK_STATUS_INTERVAL_MS = 10_000L;
    /**
     * Spacing of periodic stats snapshots. startPeriodicStats waits one full interval before the
     * first periodic snapshot, because the answer_applied snapshot is requested right away.
     */
    private static final long STATS_SNAPSHOT_INTERVAL_MS = 5_000L;
    /**
     * Minimum playback time without any video output before maybeRetryDataChannelCachePlayback
     * replays the cached sample once.
     */
    private static final long DATACHANNEL_CACHE_PLAYBACK_RETRY_AFTER_MS = 12_000L;
    /**
     * Pause between a DataChannel step and the libVLC start from a cache file, used for both the
     * first sample playback and the completed-cache retry after a live stream without video
     * output.
     */
    private static final long DATACHANNEL_CACHE_PLAYBACK_DELAY_MS = 750L;
    /**
     * 524,288 bytes is 512 KiB. Live playback through the loopback server starts only once this
     * many bytes have arrived, unless the end of the stream is seen first, in which case it starts
     * with whatever arrived.
     */
    private static final long DATACHANNEL_LIVE_PROGRESSIVE_PLAYBACK_MIN_BYTES = 524_288L;

    /**
     * Delay between signaling polls. With MAX_SIGNALING_POLLS at 45, the wait for an answer lasts
     * about 45 × 2 s = 90 s after the offer post, plus the time each poll request takes.
     */
    private static final long SIGNALING_POLL_DELAY_MS = 2_000L;

    /**
     * How long onPause waits for onResume before lifecyclePauseGuardRunnable tears playback down;
     * a pause shorter than this, such as a brief system dialog, leaves the stream running.
     */
    private static final long LIFECYCLE_PAUSE_GRACE_MS = 1_500L;
    /**
     * Delay between a usable network being seen and recreate() being called, applied by
     * networkReconnectRunnable when it posts lifecycleReconnectRunnable.
     */
    private static final long LIFECYCLE_RECONNECT_DELAY_MS = 750L;
    /**
     * Retry period of the network check while a restart is pending and no usable network is
     * available.
     */
    private static final long NETWORK_RECONNECT_RETRY_MS = 1_000L;

    /**
     * Pause between ending a failed session and requesting a session from the next source.
     */
    private static final long CANONICAL_FAILOVER_RETRY_DELAY_MS = 350L;
    /**
     * Hard limit on failed sessions in one failover chain, applied even when the server reports a
     * larger or unknown eligible source count.
     */
    private static final int MAX_CANONICAL_SOURCE_ATTEMPTS = 8;

    /**
     * Polls allowed before the answer wait times out; pollForAnswer compares the incremented
     * counter with this, so the 46th call is the one that times out.
     */
    private static final int MAX_SIGNALING_POLLS = 45;

    private static final String DEFAULT_LAN_LIVE_URL = "http://203.0.113.70:8090/phase22/live/channel.ts";

    /**
     * Logcat tag for traceFlow lines, which are written only in canonical mode.
     */
    private static final String FLOW_LOG_TAG = "LTS24FLOW";
    /**
     * Logcat tag for the filtered stats lines from logSafeStats, also limited to canonical mode.
     */
    private static final String STATS_LOG_TAG = "LTS24STATS";

    /**
     * Channel and device identity from the intent extras. In canonical mode onCreate blanks the
     * device fields and channelId, and refreshCanonicalGuide may later replace channelNumber and
     * channelName with the guide's values.
     */
    private String channelId;
    private String channelName;
    private String channelNumber;
    private boolean channelIsMock;
    private String tvhChannelUuid;
    private String deviceId;
    private String deviceName;
    private String deviceUuid;
    private String deviceChannelUuid;

    /**
     * Created once in onCreate with the stored server URL and session marker; every session,
     * signaling, end and guide call goes through it.
     */
    private SoldeTorApiClient apiClient;

    private SurfaceViewRenderer remoteRenderer;
    private VLCVideoLayout nativeVlcVideoLayout;

    /**
     * Owns the peer connection and DataChannel; its Listener callbacks in onCreate feed the
     * handle* methods of this class.
     */
    private WebRtcPlayer webRtcPlayer;
    /**
     * libVLC wrapper used by the proofs and by DataChannel playback; ensureNativePlayerInitialized
     * creates it again if it is null.
     */
    private VlcPassThroughPlayer vlcPassThroughPlayer;
    /**
     * Local loopback HTTP source that libVLC reads live MPEG-TS from. The field is null whenever
     * the server was stopped, and ensureDataChannelLoopbackServerStarted builds a new one on
     * demand.
     */
    private DataChannelLoopbackTsServer dataChannelLoopbackTsServer;

    private TextView overlayTextView;
    private TextView diagnosticsTextView;
    private ScrollView diagnosticsScrollView;
    private EditText lanLiveUrlEditText;

    private Button backButton;
    private Button cleanupButton;
    private Button copyDiagnosticsButton;
    private Button shareDiagnosticsButton;
    private Button toggleDiagnosticsButton;
    private Button startStreamButton;
    private Button statsSnapshotButton;
    private Button nativeProofButton;
    private Button playLanLiveProofButton;
    private Button pickMpegTsSampleButton;
    private Button directDataChannelProofButton;
    private Button directDataChannelSampleButton;

    /**
     * A non-blank value here switches the whole screen into canonical playback mode in onCreate.
     */
    private String canonicalChannelId;
    private String canonicalStateCode;
    private boolean canonicalPlaybackMode;
    private boolean canonicalGuideLoaded;
    /**
     * Set by the first non-empty live chunk of the current source. While false, connection
     * failures may trigger automatic failover; once true, automatic failover is off and the manual
     * Next Source tap becomes possible. Each new source attempt clears it.
     */
    private boolean canonicalMediaBytesSeen;
    private boolean canonicalOverlayVisible;
    /**
     * True from the moment a failover or manual source switch begins until the next attempt starts
     * or the chain gives up; it makes repeated failure reports count as duplicates.
     */
    private boolean canonicalFailoverInProgress;
    /**
     * Source counts from the latest canonical session result. An eligible count of 0 means
     * unknown, and the exhaustion checks then fall back to the remaining count or the attempt cap.
     */
    private int canonicalEligibleSourceCount;
    private int canonicalRemainingCandidateCount;
    private int canonicalSelectionAttempt;
    /**
     * Session UUIDs of sources that failed or were left manually in this screen instance. A copy
     * is sent with each canonical session request so the server excludes them; its size also
     * drives the exhaustion checks.
     */
    private final List<String> canonicalFailedSessionUuids = new ArrayList<>();

    private ConnectivityManager connectivityManager;
    /**
     * Held so the same callback object can be passed to unregisterNetworkCallback in onDestroy.
     */
    private ConnectivityManager.NetworkCallback defaultNetworkCallback;
    private boolean defaultNetworkCallbackRegistered;
    /**
     * Mirrors whether FLAG_KEEP_SCREEN_ON is set, so setKeepScreenAwake changes the window only on
     * a real transition.
     */
    private boolean keepScreenAwakeEnabled;

    /**
     * Set in onStart and onResume, cleared in onStop and onPause; the reconnect runnables act only
     * while both are true.
     */
    private boolean activityStarted;
    private boolean activityResumed;
    private boolean destroyed;
    /**
     * Set once by leavePlayer; from then on every lifecycle, network and failover path stands
     * down.
     */
    private boolean userExitRequested;
    /**
     * True once an end request was sent for the current session, and also during failover and
     * source switching, where it makes live chunks be dropped and repeated failure reports count
     * as duplicates.
     */
    private boolean stopRequested;
    /**
     * Set right before recreate(), so no runnable or callback of this instance starts new work
     * while the activity is being rebuilt.
     */
    private boolean lifecycleRecreateInProgress;
    /**
     * Pending flags for a restart after backgrounding and after network loss. While either is set,
     * late API callbacks are treated as stale and networkReconnectRunnable keeps checking for a
     * usable network.
     */
    private boolean lifecycleRestartPending;
    private boolean networkRestartPending;

    /**
     * True from the session request until the session is authorized or fails; together with a
     * non-empty currentStreamSessionUuid it blocks a second start.
     */
    private boolean streamSessionRequested;
    private boolean offerPosted;
    private boolean answerApplied;
    private int signalingPollCount;
    /**
     * Empty string, never null here, when no session is held; most guards trim it and test for
     * empty.
     */
    private String currentStreamSessionUuid = "";

    /**
     * Elapsed-realtime marks of each start step. 0 means the step was not reached, and
     * appendTiming then reports the span as UNAVAILABLE.
     */
    private long streamStartMs;
    private long requestSessionStartMs;
    private long requestSessionDoneMs;
    private long offerCreateStartMs;
    private long localOfferCreatedMs;
    private long offerPostStartMs;
    private long offerPostDoneMs;
    private long answerReceivedMs;
    private long remoteDescriptionApplyStartMs;
    private long remoteDescriptionAppliedMs;
    private long firstRemoteVideoTrackMs;
    private long firstRenderedFrameMs;
    private long cleanupStartMs;
    private long streamEndRequestStartMs;

    /**
     * State of the current libVLC playback: whether it runs, its kind label, its last reported
     * state, whether a video output was seen, and its start time.
     */
    private boolean nativePlaybackActive;
    private boolean nativePlaybackHadVout;
    private long nativePlaybackStartMs;

    private String nativePlaybackKind = "none";
    private String nativePlaybackLastState = "idle";
    private boolean livePlaybackModeActive;
    /**
     * Set by the graceful stop after libVLC ended a live stream early; while true, live chunks are
     * dropped and the stop is not sent twice.
     */
    private boolean liveStopSentForNativeEnd;
    /**
     * Cache file that the one-time replay retry reads from: the sample playback copy or the
     * completed live cache file.
     */
    private File lastDataChannelNativePlaybackFile;
    /**
     * Limits the cache replay to one try per playback, either the sample retry or the live
     * no-video retry.
     */
    private boolean dataChannelNativePlaybackRetryAttempted;

    private boolean directDataChannelProofActive;
    private boolean directDataChannelSampleProofActive;
    private boolean directDataChannelOpenSeen;
    private boolean directDataChannelPongSeen;
    private boolean directDataChannelSampleCompleteSeen;
    private boolean directDataChannelLivePlaybackStarted;

    /**
     * Unbounded text of all diagnostics lines; appendDiagnostic rewrites the whole text view from
     * it on each new line.
     */
    private final StringBuilder diagnostics = new StringBuilder();
    private boolean diagnosticsVisible = true;

    private View playerConsumerOverlay;
    private TextView playerConsumerChannelTextView;
    private TextView playerConsumerProgramTextView;
    private TextView playerConsumerDescriptionTextView;
    private TextView playerConsumerStatusTextView;
    private TextView playerConsumerBackTextView;

    private View playerVideoTapSurface;

    /**
     * Main-looper handler for every delayed step in this class, so they run on the UI thread and
     * onDestroy can cancel each by its runnable.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Restarts canonical playback if the activity stayed paused past the grace period.
    private final Runnable lifecyclePauseGuardRunnable = new Runnable() {
        @Override
        public void run() {
            if (!canonicalPlaybackMode
                    || destroyed
                    || userExitRequested
                    || lifecycleRecreateInProgress
                    || activityResumed
                    || isFinishing()) {
                return;
            }

            prepareCanonicalLifecycleRestart("pause_grace_expired");
        }
    };

    /**
     * Last stage of a canonical reconnect: recreates the activity once it is started, resumed and
     * online, so onCreate starts a fresh session for the same canonical channel.
     */
    private final Runnable lifecycleReconnectRunnable = new Runnable() {
        @Override
        public void run() {
            if (!canonicalPlaybackMode
                    || destroyed
                    || userExitRequested
                    || lifecycleRecreateInProgress
                    || isFinishing()) {
                return;
            }

            // A reconnect waits for a visible, resumed activity; onResume schedules the check
            // again in that case.
            if (!activityStarted || !activityResumed) {
                return;
            }

            // Without a usable network the recreate is postponed and networkReconnectRunnable
            // keeps checking every second.
            if (!isUsableNetworkAvailable()) {
                networkRestartPending = true;
                if (overlayTextView != null) {
                    overlayTextView.setText("Waiting for network — " + displayChannel());
                }
                scheduleNetworkReconnectCheck(NETWORK_RECONNECT_RETRY_MS);
                return;
            }

            lifecycleRestartPending = false;
            networkRestartPending = false;
            // Set before recreate(), so late callbacks, failovers and further reconnect checks of
            // this instance stop acting.
            lifecycleRecreateInProgress = true;
            traceFlow("lifecycle_recreate_for_reconnect=YES source_identity_printed=false");
            appendDiagnostic("phase24_2e_lifecycle_recreate_for_reconnect=true");
            if (overlayTextView != null) {
                overlayTextView.setText("Reconnecting — " + displayChannel());
            }
            recreate();
        }
    };

    /**
     * Checks for a usable network while a restart is pending. Once one is available it hands over
     * to lifecycleReconnectRunnable after 750 ms; otherwise it reposts itself every second.
     */
    private final Runnable networkReconnectRunnable = new Runnable() {
        @Override
        public void run() {
            if (!canonicalPlaybackMode
                    || destroyed
                    || userExitRequested
                    || lifecycleRecreateInProgress
                    || isFinishing()) {
                return;
            }

            // Nothing to do when neither restart kind is pending, for example after a reconnect
            // already cleared the flags.
            if (!networkRestartPending && !lifecycleRestartPending) {
                return;
            }

            if (!activityStarted || !activityResumed) {
                return;
            }

            if (isUsableNetworkAvailable()) {
                // Removing first keeps at most one reconnect queued when this check runs several
                // times.
                mainHandler.removeCallbacks(lifecycleReconnectRunnable);
                mainHandler.postDelayed(lifecycleReconnectRunnable, LIFECYCLE_RECONNECT_DELAY_MS);
                return;
            }

            if (overlayTextView != null) {
                overlayTextView.setText("Waiting for network — " + displayChannel());
            }
            mainHandler.postDelayed(this, NETWORK_RECONNECT_RETRY_MS);
        }
    };
    private String canonicalProgramTitle = "";

    private String canonicalProgramDescription = "";

    private String canonicalProgramEndUtc = "";
    /**
     * Posted by showCanonicalOverlay to hide the overlay after CANONICAL_OVERLAY_VISIBLE_MS.
     */
    private final Runnable canonicalOverlayHideRunnable = new Runnable() {
        @Override
        public void run() {
            hideCanonicalOverlay();
        }
    };

    private View playerPrimaryControlsLayout;
    private View playerSecondaryControlsLayout;
    private View playerLanLiveProofControlsLayout;
    private View playerNativeProofControlsLayout;
    private View playerDataChannelProofControlsLayout;

    /**
     * Posted by scheduleNextPoll; kept in a field so each scheduling first removes the earlier
     * post and only one poll is queued.
     */
    private final Runnable signalingPollRunnable = new Runnable() {
        @Override
        public void run() {
            pollForAnswer();
        }
    };

    /**
     * Requests a stats snapshot every 5 s after the answer is applied, stopping on its own once
     * the activity is destroyed, an end was requested or no session is held.
     */
    private final Runnable statsSnapshotRunnable = new Runnable() {
        @Override
        public void run() {
            // These conditions end the loop without a stopPeriodicStats call.
            if (destroyed || stopRequested || currentStreamSessionUuid.trim().isEmpty()) {
                return;
            }

            requestStatsSnapshot("periodic");

            mainHandler.postDelayed(this, STATS_SNAPSHOT_INTERVAL_MS);
        }
    };

    /**
     * Logs native playback state every 10 s while playback is active and gives the cache retry a
     * chance to run; it stops rescheduling once nativePlaybackActive turns false.
     */
    private final Runnable nativePlaybackStatusRunnable = new Runnable() {
        @Override
        public void run() {
            if (destroyed || !nativePlaybackActive) {
                return;
            }

            // -1 marks an unknown start time. For example, a start at 5,000 and a tick at 25,000
            // give 20,000 ms, past the 12 s retry threshold.
            long elapsedMs = nativePlaybackStartMs > 0L ? (nowMs() - nativePlaybackStartMs) : -1L;

            appendDiagnostic(
                    "native_playback_status"
                            + " kind=" + valueOrNull(nativePlaybackKind)
                            + " elapsed_ms=" + elapsedMs
                            + " state=" + valueOrNull(nativePlaybackLastState)
                            + " vout_seen=" + nativePlaybackHadVout
                            + " keep_screen_awake_enabled=" + keepScreenAwakeEnabled
            );

            maybeRetryDataChannelCachePlayback(elapsedMs);

            mainHandler.postDelayed(this, NATIVE_PLAYBACK_STATUS_INTERVAL_MS);
        }
    };

    /**
     * Request code that onActivityResult uses to pick out the MPEG-TS picker result from other
     * results.
     */
    private static final int PICK_MPEGTS_SAMPLE_REQUEST_CODE = 2203;
    /**
     * Auto-hide delay of the consumer overlay; each showCanonicalOverlay call restarts it.
     */
    private static final long CANONICAL_OVERLAY_VISIBLE_MS = 4000L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views are looked up right after the layout is set; later code null-checks many of them,
        // so the layout may omit optional ones.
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

        // stringExtra falls back when an extra is missing or blank, so for example an empty
        // channel number stays "" and displayChannel shows only the name.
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
        // Canonical mode depends only on a non-blank canonical channel id; the other canonical
        // extras do not decide it.
        canonicalPlaybackMode = !canonicalChannelId.trim().isEmpty();
        if (canonicalPlaybackMode) {
            // The server picks the source device; any device identity from the intent is dropped.
            deviceId = "";
            deviceUuid = "";
            deviceName = "Server-selected source";
            channelId = "";
            deviceChannelUuid = "";
            tvhChannelUuid = "";
            channelIsMock = false;
        }

        startStreamButton.setText("Start Controlled Stream");
        cleanupButton.setText("Stop/Cleanup");
        statsSnapshotButton.setText("Stats Snapshot");
        nativeProofButton.setText("Native Init Proof");
        pickMpegTsSampleButton.setText("Pick MPEG-TS Sample");
        playLanLiveProofButton.setText("LAN Live Stability Proof");
        directDataChannelProofButton.setText("DataChannel Handshake Proof");
        directDataChannelSampleButton.setText("DataChannel Sample/Live Proof");
        if (lanLiveUrlEditText != null) {
            lanLiveUrlEditText.setText("http://192.168.50.70:8090/phase22/live/thenest.ts");
        }
        copyDiagnosticsButton.setText("Copy Diagnostics");
        shareDiagnosticsButton.setText("Share Diagnostics");
        toggleDiagnosticsButton.setText("Hide Diagnostics");
        // The title written here is hidden again in canonical mode by applyCanonicalPlayerChrome.
        overlayTextView.setText("Phase 22.6B DataChannel cache playback fix — " + deviceName + " — " + displayChannel());

        // The startup lines below are fixed configuration flags written once into the log; they
        // record settings and the channel identity, not results of checks.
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
        // In canonical mode the device fields were blanked above, so only a marker line is logged
        // instead of them.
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

        // The server URL and session marker are read once here, so a later change in AppPrefs
        // reaches only a new activity instance.
        apiClient = new SoldeTorApiClient(AppPrefs.getServerUrl(this), AppPrefs.getSessionMarker(this));

        if (canonicalPlaybackMode) {
            // Only canonical mode watches the default network, since only it reconnects on network
            // changes.
            registerDefaultNetworkCallback();
        }

        // The listener below is the single entry point for WebRTC events; timing fields recorded
        // here feed appendTiming spans measured from streamStartMs.
        webRtcPlayer = new WebRtcPlayer(this);
        webRtcPlayer.initialize(remoteRenderer, new WebRtcPlayer.Listener() {
            @Override public void onDiagnostic(String line) { appendDiagnostic(line); }

            @Override
            public void onConnectionStateChanged(String state) {
                traceFlow("connection_state=" + valueOrNull(state));
                appendDiagnostic("connection_state_timeline=" + valueOrNull(state));
                // Trimmed and upper-cased with Locale.US, so the CLOSED and FAILED checks do not
                // depend on case or the device locale.
                String normalized = state == null ? "" : state.trim().toUpperCase(Locale.US);
                // ICE is CLOSED only after this screen's own cleanup, whose outcome stays on the overlay.
                if (!normalized.endsWith("=CLOSED")) {
                    overlayTextView.setText("WebRTC state: " + state + " — " + displayChannel());
                }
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
                // Only the first track of a start records timing; resetPerformanceTimings clears
                // the mark for the next start.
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
                traceFlow("remote_description_callback=PASS");
                // Recorded on every call, so a repeated callback overwrites the earlier mark.
                remoteDescriptionAppliedMs = nowMs();
                appendTiming("time_to_set_remote_description_ms", remoteDescriptionApplyStartMs, remoteDescriptionAppliedMs);
                appendTiming("time_from_start_to_remote_description_set_ms", streamStartMs, remoteDescriptionAppliedMs);
            }

            @Override
            public void onFirstFrameRendered() {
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
                logSafeStats(report);
            }

            // Arrival of the local offer drives the next step: sendOfferToServer posts it if the
            // session and lifecycle still allow it.
            @Override
            public void onLocalOfferCreated(String sdp) {
                int sdpLength = sdp == null ? 0 : sdp.length();
                traceFlow("local_offer_callback=YES sdp_length=" + sdpLength + " sdp_printed=false");
                localOfferCreatedMs = nowMs();
                appendDiagnostic("controlled_offer_callback_received=true");
                appendTiming("time_to_create_offer_ms", offerCreateStartMs, localOfferCreatedMs);
                appendTiming("time_from_start_to_offer_ready_ms", streamStartMs, localOfferCreatedMs);
                appendDiagnostic("offer_sdp_length=" + sdpLength);
                // Whether ICE candidates are bundled into the offer SDP, since local candidates
                // are not sent separately.
                appendDiagnostic("offer_has_candidate=" + (sdp != null && sdp.contains("a=candidate")));
                appendDiagnostic("offer_sdp_printed=false");
                sendOfferToServer(sdp);
            }

            // Local candidates are only logged; the offer SDP is expected to carry them, and none
            // are posted to the signaling API.
            @Override
            public void onLocalIceCandidate(IceCandidate candidate) {
                if (candidate == null) {
                    appendDiagnostic("local_ice_candidate_created=true candidate_object=NULL candidate_contents_printed=false");
                    return;
                }
                appendDiagnostic("local_ice_candidate_created=true sdpMid=" + valueOrNull(candidate.sdpMid)
                        + " sdpMLineIndex=" + candidate.sdpMLineIndex
                        + " candidate_contents_printed=false");
                appendDiagnostic("local_ice_candidate_trickle_posted=false offer_sdp_bundle_expected=true");
            }

            // DataChannel events are forwarded to the handle* methods below, which run failover,
            // loopback feeding and libVLC starts.
            @Override public void onDataChannelState(String state) { handleDataChannelState(state); }

            @Override public void onDataChannelMessage(String summary) { handleDataChannelMessage(summary); }

            @Override public void onDataChannelFileTransferEvent(String summary) { handleDataChannelFileTransferEvent(summary); }

            @Override public void onDataChannelMpegTsSampleComplete(File sampleFile, long bytesReceived, int chunkCount) { handleDataChannelMpegTsSampleComplete(sampleFile, bytesReceived, chunkCount); }

            @Override public void onDataChannelMpegTsLiveProgress(File sampleFile, long bytesReceived, int chunkCount, boolean endSeen) { handleDataChannelMpegTsLiveProgress(sampleFile, bytesReceived, chunkCount, endSeen); }

            // Live chunks go through appendDiagnosticFromAnyThread in their handler, so this
            // callback may come from a non-UI thread.
            @Override public void onDataChannelMpegTsLiveChunk(byte[] data, long totalBytesReceived, int chunkCount) { handleDataChannelMpegTsLiveChunk(data, totalBytesReceived, chunkCount); }
        });

        // Created now but initialized later by ensureNativePlayerInitialized or
        // runNativePlayerProof.
        vlcPassThroughPlayer = new VlcPassThroughPlayer(this);

        // Manual buttons start the debug flows; in canonical mode these buttons are hidden, and
        // the tap surface and overlay views below are the only controls.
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
        if (playerVideoTapSurface != null) playerVideoTapSurface.setOnClickListener(v -> toggleCanonicalOverlay());
        if (playerConsumerOverlay != null) playerConsumerOverlay.setOnClickListener(v -> hideCanonicalOverlay());
        if (playerConsumerBackTextView != null) playerConsumerBackTextView.setOnClickListener(v -> leavePlayer("android_consumer_overlay_back"));
        // Tapping the status line asks for the next source; requestManualCanonicalNextSource
        // decides whether that is allowed now.
        if (playerConsumerStatusTextView != null) playerConsumerStatusTextView.setOnClickListener(v -> requestManualCanonicalNextSource("phone_status_tap"));

        // Canonical start order: hide the debug chrome, set up insets and fullscreen, show the
        // overlay, load the guide, then start the stream only if the network is usable.
        if (canonicalPlaybackMode) {
            traceFlow("canonical_player_open=YES channel=" + safePublicChannelLabel());
            applyCanonicalPlayerChrome();
            installCanonicalOverlayInsets();
            applyCanonicalFullscreen();
            showCanonicalOverlay();
            refreshCanonicalGuide();
            if (isUsableNetworkAvailable()) {
                showCanonicalStatus("Connecting...", true);
                overlayTextView.setText("Connecting — " + displayChannel());
                // Posted rather than called, so the stream start runs after onCreate returns.
                mainHandler.post(this::startDirectDataChannelMpegTsSampleProof);
            } else {
                // Defer the stream start until the network callback reports connectivity.
                networkRestartPending = true;
                lifecycleRestartPending = true;
                showCanonicalStatus("Waiting for network...", true);
                overlayTextView.setText("Waiting for network — " + displayChannel());
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Only recorded here; the pending restart is acted on in onResume.
        activityStarted = true;
        traceFlow("player_onStart=YES lifecycle_restart_pending="
                + lifecycleRestartPending + " network_restart_pending=" + networkRestartPending);
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityResumed = true;
        // Returning within the 1.5 s grace cancels the pause guard, so a short pause keeps the
        // stream running.
        mainHandler.removeCallbacks(lifecyclePauseGuardRunnable);
        traceFlow("player_onResume=YES lifecycle_restart_pending="
                + lifecycleRestartPending + " network_restart_pending=" + networkRestartPending);
        if (canonicalPlaybackMode) {
            applyCanonicalFullscreen();
            showCanonicalOverlay();
            // The guide is fetched again only if the earlier fetch has not finished or failed to
            // start.
            if (!canonicalGuideLoaded) refreshCanonicalGuide();
        }
        // A delay of 0 lets networkReconnectRunnable check right away and, once online, recreate
        // the activity 750 ms later.
        if (canonicalPlaybackMode && !userExitRequested && !lifecycleRecreateInProgress
                && (lifecycleRestartPending || networkRestartPending)) scheduleNetworkReconnectCheck(0L);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplied on regaining focus so the system bars stay hidden in canonical mode.
        if (hasFocus && canonicalPlaybackMode && !userExitRequested) applyCanonicalFullscreen();
    }

    @Override
    protected void onPause() {
        // Cleared before the guard is armed; the guard and the reconnect runnables test this flag.
        activityResumed = false;
        // The overlay auto-hide is cancelled while paused; onResume shows the overlay again, which
        // restarts the timer.
        mainHandler.removeCallbacks(canonicalOverlayHideRunnable);
        if (canonicalPlaybackMode && !destroyed && !userExitRequested && !lifecycleRecreateInProgress && !isFinishing()) {
            // Arm a guard that reacts if the activity does not come back soon after pausing.
            mainHandler.removeCallbacks(lifecyclePauseGuardRunnable);
            mainHandler.postDelayed(lifecyclePauseGuardRunnable, LIFECYCLE_PAUSE_GRACE_MS);
            traceFlow("player_onPause=YES lifecycle_pause_guard_armed=YES");
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Stopping goes straight to the restart preparation without waiting for the pause guard,
        // and a second call only repeats the cleanup.
        activityStarted = false;
        if (canonicalPlaybackMode && !destroyed && !userExitRequested && !lifecycleRecreateInProgress && !isFinishing()) {
            prepareCanonicalLifecycleRestart("activity_stopped");
        }
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // System back goes through leavePlayer so the server session is ended before finish().
        leavePlayer("android_system_back");
    }

    @Override
    protected void onDestroy() {
        traceFlow("player_onDestroy=YES stop_requested=" + stopRequested
                + " datachannel_open_seen=" + directDataChannelOpenSeen);
        // Set first, so callbacks arriving during and after teardown see the activity as
        // destroyed.
        destroyed = true;
        setKeepScreenAwake(false, "activity_destroyed");
        // Each delayed step posted on mainHandler is removed, so none runs on a destroyed
        // activity.
        mainHandler.removeCallbacks(signalingPollRunnable);
        mainHandler.removeCallbacks(statsSnapshotRunnable);
        mainHandler.removeCallbacks(nativePlaybackStatusRunnable);
        mainHandler.removeCallbacks(lifecyclePauseGuardRunnable);
        mainHandler.removeCallbacks(lifecycleReconnectRunnable);
        mainHandler.removeCallbacks(networkReconnectRunnable);
        mainHandler.removeCallbacks(canonicalOverlayHideRunnable);
        // The network callback must be unregistered before the activity goes away; the helper does
        // nothing if it was never registered.
        unregisterDefaultNetworkCallback();
        stopDataChannelLoopbackServer("activity_destroyed");
        nativePlaybackActive = false;
        // Ends the server session only when one is held and no end was requested yet, so a
        // stopAndCleanup before destroy does not send a second end.
        if (!currentStreamSessionUuid.trim().isEmpty() && !stopRequested) requestStreamEnd("android_activity_destroy");
        // Releasing the players comes last, after the session end request was issued.
        if (webRtcPlayer != null) webRtcPlayer.release();
        if (vlcPassThroughPlayer != null) vlcPassThroughPlayer.release();
        super.onDestroy();
    }

    /**
     * Initializes libVLC without starting any stream and reports the init result; its listener
     * only logs states and does not route them into handleNativePlayerState.
     */
    private void runNativePlayerProof() {
        appendDiagnostic("===== native_player_proof_requested =====");
        appendDiagnostic("phase=22.4B_android_libvlc_init_file_lan_live_stability_keepawake_proof");
        appendDiagnostic("requested_transport_changed=false");
        appendDiagnostic("requested_transport_still_webrtc_for_real_start=true");
        appendDiagnostic("server_db_writes=false");
        appendDiagnostic("pi_changes=false");
        appendDiagnostic("stream_started=false");
        appendDiagnostic("tvheadend_url_known_by_android=false");
        appendDiagnostic("tvheadend_credentials_known_by_android=false");
        overlayTextView.setText("Running native player init proof — no stream — " + displayChannel());

        if (vlcPassThroughPlayer == null) {
            appendDiagnostic("native_player_proof_failed=no_player_instance");
            overlayTextView.setText("Native player proof failed: no player instance — " + displayChannel());
            return;
        }

        // This listener differs from the one in ensureNativePlayerInitialized: it updates the
        // overlay only on init_proof_passed.
        vlcPassThroughPlayer.initialize(nativeVlcVideoLayout, new VlcPassThroughPlayer.Listener() {
            @Override
            public void onDiagnostic(String line) {
                appendDiagnostic(line);
            }

            @Override
            public void onNativePlayerState(String state) {
                appendDiagnostic("native_player_state=" + valueOrNull(state));
                if (state != null && state.contains("init_proof_passed")) {
                    overlayTextView.setText("Native player proof passed — no stream started — " + displayChannel());
                }
            }
        });
        vlcPassThroughPlayer.runNoStreamInitProof();
    }

    /**
     * Plays an HTTP MPEG-TS URL from the LAN field directly in libVLC, after validating the URL
     * against a fixed set of rules.
     */
    private void playLanLiveProof() {
        appendDiagnostic("===== phase22_4b_lan_live_passthrough_stability_requested =====");
        appendDiagnostic("phase=22.4B_android_lan_live_passthrough_stability_keepawake_proof");
        appendDiagnostic("android_changes=true");
        appendDiagnostic("server_changes=false");
        appendDiagnostic("server_db_writes=false");
        appendDiagnostic("pi_temporary_lan_test_server_required=true");
        appendDiagnostic("starts_live_stream=true");
        appendDiagnostic("uses_ffmpeg=false");
        appendDiagnostic("requested_transport_changed=false");
        appendDiagnostic("requested_transport_still_webrtc_for_server_stream_button=true");
        appendDiagnostic("tvheadend_url_known_by_android=false");
        appendDiagnostic("tvheadend_credentials_known_by_android=false");
        appendDiagnostic("lan_live_url_printed=false");
        appendDiagnostic("lan_live_same_wifi_required=true");
        appendDiagnostic("lan_live_off_lan_failure_expected=true");
        appendDiagnostic("native_keep_screen_awake_should_remain_true_until_stop_cleanup=true");

        // Blocked while a WebRTC session is starting or held, because both paths share the video
        // area and the keep-awake state.
        if (streamSessionRequested || !currentStreamSessionUuid.trim().isEmpty()) {
            appendDiagnostic("lan_live_passthrough_blocked=webrtc_stream_active_or_starting");
            Toast.makeText(this, "Stop/Cleanup current stream before LAN live proof", Toast.LENGTH_SHORT).show();
            return;
        }

        // A missing field or missing text both count as an empty URL.
        String rawUrl = lanLiveUrlEditText == null || lanLiveUrlEditText.getText() == null
                ? "" : lanLiveUrlEditText.getText().toString().trim();
        if (rawUrl.isEmpty()) {
            appendDiagnostic("lan_live_passthrough_blocked=empty_url");
            Toast.makeText(this, "Enter the temporary LAN proof URL", Toast.LENGTH_SHORT).show();
            return;
        }

        Uri uri;
        try {
            uri = Uri.parse(rawUrl);
        } catch (Exception exc) {
            appendDiagnostic("lan_live_passthrough_blocked=uri_parse_error " + exc.getClass().getSimpleName());
            Toast.makeText(this, "LAN proof URL is not valid", Toast.LENGTH_SHORT).show();
            return;
        }

        // lower trims and lowercases null-safely, so a missing scheme, host or path becomes "" and
        // fails the checks below instead of throwing.
        String scheme = lower(uri.getScheme());
        String host = lower(uri.getHost());
        // getPort returns -1 when the URL has no explicit port; that value passes the port check
        // below.
        int port = uri.getPort();
        String path = lower(uri.getPath());
        String lowerUrl = lower(rawUrl);
        appendDiagnostic("lan_live_uri_scheme=" + valueOrNull(scheme));
        appendDiagnostic("lan_live_uri_host_printed=false");
        appendDiagnostic("lan_live_uri_port=" + port);
        appendDiagnostic("lan_live_uri_path_printed=false");
        appendDiagnostic("lan_live_uri_full_printed=false");

        // Checks run in a fixed order and the first failure returns: scheme, host, embedded
        // credentials, private host, port, forbidden markers, then the path prefix.
        if (!"http".equals(scheme) && !"https".equals(scheme)) {
            appendDiagnostic("lan_live_passthrough_blocked=unsupported_scheme");
            Toast.makeText(this, "Use the temporary http:// LAN proof URL", Toast.LENGTH_SHORT).show();
            return;
        }
        if (host.isEmpty()) {
            appendDiagnostic("lan_live_passthrough_blocked=missing_host");
            Toast.makeText(this, "LAN proof URL is missing host", Toast.LENGTH_SHORT).show();
            return;
        }
        // A URL with user info, such as user:pass before the host, is rejected even though the
        // host may be valid.
        if (uri.getUserInfo() != null && !uri.getUserInfo().trim().isEmpty()) {
            appendDiagnostic("lan_live_passthrough_blocked=embedded_credentials_present");
            Toast.makeText(this, "URL must not contain credentials", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!isPrivateLanHost(host)) {
            appendDiagnostic("lan_live_passthrough_blocked=not_private_lan_host");
            Toast.makeText(this, "Use a private LAN IP for this proof", Toast.LENGTH_SHORT).show();
            return;
        }
        // Ports 9981 and 9982 are rejected outright, logged as a blocked port.
        if (port == 9981 || port == 9982) {
            appendDiagnostic("lan_live_passthrough_blocked=tvheadend_port");
            Toast.makeText(this, "Direct TVHeadend ports are blocked", Toast.LENGTH_SHORT).show();
            return;
        }
        // The whole lowercased URL is scanned, so these markers are caught in the host, path or
        // query.
        if (lowerUrl.contains("tvheadend") || lowerUrl.contains(":9981") || lowerUrl.contains(":9982") || lowerUrl.contains("/stream/channel") || lowerUrl.contains("/stream/service")) {
            appendDiagnostic("lan_live_passthrough_blocked=forbidden_tvheadend_marker");
            Toast.makeText(this, "TVHeadend URLs are blocked", Toast.LENGTH_SHORT).show();
            return;
        }
        // The path is lowercased, so a /PHASE22/ path also passes.
        if (!path.startsWith("/phase22/")) {
            appendDiagnostic("lan_live_passthrough_blocked=path_not_phase22_test_endpoint");
            Toast.makeText(this, "Use the /phase22/ temporary proof endpoint", Toast.LENGTH_SHORT).show();
            return;
        }

        // Initializing with the state-routing listener makes libVLC states feed
        // handleNativePlayerState during this proof.
        ensureNativePlayerInitialized("lan_live_passthrough_playback");
        if (vlcPassThroughPlayer == null) {
            appendDiagnostic("lan_live_passthrough_failed=no_native_player_instance");
            overlayTextView.setText("LAN live proof failed: no native player — " + displayChannel());
            return;
        }
        if (remoteRenderer != null) remoteRenderer.setVisibility(View.GONE);
        if (nativeVlcVideoLayout != null) nativeVlcVideoLayout.setVisibility(View.VISIBLE);
        // beginNativePlayback comes before play so the status loop and start time exist when the
        // first state arrives.
        beginNativePlayback("lan_live_passthrough");
        setKeepScreenAwake(true, "lan_live_passthrough_playback");
        vlcPassThroughPlayer.playSafeApprovedUri(uri);
        overlayTextView.setText("Playing LAN live pass-through proof with libVLC — " + displayChannel());
        // Passing false disables the start and proof buttons; Stop/Cleanup and Stats stay enabled.
        setStreamControls(false);
        appendDiagnostic("phase22_4b_lan_live_passthrough_playback_requested=true");
    }

    /**
     * Opens the system document picker for an MPEG-TS file; the chosen file is handled in
     * onActivityResult.
     */
    private void pickMpegTsSampleFile() {
        appendDiagnostic("===== phase22_3b_pick_mpegts_sample_requested =====");
        appendDiagnostic("android_only=true");
        appendDiagnostic("server_changes=false");
        appendDiagnostic("pi_changes=false");
        appendDiagnostic("server_db_writes=false");
        appendDiagnostic("starts_live_stream=false");
        appendDiagnostic("tvheadend_url_known_by_android=false");
        appendDiagnostic("tvheadend_credentials_known_by_android=false");
        appendDiagnostic("file_picker_uri_contents_printed=false");
        // Same guard as the LAN proof: no local playback while a WebRTC session is starting or
        // held.
        if (streamSessionRequested || !currentStreamSessionUuid.trim().isEmpty()) {
            appendDiagnostic("pick_mpegts_sample_blocked=webrtc_stream_active_or_starting");
            Toast.makeText(this, "Stop/Cleanup current stream before local sample playback", Toast.LENGTH_SHORT).show();
            return;
        }
        ensureNativePlayerInitialized("local_file_picker");
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"video/mp2t", "video/mpeg", "video/*", "application/octet-stream"});
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        try {
            // Starting the picker can throw if no app handles the intent; that case only shows a
            // toast.
            startActivityForResult(intent, PICK_MPEGTS_SAMPLE_REQUEST_CODE);
            overlayTextView.setText("Pick the Phase 22.3B .ts sample file — " + displayChannel());
            appendDiagnostic("mpegts_file_picker_started=true");
        } catch (Exception exc) {
            appendDiagnostic("mpegts_file_picker_failed=" + exc.getClass().getSimpleName() + ": " + valueOrNull(exc.getMessage()));
            Toast.makeText(this, "File picker unavailable", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes are ignored here.
        if (requestCode != PICK_MPEGTS_SAMPLE_REQUEST_CODE) return;
        appendDiagnostic("===== phase22_3b_mpegts_sample_picker_result =====");
        appendDiagnostic("result_ok=" + (resultCode == Activity.RESULT_OK));
        appendDiagnostic("uri_printed=false");
        appendDiagnostic("tvheadend_url_known_by_android=false");
        appendDiagnostic("tvheadend_credentials_known_by_android=false");
        appendDiagnostic("server_db_writes=false");
        appendDiagnostic("pi_changes=false");
        // Cancel, missing data or a missing URI all end here without playback.
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            appendDiagnostic("mpegts_sample_pick_cancelled_or_missing=true");
            overlayTextView.setText("MPEG-TS sample not selected — " + displayChannel());
            return;
        }
        Uri uri = data.getData();
        try {
            // Only the read grant is persisted.
            int grantFlags = data.getFlags() & (Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // If the returned flags lack the read grant, the mode becomes 0. Any exception from
            // the resolver is logged as a note, and playback still goes ahead with the current
            // grant.
            getContentResolver().takePersistableUriPermission(uri, grantFlags & Intent.FLAG_GRANT_READ_URI_PERMISSION);
            appendDiagnostic("mpegts_sample_persistable_permission_taken=true");
        } catch (Exception exc) {
            appendDiagnostic("mpegts_sample_persistable_permission_note=" + exc.getClass().getSimpleName());
        }
        playPickedMpegTsSample(uri);
    }

    /**
     * Copies the picked content into app cache first and then plays the copy, so libVLC reads a
     * plain local file instead of the content URI.
     */
    private void playPickedMpegTsSample(Uri uri) {
        appendDiagnostic("===== phase22_4b_local_mpegts_libvlc_playback_start =====");
        appendDiagnostic("phase=22.4B_android_local_mpegts_cache_file_keepawake_proof");
        appendDiagnostic("safe_source_type=android_content_uri_copied_to_app_private_cache_file");
        appendDiagnostic("starts_live_stream=false");
        appendDiagnostic("server_db_writes=false");
        appendDiagnostic("pi_changes=false");
        appendDiagnostic("tvheadend_url_known_by_android=false");
        appendDiagnostic("tvheadend_credentials_known_by_android=false");
        appendDiagnostic("uri_scheme=" + valueOrNull(uri == null ? null : uri.getScheme()));
        appendDiagnostic("uri_printed=false");
        appendDiagnostic("cache_file_path_printed=false");
        ensureNativePlayerInitialized("local_mpegts_cache_file_playback");
        if (vlcPassThroughPlayer == null) {
            appendDiagnostic("mpegts_sample_play_failed=no_native_player_instance");
            overlayTextView.setText("Local MPEG-TS playback failed: no native player — " + displayChannel());
            return;
        }
        // A null file means the copy failed; the reason was already logged by the copy method.
        File cachedMpegTsFile = copyPickedMpegTsToPrivateCache(uri);
        if (cachedMpegTsFile == null) {
            overlayTextView.setText("Local MPEG-TS playback failed before libVLC — " + displayChannel());
            return;
        }
        if (remoteRenderer != null) remoteRenderer.setVisibility(View.GONE);
        if (nativeVlcVideoLayout != null) nativeVlcVideoLayout.setVisibility(View.VISIBLE);
        beginNativePlayback("local_mpegts_file");
        setKeepScreenAwake(true, "local_mpegts_sample_playback");
        vlcPassThroughPlayer.playSafeApprovedLocalFile(cachedMpegTsFile);
        overlayTextView.setText("Playing copied MPEG-TS sample with libVLC — " + displayChannel());
        setStreamControls(false);
        appendDiagnostic("phase22_4b_local_mpegts_playback_requested=true");
    }

    /**
     * Streams the picked content in 64 KiB blocks into one fixed cache file, overwriting any
     * earlier pick, and returns null on any failure.
     */
    private File copyPickedMpegTsToPrivateCache(Uri uri) {
        appendDiagnostic("===== phase22_3b_r1_copy_mpegts_sample_to_private_cache =====");
        appendDiagnostic("source_uri_printed=false");
        appendDiagnostic("target_cache_path_printed=false");
        appendDiagnostic("tvheadend_url_known_by_android=false");
        appendDiagnostic("tvheadend_credentials_known_by_android=false");
        if (uri == null) {
            appendDiagnostic("mpegts_cache_copy_failed=missing_uri");
            return null;
        }
        // The cache directory is created on first use; an existing directory passes without
        // calling mkdirs.
        File sampleDir = new File(getCacheDir(), "soldetor_phase22_3b");
        if (!sampleDir.exists() && !sampleDir.mkdirs()) {
            appendDiagnostic("mpegts_cache_copy_failed=cache_dir_create_failed");
            return null;
        }
        File outFile = new File(sampleDir, "phase22_3b_selected_sample.ts");
        long copied = 0L;
        // Both streams close automatically, also when the copy fails part way.
        try (InputStream in = getContentResolver().openInputStream(uri);
             FileOutputStream out = new FileOutputStream(outFile, false)) {
            // openInputStream may return null instead of throwing; that case is logged as its own
            // reason.
            if (in == null) {
                appendDiagnostic("mpegts_cache_copy_failed=open_input_stream_returned_null");
                return null;
            }
            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                // copied is a long, so counts beyond 2 GiB do not overflow.
                copied += read;
            }
            out.flush();
        } catch (Exception exc) {
            appendDiagnostic("mpegts_cache_copy_failed=" + exc.getClass().getSimpleName() + ": " + valueOrNull(exc.getMessage()));
            return null;
        }
        appendDiagnostic("mpegts_cache_copy_complete=true");
        appendDiagnostic("mpegts_cache_bytes_copied=" + copied);
        appendDiagnostic("mpegts_cache_file_exists=" + outFile.exists());
        appendDiagnostic("mpegts_cache_file_size_bytes=" + outFile.length());
        appendDiagnostic("mpegts_cache_file_readable=" + outFile.canRead());
        return outFile;
    }

    /**
     * Creates the libVLC wrapper if needed and initializes it again on each call, passing a
     * listener that sends every state into handleNativePlayerState.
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
     * Starts a DataChannel ping/pong session with no media: request a session, create a
     * DataChannel proof offer, then follow the shared offer and polling path.
     */
    private void startDirectDataChannelHandshakeProof() {
        // Mock channels, a missing login marker, and a start already running each stop the proof
        // before any API call.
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

        if (streamSessionRequested || !currentStreamSessionUuid.trim().isEmpty()) {
            appendDiagnostic("direct_datachannel_start_ignored=already_started_or_starting");
            return;
        }

        if (nativeVlcVideoLayout != null) nativeVlcVideoLayout.setVisibility(View.GONE);
        if (remoteRenderer != null) remoteRenderer.setVisibility(View.VISIBLE);
        // The native surface and player are cleared first, because the proof shows the WebRTC
        // renderer.
        if (vlcPassThroughPlayer != null) vlcPassThroughPlayer.cleanup();

        // Resets timings and stopRequested, so an end request can be sent again for the new
        // session.
        resetPerformanceTimings();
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
        appendDiagnostic("will_call=" + (canonicalPlaybackMode ? "/api/v1/stream/request-canonical-session.php" : "/api/v1/stream/request-session.php") + " requested_transport=direct_passthrough");
        appendDiagnostic("will_call=/api/v1/stream/signaling/send.php after DataChannel offer ready");
        appendDiagnostic("will_call=/api/v1/stream/signaling/poll.php after offer send");

        setStreamControls(false);
        overlayTextView.setText("Requesting direct DataChannel proof session — " + displayChannel());
        // Set before the request, so a second tap is ignored while the request is pending.
        streamSessionRequested = true;
        requestSessionStartMs = nowMs();
        traceFlow("canonical_session_request_start=YES channel=" + safePublicChannelLabel());
        appendDiagnostic("request_session_start_elapsed_ms=" + requestSessionStartMs);

        // Canonical mode requests a canonical session excluding failed sources; otherwise a device
        // session is requested.
        requestDirectPassThroughSession(new ApiCallback<SoldeTorApiClient.StreamSessionResult>() {
            @Override
            public void onSuccess(SoldeTorApiClient.StreamSessionResult result) {
                // The screen was closed or restarted while the request was pending: the session
                // is ended unused and starts no offer.
                if (destroyed || lifecycleRestartPending || networkRestartPending || userExitRequested || lifecycleRecreateInProgress) {
                    streamSessionRequested = false;
                    appendDiagnostic("phase24_2e_stale_session_authorization_ignored=true");
                    endReplacementSessionQuietly(result.streamSessionUuid, "android_lifecycle_stale_authorization");
                    return;
                }
                traceFlow("canonical_session_authorized=YES status=" + valueOrNull(result.status) + " token_present=" + result.tokenPresent + " session_identifiers_printed=false");
                // Stored before the offer is created, because sendOfferToServer needs the UUID
                // when the offer callback arrives.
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
                // The offer arrives later in onLocalOfferCreated, which posts it to the server.
                webRtcPlayer.createControlledDataChannelProofOffer();
            }

            @Override
            public void onError(String error) {
                traceFlow("canonical_session_authorized=NO error_contents_printed=false");
                // Clearing the request flag and re-enabling controls lets the user start again
                // after an error.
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
     * Main playback start, used by canonical mode and its failover retries. It requests a direct
     * pass-through session, creates a DataChannel sample/live offer, then posts the offer and
     * polls for the answer.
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

        // Also stops a second start while a failover retry or source switch holds a session.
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
        // Clearing media-seen and the graceful-stop flag for the new attempt allows failover again
        // and lets live chunks pass.
        canonicalMediaBytesSeen = false;
        liveStopSentForNativeEnd = false;
        // The loopback server is stopped and built again, so the new attempt does not read bytes
        // left from an earlier one.
        stopDataChannelLoopbackServer("new_datachannel_sample_live_proof");
        exitLivePlaybackMode("new_datachannel_sample_live_proof");
        // The server runs before the offer, so the first live chunks already have somewhere to go.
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
        traceFlow("canonical_live_session_request_start=YES channel=" + safePublicChannelLabel());
        appendDiagnostic("request_session_start_elapsed_ms=" + requestSessionStartMs);

        requestDirectPassThroughSession(new ApiCallback<SoldeTorApiClient.StreamSessionResult>() {
            @Override
            public void onSuccess(SoldeTorApiClient.StreamSessionResult result) {
                if (destroyed || lifecycleRestartPending || networkRestartPending || userExitRequested || lifecycleRecreateInProgress) {
                    // The activity moved on while the request was in flight; release the stale session.
                    streamSessionRequested = false;
                    appendDiagnostic("phase24_2e_stale_session_authorization_ignored=true");
                    // The stale session is ended only when the result carries a non-blank UUID.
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
                    traceFlow("stale_session_authorization_ignored=YES session_identifiers_printed=false");
                } else {
                    traceFlow("canonical_live_session_authorized=YES status=" + valueOrNull(result.status) + " token_present=" + result.tokenPresent + " session_identifiers_printed=false");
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
                    // Source counts and the attempt number from the server drive the exhaustion
                    // checks and the "Source N of M" status.
                    canonicalEligibleSourceCount = result.eligibleSourceCount;
                    canonicalRemainingCandidateCount = result.remainingCandidateCount;
                    canonicalSelectionAttempt = result.selectionAttempt;
                    // A successful authorization ends any running failover, so later failures can
                    // start a new one.
                    canonicalFailoverInProgress = false;
                    appendDiagnostic("canonical_selection_eligible_source_count=" + canonicalEligibleSourceCount);
                    appendDiagnostic("canonical_selection_remaining_candidate_count=" + canonicalRemainingCandidateCount);
                    appendDiagnostic("canonical_selection_attempt=" + canonicalSelectionAttempt);
                    appendDiagnostic("canonical_selection_excluded_source_count=" + result.excludedSourceCount);
                    appendDiagnostic("canonical_selection_source_identity_exposed=false");
                    traceFlow("canonical_source_attempt_authorized=" + canonicalSelectionAttempt + " eligible_sources=" + canonicalEligibleSourceCount + " excluded_sources=" + result.excludedSourceCount + " source_identity_printed=false");
                    appendDiagnostic("expires_at=" + valueOrNull(result.expiresAt));

                    overlayTextView.setText("Creating DataChannel MPEG-TS sample/live offer — " + displayChannel());
                    offerCreateStartMs = nowMs();
                    appendDiagnostic("offer_create_start_elapsed_ms=" + offerCreateStartMs);
                    webRtcPlayer.createControlledDataChannelSampleProofOffer();
                }
            }

            @Override
            public void onError(String error) {
                // An error arriving after the lifecycle moved on only clears the request flag,
                // since no session exists to end.
                if (destroyed || lifecycleRestartPending || networkRestartPending || userExitRequested || lifecycleRecreateInProgress) {
                    streamSessionRequested = false;
                    appendDiagnostic("phase24_2e_stale_session_error_ignored=true");
                    return;
                }

                traceFlow("canonical_live_session_authorized=NO error_contents_printed=false");
                streamSessionRequested = false;
                directDataChannelProofActive = false;
                directDataChannelSampleProofActive = false;
                setStreamControls(true);
                appendDiagnostic("direct_datachannel_sample_stream_session_authorized=false");
                appendTiming("time_to_request_session_error_ms", requestSessionStartMs, nowMs());
                appendDiagnostic("direct_datachannel_sample_session_request_error=" + error);
                canonicalFailoverInProgress = false;
                // A non-empty failed list means this error came during a failover retry, so the
                // message says the remaining sources are unavailable.
                if (canonicalPlaybackMode && !canonicalFailedSessionUuids.isEmpty()) {
                    traceFlow("canonical_failover_request_result=NO_ADDITIONAL_SOURCE error_contents_printed=false");
                    overlayTextView.setText("Channel is currently unavailable from the remaining sources. — " + displayChannel());
                } else {
                    overlayTextView.setText("Direct DataChannel sample session failed — " + displayChannel());
                    showCanonicalStatus("Channel is currently unavailable.", true);
                }
            }
        });
    }

    /**
     * Sends the request through the canonical or the device endpoint depending on the mode; both
     * ask for direct_passthrough transport.
     */
    private void requestDirectPassThroughSession(ApiCallback<SoldeTorApiClient.StreamSessionResult> callback) {
        if (canonicalPlaybackMode) {
            // A copy of the failed list is passed, so later additions here do not change what was
            // sent.
            apiClient.requestCanonicalStreamSession(canonicalChannelId, canonicalStateCode, "direct_passthrough", new ArrayList<String>(canonicalFailedSessionUuids), callback);
            return;
        }
        apiClient.requestStreamSession(deviceId, channelId, "direct_passthrough", callback);
    }

    // Hides all diagnostic and proof controls so only the video and consumer overlay remain.
    private void applyCanonicalPlayerChrome() {
        if (!canonicalPlaybackMode) {
            return;
        }
        if (diagnosticsScrollView != null) {
            diagnosticsScrollView.setVisibility(View.GONE);
        }
        // The diagnostics panel is hidden and marked invisible, so appendDiagnostic stops
        // scrolling it.
        diagnosticsVisible = false;
        if (overlayTextView != null) {
            // overlayTextView stays hidden in canonical mode, so its many setText calls are not
            // seen there; user-facing text goes through showCanonicalStatus.
            overlayTextView.setVisibility(View.GONE);
        }
        if (playerPrimaryControlsLayout != null) {
            playerPrimaryControlsLayout.setVisibility(View.GONE);
        }
        if (playerNativeProofControlsLayout != null) {
            playerNativeProofControlsLayout.setVisibility(View.GONE);
        }
        if (playerLanLiveProofControlsLayout != null) {
            playerLanLiveProofControlsLayout.setVisibility(View.GONE);
        }
        if (playerDataChannelProofControlsLayout != null) {
            playerDataChannelProofControlsLayout.setVisibility(View.GONE);
        }
        if (playerSecondaryControlsLayout != null) {
            playerSecondaryControlsLayout.setVisibility(View.GONE);
        }
        if (startStreamButton != null) {
            startStreamButton.setVisibility(View.GONE);
        }
        if (cleanupButton != null) {
            cleanupButton.setVisibility(View.GONE);
        }
        if (statsSnapshotButton != null) {
            statsSnapshotButton.setVisibility(View.GONE);
        }
        if (backButton != null) {
            backButton.setVisibility(View.GONE);
        }
        // Brought to front in this order, so the overlay ends on top, then the status text, then
        // the tap surface below them.
        if (playerVideoTapSurface != null) {
            playerVideoTapSurface.setVisibility(View.VISIBLE);
            playerVideoTapSurface.bringToFront();
        }
        if (playerConsumerStatusTextView != null) {
            playerConsumerStatusTextView.bringToFront();
        }
        if (playerConsumerOverlay != null) {
            playerConsumerOverlay.bringToFront();
        }
        // Refreshes the channel and program text each time the chrome is reapplied, for example
        // after live mode ends.
        updateCanonicalOverlayMetadata();
    }

    // Immersive fullscreen that also extends into the display cutout area.
    private void applyCanonicalFullscreen() {
        if (!canonicalPlaybackMode) {
            return;
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Cutout mode exists only from API 28 on; older devices get only the fullscreen flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(attributes);
        }
        // The flags are set again on each call, because onResume and focus changes can leave the
        // bars visible.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    // Keeps the overlay content clear of display cutouts on top of its original padding.
    private void installCanonicalOverlayInsets() {
        if (canonicalPlaybackMode && playerConsumerOverlay != null) {
            // Base padding is read once, so repeated inset passes do not add up: for example, a
            // base top of 16 px and a cutout top of 80 px give 96 px on every pass.
            int baseLeft = playerConsumerOverlay.getPaddingLeft();
            int baseTop = playerConsumerOverlay.getPaddingTop();
            int baseRight = playerConsumerOverlay.getPaddingRight();
            int baseBottom = playerConsumerOverlay.getPaddingBottom();
            playerConsumerOverlay.setOnApplyWindowInsetsListener((view, insets) -> {
                int safeLeft = 0;
                int safeTop = 0;
                int safeRight = 0;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    DisplayCutout cutout = insets.getDisplayCutout();
                    if (cutout != null) {
                        safeLeft = cutout.getSafeInsetLeft();
                        safeTop = cutout.getSafeInsetTop();
                        safeRight = cutout.getSafeInsetRight();
                    }
                }
                // The bottom keeps its base padding; only left, top and right absorb cutout
                // insets.
                view.setPadding(baseLeft + safeLeft, baseTop + safeTop, baseRight + safeRight, baseBottom);
                return insets;
            });
            // Requests an inset pass right away, so the padding applies before the first layout
            // change.
            playerConsumerOverlay.requestApplyInsets();
        }
    }

    /**
     * Shows the overlay with fresh metadata and hides it again after 4 s.
     */
    private void showCanonicalOverlay() {
        if (canonicalPlaybackMode && playerConsumerOverlay != null) {
            updateCanonicalOverlayMetadata();
            canonicalOverlayVisible = true;
            playerConsumerOverlay.setVisibility(View.VISIBLE);
            playerConsumerOverlay.bringToFront();
            // The source status is shown only while a committed source plays and no switch runs,
            // so a "Connecting" or "Switching" message is not overwritten.
            if (canonicalMediaBytesSeen && !canonicalFailoverInProgress) {
                updateCanonicalSourceControlStatus();
            }
            playerConsumerOverlay.requestApplyInsets();
            // Removing before posting restarts the 4 s timer, so each show gives a full 4 s.
            mainHandler.removeCallbacks(canonicalOverlayHideRunnable);
            mainHandler.postDelayed(canonicalOverlayHideRunnable, CANONICAL_OVERLAY_VISIBLE_MS);
        }
    }

    private void hideCanonicalOverlay() {
        if (canonicalPlaybackMode && playerConsumerOverlay != null) {
            canonicalOverlayVisible = false;
            mainHandler.removeCallbacks(canonicalOverlayHideRunnable);
            playerConsumerOverlay.setVisibility(View.GONE);
            // The status line is hidden with the overlay, so the video is left clear.
            if (playerConsumerStatusTextView != null) {
                playerConsumerStatusTextView.setVisibility(View.GONE);
            }
        }
    }

    private void toggleCanonicalOverlay() {
        if (!canonicalPlaybackMode) {
            return;
        }
        if (canonicalOverlayVisible) {
            hideCanonicalOverlay();
        } else {
            showCanonicalOverlay();
        }
    }

    /**
     * Writes the channel, program line and description into the overlay; the description row shows
     * only when the guide loaded with a non-blank description.
     */
    private void updateCanonicalOverlayMetadata() {
        if (!canonicalPlaybackMode) {
            return;
        }
        if (playerConsumerChannelTextView != null) {
            playerConsumerChannelTextView.setText(displayChannel());
        }
        if (playerConsumerProgramTextView != null) {
            playerConsumerProgramTextView.setText(canonicalProgramDisplay());
        }
        if (playerConsumerDescriptionTextView != null) {
            String description = canonicalProgramDescription == null ? "" : canonicalProgramDescription.trim();
            if (canonicalGuideLoaded && !description.isEmpty()) {
                playerConsumerDescriptionTextView.setText(description);
                playerConsumerDescriptionTextView.setVisibility(View.VISIBLE);
            } else {
                playerConsumerDescriptionTextView.setText("");
                playerConsumerDescriptionTextView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the program line in three cases: not loaded, no title, or title with an optional end
     * time. For example, title "News" with a parseable end gives "News  •  until 9:00 PM" in the
     * device locale.
     */
    private String canonicalProgramDisplay() {
        if (!canonicalGuideLoaded) {
            return "Loading program information...";
        }
        String title = canonicalProgramTitle == null ? "" : canonicalProgramTitle.trim();
        if (title.isEmpty()) {
            return "Program information unavailable";
        }
        String endTime = formatCanonicalProgramEndTime(canonicalProgramEndUtc);
        // An unparseable or missing end time leaves just the title.
        if (endTime.isEmpty()) {
            return title;
        }
        return title + "  \u2022  until " + endTime;
    }

    /**
     * Returns "" when the value cannot be parsed, which canonicalProgramDisplay treats as no end
     * time.
     */
    private String formatCanonicalProgramEndTime(String utcValue) {
        ZonedDateTime value = parseCanonicalUtc(utcValue);
        if (value == null) {
            return "";
        }
        return DateTimeFormatter.ofPattern("h:mm a", Locale.getDefault()).format(value);
    }

    // Accepts ISO instants, or UTC timestamps in "yyyy-MM-dd HH:mm:ss" / "yyyy-MM-dd'T'HH:mm:ss" form.
    private ZonedDateTime parseCanonicalUtc(String value) {
        if (value == null) {
            return null;
        }
        String text = value.trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            // An ISO instant with an explicit Z or offset is handled here and converted to the
            // device zone.
            return Instant.parse(text).atZone(ZoneId.systemDefault());
        } catch (DateTimeParseException ignored) {
            // Only the first 19 characters are used, so any fraction or offset after the seconds
            // is dropped, and the value is read as UTC.
            if (text.length() >= 19) {
                String dateTimePrefix = text.substring(0, 19);
                try {
                    LocalDateTime dbValue = LocalDateTime.parse(dateTimePrefix,
                            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US));
                    // The value is read as UTC and then moved to the device zone, so the display
                    // shows local time.
                    return dbValue.atZone(ZoneOffset.UTC).withZoneSameInstant(ZoneId.systemDefault());
                } catch (DateTimeParseException ignoredDb) {
                    try {
                        LocalDateTime isoValue = LocalDateTime.parse(dateTimePrefix,
                                DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss", Locale.US));
                        return isoValue.atZone(ZoneOffset.UTC).withZoneSameInstant(ZoneId.systemDefault());
                    } catch (DateTimeParseException ignoredIso) {
                        return null;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Loads the guide for the canonical channel by browsing its state's channels and matching the
     * id; success or failure both end with the guide marked loaded.
     */
    private void refreshCanonicalGuide() {
        if (canonicalPlaybackMode && apiClient != null) {
            String stateCode = canonicalStateCode == null ? "" : canonicalStateCode.trim();
            // Without a state code, no browse call is made and the guide is marked loaded with no
            // program, so the overlay shows "Program information unavailable".
            if (stateCode.isEmpty()) {
                canonicalGuideLoaded = true;
                updateCanonicalOverlayMetadata();
                return;
            }
            apiClient.fetchBrowseChannels(stateCode, new ApiCallback<List<CanonicalChannel>>() {
                @Override
                public void onSuccess(List<CanonicalChannel> channels) {
                    // Results arriving after destroy or user exit are dropped.
                    if (destroyed || userExitRequested) {
                        return;
                    }
                    CanonicalChannel match = null;
                    if (channels != null) {
                        for (CanonicalChannel channel : channels) {
                            // Matched by exact canonical id; null entries in the list are skipped.
                            if (channel != null && canonicalChannelId.equals(channel.canonicalChannelId)) {
                                match = channel;
                                break;
                            }
                        }
                    }
                    canonicalGuideLoaded = true;
                    if (match != null) {
                        // Number and name are replaced only by non-blank values, so a sparse guide
                        // entry keeps the intent's values.
                        if (match.channelNumber != null && !match.channelNumber.trim().isEmpty()) {
                            channelNumber = match.channelNumber.trim();
                        }
                        String refreshedName = match.primaryName();
                        if (refreshedName != null && !refreshedName.trim().isEmpty()) {
                            channelName = refreshedName.trim();
                        }
                        // With no current program, the fields are cleared so an earlier program is
                        // not shown.
                        if (match.guide != null && match.guide.hasNow()) {
                            canonicalProgramTitle = match.guide.now.title;
                            canonicalProgramDescription = match.guide.now.description;
                            canonicalProgramEndUtc = match.guide.now.endUtc;
                        } else {
                            canonicalProgramTitle = "";
                            canonicalProgramDescription = "";
                            canonicalProgramEndUtc = "";
                        }
                    }
                    // Posted to the UI thread, because the overlay views are touched there.
                    runOnUiThread(() -> updateCanonicalOverlayMetadata());
                }

                @Override
                public void onError(String message) {
                    if (destroyed || userExitRequested) {
                        return;
                    }
                    // On error the guide still counts as loaded, so the overlay shows "Program
                    // information unavailable" instead of loading forever.
                    canonicalGuideLoaded = true;
                    runOnUiThread(() -> updateCanonicalOverlayMetadata());
                }
            });
        }
    }

    /**
     * Shows the trimmed message on the status line, or hides the line when visible is false or the
     * message is blank.
     */
    private void showCanonicalStatus(String message, boolean visible) {
        if (canonicalPlaybackMode && playerConsumerStatusTextView != null) {
            String clean = message == null ? "" : message.trim();
            if (visible && !clean.isEmpty()) {
                playerConsumerStatusTextView.setText(clean);
                playerConsumerStatusTextView.setVisibility(View.VISIBLE);
                playerConsumerStatusTextView.bringToFront();
                // The overlay is raised again above the status line only while it is shown, so an
                // open overlay stays on top.
                if (playerConsumerOverlay != null && canonicalOverlayVisible) {
                    playerConsumerOverlay.bringToFront();
                }
                return;
            }
            playerConsumerStatusTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Manual WebRTC media start: request a device session, create a server offer, then post it and
     * poll for the answer.
     */
    private void startControlledStream() {
        if (channelIsMock) {
            appendDiagnostic("controlled_stream_start_blocked=mock_channel");
            overlayTextView.setText("Mock channel cannot start real stream \u2014 " + displayChannel());
            return;
        }
        if (!AppPrefs.hasSessionMarker(this)) {
            appendDiagnostic("controlled_stream_start_blocked=no_session_marker");
            overlayTextView.setText("Login session required \u2014 " + displayChannel());
            return;
        }
        if (streamSessionRequested || !currentStreamSessionUuid.trim().isEmpty()) {
            appendDiagnostic("controlled_stream_start_ignored=already_started_or_starting");
            return;
        }
        // Switch from the native VLC surface back to the WebRTC renderer.
        if (nativeVlcVideoLayout != null) {
            nativeVlcVideoLayout.setVisibility(View.GONE);
        }
        if (remoteRenderer != null) {
            remoteRenderer.setVisibility(View.VISIBLE);
        }
        if (vlcPassThroughPlayer != null) {
            vlcPassThroughPlayer.cleanup();
        }
        resetPerformanceTimings();
        streamStartMs = nowMs();
        // Keep-awake turns on at request time, before any session exists, and stopAndCleanup or a
        // failure turns it off again.
        setKeepScreenAwake(true, "stream_start_requested");
        appendDiagnostic("===== controlled_stream_start_requested =====");
        appendDiagnostic("phase=21.7A_android_channel_health_error_ux");
        appendDiagnostic("stream_start_elapsed_ms=" + streamStartMs);
        appendDiagnostic("will_call=/api/v1/stream/request-session.php");
        appendDiagnostic("will_call=/api/v1/stream/signaling/send.php after offer ready");
        appendDiagnostic("will_call=/api/v1/stream/signaling/poll.php after offer send");
        appendDiagnostic("requested_transport=webrtc");
        appendDiagnostic("worker_mode_hint=compat_vp8_opus");
        appendDiagnostic("starts_real_stream_session=true");
        appendDiagnostic("sdp_printed=false token_printed=false ice_candidate_contents_printed=false");
        appendDiagnostic("keep_screen_awake_supported=true while_stream_active=true");
        setStreamControls(false);
        overlayTextView.setText("Requesting stream session \u2014 " + displayChannel());
        streamSessionRequested = true;
        requestSessionStartMs = nowMs();
        appendDiagnostic("request_session_start_elapsed_ms=" + requestSessionStartMs);
        // This request passes no transport argument, unlike requestDirectPassThroughSession.
        apiClient.requestStreamSession(deviceId, channelId,
                new ApiCallback<SoldeTorApiClient.StreamSessionResult>() {
            @Override
            public void onSuccess(SoldeTorApiClient.StreamSessionResult result) {
                if (destroyed || lifecycleRestartPending || networkRestartPending || userExitRequested || lifecycleRecreateInProgress) {
                    streamSessionRequested = false;
                    appendDiagnostic("phase24_2e_stale_session_authorization_ignored=true");
                    endReplacementSessionQuietly(result.streamSessionUuid, "android_lifecycle_stale_authorization");
                    return;
                }
                currentStreamSessionUuid = result.streamSessionUuid;
                requestSessionDoneMs = nowMs();
                appendTiming("time_to_request_session_ms", requestSessionStartMs, requestSessionDoneMs);
                appendTiming("time_from_start_to_session_authorized_ms", streamStartMs, requestSessionDoneMs);
                appendDiagnostic("stream_session_authorized=true");
                appendDiagnostic("stream_session_uuid=" + valueOrNull(result.streamSessionUuid));
                appendDiagnostic("stream_session_id=" + valueOrNull(result.streamSessionId));
                appendDiagnostic("stream_session_status=" + valueOrNull(result.status));
                appendDiagnostic("stream_token_present=" + result.tokenPresent);
                appendDiagnostic("stream_token_printed=false");
                appendDiagnostic("expires_at=" + valueOrNull(result.expiresAt));
                overlayTextView.setText("Creating WebRTC offer \u2014 " + displayChannel());
                offerCreateStartMs = nowMs();
                appendDiagnostic("offer_create_start_elapsed_ms=" + offerCreateStartMs);
                // The offer arrives in onLocalOfferCreated and is posted from there.
                webRtcPlayer.createControlledServerOffer();
            }

            @Override
            public void onError(String message) {
                streamSessionRequested = false;
                setStreamControls(true);
                appendDiagnostic("stream_session_authorized=false");
                appendTiming("time_to_request_session_error_ms", requestSessionStartMs, nowMs());
                appendDiagnostic("stream_session_request_error=" + message);
                overlayTextView.setText("Stream session failed \u2014 " + displayChannel());
            }
        });
    }

    /**
     * Posts the local offer once for the current session, then starts polling for the answer.
     */
    private void sendOfferToServer(String sdp) {
        // Five stale conditions recur throughout this class: destroyed, a pending lifecycle or
        // network restart, a user exit, or a recreate in progress. Any of them means the current
        // attempt is abandoned.
        if (destroyed || lifecycleRestartPending || networkRestartPending || userExitRequested || lifecycleRecreateInProgress) {
            appendDiagnostic("send_offer_skipped=activity_or_lifecycle_not_active");
            return;
        }

        // offerPosted is set only after a successful post, and resetPerformanceTimings clears it
        // for the next start.
        if (offerPosted) {
            appendDiagnostic("send_offer_skipped=already_posted");
            return;
        }

        if (currentStreamSessionUuid.trim().isEmpty()) {
            appendDiagnostic("send_offer_failed=no_stream_session_uuid");
            return;
        }

        if (sdp == null || sdp.trim().isEmpty()) {
            appendDiagnostic("send_offer_failed=empty_sdp");
            return;
        }

        offerPostStartMs = nowMs();
        traceFlow("offer_post_start=YES sdp_length=" + sdp.length() + " sdp_printed=false");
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
                        traceFlow("offer_post_result=PASS signaling_identifiers_printed=false");
                        // Marking the post before polling makes a repeated offer callback skip the
                        // send.
                        offerPosted = true;
                        offerPostDoneMs = nowMs();
                        appendDiagnostic("offer_post_done_elapsed_ms=" + offerPostDoneMs);
                        appendTiming("time_to_post_offer_ms", offerPostStartMs, offerPostDoneMs);
                        appendTiming("time_from_start_to_offer_posted_ms", streamStartMs, offerPostDoneMs);
                        appendDiagnostic("offer_posted_to_server=true");
                        appendDiagnostic("signaling_message_uuid=" + valueOrNull(result.signalingMessageUuid));
                        appendDiagnostic("sequence_number=" + result.sequenceNumber);
                        overlayTextView.setText("Waiting for Pi answer — " + displayChannel());
                        // The first poll runs right away; later polls wait 2 s each.
                        scheduleNextPoll(0L);
                    }

                    @Override
                    public void onError(String message) {
                        if (destroyed || lifecycleRestartPending || networkRestartPending || userExitRequested || lifecycleRecreateInProgress) {
                            appendDiagnostic("phase24_2e_stale_offer_post_error_ignored=true");
                            return;
                        }
                        traceFlow("offer_post_result=FAIL error_contents_printed=false");
                        appendDiagnostic("offer_posted_to_server=false");
                        appendTiming("time_to_post_offer_error_ms", offerPostStartMs, nowMs());
                        appendDiagnostic("offer_send_error=" + message);
                        overlayTextView.setText("Offer send failed — " + displayChannel());
                        // On a failed post the controls are enabled again, while the session
                        // itself is left as it is.
                        setStreamControls(true);
                    }
                }
        );
    }

    /**
     * Queues one poll after delayMs, dropping any poll already queued; nothing is queued once an
     * answer is applied, no session is held, or a stale condition holds.
     */
    private void scheduleNextPoll(long delayMs) {
        mainHandler.removeCallbacks(signalingPollRunnable);
        if (destroyed || lifecycleRestartPending || networkRestartPending || userExitRequested || lifecycleRecreateInProgress || answerApplied
                || currentStreamSessionUuid.trim().isEmpty()) {
            return;
        }
        mainHandler.postDelayed(signalingPollRunnable, delayMs);
    }

    /**
     * One signaling poll: apply an answer, add remote ICE candidates, react to error or stop
     * messages, and otherwise poll again in 2 s.
     */
    private void pollForAnswer() {
        if (destroyed || lifecycleRestartPending || networkRestartPending || userExitRequested || lifecycleRecreateInProgress || answerApplied) {
            return;
        }
        if (currentStreamSessionUuid.trim().isEmpty()) {
            return;
        }

        // Counted before the timeout check, so the 46th call is the first over the limit.
        signalingPollCount++;

        // Give up waiting for the answer after 45 polls.
        if (signalingPollCount > MAX_SIGNALING_POLLS) {
            appendDiagnostic("signaling_poll_timeout=true max_polls=45");
            appendTiming("time_from_offer_posted_to_poll_timeout_ms", offerPostDoneMs, nowMs());
            // In canonical mode the timeout may hand over to failover, which then cleans up and
            // retries another source.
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
                        if (destroyed || lifecycleRestartPending || networkRestartPending || userExitRequested || lifecycleRecreateInProgress) {
                            appendDiagnostic("phase24_2e_stale_signaling_poll_success_ignored=true");
                            return;
                        }
                        traceFlow("signaling_poll status=" + valueOrNull(result.sessionStatus) + " message_count=" + result.messages.size());
                        appendDiagnostic(
                                "signaling_poll_ok=true status="
                                        + valueOrNull(result.sessionStatus)
                                        + " message_count="
                                        + result.messages.size()
                        );

                        String sessionStatus = result.sessionStatus == null ? "" : result.sessionStatus.trim();
                        // A terminal status with no messages ends the attempt at once; with
                        // messages, they are read first in case an answer is among them.
                        if (isTerminalSessionStatus(sessionStatus) && result.messages.isEmpty() && !answerApplied) {
                            handleTerminalStreamFailure("terminal_session_status_no_messages", "session_status=" + sessionStatus);
                            return;
                        }

                        // Messages are handled in order; an applied answer, an error or a stop
                        // message returns right away and skips the rest.
                        for (SoldeTorApiClient.SignalingMessage message : result.messages) {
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
                                // The answer is read from the payload's type and sdp keys; a
                                // missing sdp becomes "" and the answer is not applied.
                                String answerType = message.messagePayload.optString("type", "answer");
                                String answerSdp = message.messagePayload.optString("sdp", "");
                                answerReceivedMs = nowMs();
                                traceFlow("answer_received=YES sdp_length=" + answerSdp.length() + " sdp_printed=false");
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

                                // An answer with a blank SDP is logged but not applied, and
                                // polling goes on.
                                if (!answerSdp.trim().isEmpty()) {
                                    answerApplied = true;
                                    remoteDescriptionApplyStartMs = nowMs();
                                    appendDiagnostic("remote_description_apply_start_elapsed_ms=" + remoteDescriptionApplyStartMs);
                                    webRtcPlayer.applyRemoteAnswer(answerSdp);
                                    overlayTextView.setText("Answer applied. Connecting — " + displayChannel());
                                    // After the answer: controls are enabled again, one snapshot
                                    // is taken now, and periodic snapshots follow every 5 s.
                                    setStreamControls(true);
                                    requestStatsSnapshot("answer_applied");
                                    startPeriodicStats();
                                    return;
                                }
                            } else if ("ice_candidate".equals(messageType)) {
                                JSONObject payload = message.messagePayload;
                                String candidate = payload.optString("candidate", "");
                                // Both camelCase and snake_case keys are accepted, with "0" and 0
                                // as defaults when neither is present.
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
                                // The first non-blank value among these keys, in this order,
                                // becomes the error summary, for example failure_code before
                                // message.
                                String remoteError = firstPayloadValue(message.messagePayload, "failure_code", "code", "reason", "failure_message", "message", "error");
                                appendDiagnostic("remote_signaling_error_received=true payload_printed=false error_summary=" + valueOrNull(remoteError));
                                handleTerminalStreamFailure("remote_signaling_error", remoteError);
                                return;
                            } else if ("stop".equals(messageType)) {
                                appendDiagnostic("remote_stop_message_received=true");
                                handleTerminalStreamFailure("remote_stop", "remote_stop_message_received");
                                return;
                            }
                        }

                        // Checked again after the messages, so a terminal status without an answer
                        // ends the attempt instead of polling on.
                        if (!answerApplied && isTerminalSessionStatus(sessionStatus)) {
                            handleTerminalStreamFailure("terminal_session_status", "session_status=" + sessionStatus);
                            return;
                        }

                        if (!answerApplied) {
                            scheduleNextPoll(SIGNALING_POLL_DELAY_MS);
                        } else {
                            // This branch is reached only when an answer was applied earlier, so
                            // it just keeps the controls enabled.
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
                        // Errors matching isTerminalPollError end the attempt; any other poll
                        // error is treated as passing and polling goes on.
                        if (!answerApplied && isTerminalPollError(message)) {
                            handleTerminalStreamFailure("signaling_poll_error_terminal", message);
                            return;
                        }
                        if (!answerApplied) {
                            scheduleNextPoll(SIGNALING_POLL_DELAY_MS);
                        }
                    }
                }
        );
    }

    /**
     * User exit: clears any pending restart, cancels the reconnect steps, stops and ends the
     * stream, then finishes the activity.
     */
    private void leavePlayer(String reason) {
        // Repeated exits, such as back followed by the overlay back, run only once.
        if (userExitRequested) {
            return;
        }
        userExitRequested = true;
        lifecycleRestartPending = false;
        networkRestartPending = false;
        mainHandler.removeCallbacks(lifecyclePauseGuardRunnable);
        mainHandler.removeCallbacks(lifecycleReconnectRunnable);
        mainHandler.removeCallbacks(networkReconnectRunnable);
        traceFlow("player_exit_requested=YES reason=" + safeReason(reason));
        // Cleanup runs before finish(), so the end request is sent while this instance still holds
        // the session UUID.
        stopAndCleanup(reason);
        finish();
    }

    /**
     * Tears playback down when canonical playback goes to the background, and marks a restart
     * pending for onResume and the network checks.
     */
    private void prepareCanonicalLifecycleRestart(String reason) {
        if (!canonicalPlaybackMode || destroyed || userExitRequested || lifecycleRecreateInProgress || isFinishing()) {
            return;
        }
        // The pending flag and its log are set once; later calls only repeat the cleanup.
        if (!lifecycleRestartPending) {
            lifecycleRestartPending = true;
            traceFlow("lifecycle_restart_pending=YES reason=" + safeReason(reason) + " source_identity_printed=false");
            appendDiagnostic("phase24_2e_lifecycle_restart_pending=true reason=" + valueOrNull(reason));
        }
        // Pending polls, stats and status ticks are removed, so nothing runs against the released
        // stream.
        mainHandler.removeCallbacks(signalingPollRunnable);
        mainHandler.removeCallbacks(statsSnapshotRunnable);
        mainHandler.removeCallbacks(nativePlaybackStatusRunnable);
        // With work in progress, the full stop also ends the server session; otherwise only local
        // resources are released.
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
        // The paused text is written only while the activity is not resumed, so it does not
        // replace a resumed screen's text.
        if (overlayTextView != null && !activityResumed) {
            overlayTextView.setText("Playback paused while SoldeTor is in the background — " + displayChannel());
        }
    }

    /**
     * True while a session is being requested or held, a DataChannel proof or live playback runs,
     * or libVLC plays.
     */
    private boolean hasPlaybackWorkInProgress() {
        return streamSessionRequested
                || (currentStreamSessionUuid != null && !currentStreamSessionUuid.trim().isEmpty())
                || directDataChannelProofActive
                || directDataChannelSampleProofActive
                || directDataChannelLivePlaybackStarted
                || nativePlaybackActive;
    }

    /**
     * Registers a default-network callback that schedules a reconnect when a network appears and,
     * in canonical mode, tears the stream down when the default network is lost.
     */
    private void registerDefaultNetworkCallback() {
        try {
            connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            // Registering twice is avoided through defaultNetworkCallbackRegistered.
            if (connectivityManager == null || defaultNetworkCallbackRegistered) {
                return;
            }
            defaultNetworkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    // Network callbacks are moved onto the main handler, because they touch fields
                    // and views shared with the UI thread.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (destroyed || userExitRequested) {
                                return;
                            }
                            appendDiagnostic("phase24_2e_default_network_available=true");
                            // A new network only acts when a restart is already pending; otherwise
                            // it is just logged.
                            if (networkRestartPending || lifecycleRestartPending) {
                                scheduleNetworkReconnectCheck(0L);
                            }
                        }
                    });
                }

                @Override
                public void onLost(Network network) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!canonicalPlaybackMode || destroyed || userExitRequested || lifecycleRecreateInProgress || isFinishing()) {
                                return;
                            }
                            // Loss sets both pending flags, so the reconnect path recreates the
                            // activity once a network is back.
                            networkRestartPending = true;
                            lifecycleRestartPending = true;
                            traceFlow("default_network_lost=YES reconnect_pending=YES source_identity_printed=false");
                            appendDiagnostic("phase24_2e_default_network_lost=true reconnect_pending=true");
                            // The stream is stopped only if something runs and no end was
                            // requested yet.
                            if (hasPlaybackWorkInProgress() && !stopRequested) {
                                stopAndCleanup("android_network_change");
                            }
                            if (overlayTextView != null) {
                                overlayTextView.setText("Network changed. Reconnecting — " + displayChannel());
                                showCanonicalStatus("Network changed. Reconnecting...", true);
                            }
                            // A check one second later either finds a new network or keeps
                            // waiting.
                            scheduleNetworkReconnectCheck(NETWORK_RECONNECT_RETRY_MS);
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
        // The flags are cleared even when unregistering throws, so a second call does nothing.
        defaultNetworkCallbackRegistered = false;
        defaultNetworkCallback = null;
    }

    /**
     * Reports whether the active network has internet capability; a missing manager or an
     * exception counts as usable, so a reconnect is attempted rather than blocked.
     */
    private boolean isUsableNetworkAvailable() {
        try {
            ConnectivityManager manager = connectivityManager;
            if (manager == null) {
                manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            }
            if (manager == null) {
                return true;
            }
            Network active = manager.getActiveNetwork();
            if (active == null) {
                return false;
            }
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(active);
            // Only the internet capability is checked, not whether it was validated.
            return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (Exception exc) {
            appendDiagnostic("phase24_2e_network_state_check_error=" + exc.getClass().getSimpleName());
            return true;
        }
    }

    /**
     * Queues one network check after delayMs; negative delays become 0 and an earlier queued check
     * is replaced.
     */
    private void scheduleNetworkReconnectCheck(long delayMs) {
        if (!canonicalPlaybackMode || destroyed || userExitRequested || lifecycleRecreateInProgress) {
            return;
        }
        mainHandler.removeCallbacks(networkReconnectRunnable);
        mainHandler.postDelayed(networkReconnectRunnable, Math.max(0L, delayMs));
    }

    /**
     * Full stop: logs the state, stops polling and the loopback server, leaves live mode, asks the
     * server to end the session, cleans both players, and enables the controls again.
     */
    private void stopAndCleanup(String reason) {
        traceFlow("stop_and_cleanup reason=" + safeReason(reason)
                + " datachannel_open_seen=" + directDataChannelOpenSeen
                + " live_playback_started=" + directDataChannelLivePlaybackStarted);
        cleanupStartMs = nowMs();
        stopPeriodicStats();
        // Native playback state is captured before endNativePlayback resets it.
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

        // Polling stops and the loopback server is torn down before the end request, so no late
        // chunk or poll acts on the session being ended.
        mainHandler.removeCallbacks(signalingPollRunnable);
        stopDataChannelLoopbackServer("stop_and_cleanup");
        exitLivePlaybackMode("stop_and_cleanup");
        setKeepScreenAwake(false, "stop_and_cleanup");
        // The session UUID is kept after this call; requestStreamEnd's stopRequested flag stops a
        // second end for it.
        requestStreamEnd(reason);

        if (webRtcPlayer != null) {
            webRtcPlayer.cleanup();
        }

        if (vlcPassThroughPlayer != null) {
            vlcPassThroughPlayer.cleanup();
        }

        endNativePlayback("stop_and_cleanup");
        // The second call here finds the flag already off and only logs it as unchanged.
        setKeepScreenAwake(false, "stop_and_cleanup");

        // The WebRTC renderer is shown again, so the manual screen is back in its default layout.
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
        // The start controls stay disabled while a session UUID is still held.
        setStreamControls(true);
    }

    /**
     * Sends one end request for the current session; with no session, or an end already sent, it
     * only logs.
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

        // Set before the async call, so repeated stops send one end request.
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

    /**
     * Copies the whole diagnostics log as plain text to the clipboard; an empty log only shows a
     * toast.
     */
    private void copyDiagnosticsToClipboard() {
        String diagnosticsText = diagnostics.toString();
        if (diagnosticsText.trim().isEmpty()) {
            Toast.makeText(this, "No diagnostics to copy yet", Toast.LENGTH_SHORT).show();
            return;
        }

        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (clipboardManager == null) {
            Toast.makeText(this, "Clipboard unavailable", Toast.LENGTH_SHORT).show();
            appendDiagnostic("copy_diagnostics_result=clipboard_unavailable");
            return;
        }

        clipboardManager.setPrimaryClip(ClipData.newPlainText("SoldeTor diagnostics", diagnosticsText));
        Toast.makeText(this, "Diagnostics copied", Toast.LENGTH_SHORT).show();
        appendDiagnostic("copy_diagnostics_result=copied length=" + diagnosticsText.length());
    }

    /**
     * Opens the system share chooser with the log as plain text; no app to handle it only shows a
     * toast.
     */
    private void shareDiagnostics() {
        appendDiagnostic("share_diagnostics_requested=true");
        String diagnosticsText = diagnostics.toString();
        if (diagnosticsText.trim().isEmpty()) {
            Toast.makeText(this, "No diagnostics to share yet", Toast.LENGTH_SHORT).show();
            appendDiagnostic("share_diagnostics_result=empty");
            return;
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "SoldeTor Android diagnostics");
        shareIntent.putExtra(Intent.EXTRA_TEXT, diagnosticsText);

        try {
            startActivity(Intent.createChooser(shareIntent, "Share SoldeTor diagnostics"));
            appendDiagnostic("share_diagnostics_result=share_sheet_opened length=" + diagnosticsText.length());
        } catch (Exception error) {
            Toast.makeText(this, "Share unavailable", Toast.LENGTH_SHORT).show();
            appendDiagnostic("share_diagnostics_result=failed error=" + error.getClass().getSimpleName() + ": " + valueOrNull(error.getMessage()));
        }
    }

    // Manual canonical source control: available only after canonical media
    // was seen and another known source remains.
    private boolean hasManualCanonicalNextSourceAvailable() {
        if (!canonicalPlaybackMode || destroyed || stopRequested || canonicalFailoverInProgress || !canonicalMediaBytesSeen) {
            return false;
        }
        String current = currentStreamSessionUuid == null ? "" : currentStreamSessionUuid.trim();
        if (current.isEmpty()) {
            return false;
        }
        if (canonicalEligibleSourceCount > 0) {
            int attempted = canonicalFailedSessionUuids.size() + 1;
            return attempted < canonicalEligibleSourceCount;
        }
        // With an unknown eligible count, at least two remaining candidates are needed, since one
        // of them is the current source.
        return canonicalRemainingCandidateCount > 1;
    }

    /**
     * Builds the "Source N of M" status with a tap hint or last-source note; shown only while a
     * committed source plays and no switch runs.
     */
    private void updateCanonicalSourceControlStatus() {
        if (!canonicalPlaybackMode || !canonicalMediaBytesSeen || canonicalFailoverInProgress || playerConsumerStatusTextView == null) {
            return;
        }
        // Falls back to failed count + 1 when the server gave no attempt number, and is clamped to
        // 1..total. For example, attempt 4 of total 3 shows "Source 3 of 3".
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
        // The tap hint appears only when a next source remains; the last-source note appears only
        // when more than one source exists.
        if (hasManualCanonicalNextSourceAvailable()) {
            status += " - Tap for Next Source";
        } else if (total > 1) {
            status += " - Last available source";
        }
        showCanonicalStatus(status, true);
    }

    /**
     * Handles the Next Source tap: checks that playback committed and no switch runs, then asks
     * for a session excluding the current and failed sources. Returns true when the request was
     * sent.
     */
    private boolean requestManualCanonicalNextSource(String trigger) {
        String safeTrigger = safeReason(trigger);
        if (!canonicalPlaybackMode || destroyed) {
            appendDiagnostic("manual_next_source_ignored=not_canonical_or_destroyed trigger=" + safeTrigger);
            return false;
        }
        // Before the first media bytes the tap only explains itself; automatic failover covers
        // that phase.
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
        // The exclusion list is the failed list plus the current session, with no duplicate entry.
        List<String> excludeSessionUuids = new ArrayList<>(canonicalFailedSessionUuids);
        if (!excludeSessionUuids.contains(current)) {
            excludeSessionUuids.add(current);
        }
        // For example, eligible 2 with one failed session and the current one gives 2 excluded, so
        // the tap reports no other source without asking the server.
        if (canonicalEligibleSourceCount > 0 && excludeSessionUuids.size() >= canonicalEligibleSourceCount) {
            showCanonicalOverlay();
            showCanonicalStatus("No other source is available.", true);
            appendDiagnostic("manual_next_source_ignored=known_sources_exhausted excluded_sessions="
                    + excludeSessionUuids.size());
            return false;
        }

        // Marked in progress before the request, so a second tap or an automatic failover is
        // ignored meanwhile.
        canonicalFailoverInProgress = true;
        final String requestingSession = current;
        traceFlow("manual_next_source_request_start=YES excluded_previous_sessions="
                + excludeSessionUuids.size() + " source_identity_printed=false");
        appendDiagnostic("manual_next_source_request_start=true trigger=" + safeTrigger);
        appendDiagnostic("manual_next_source_excluded_session_count=" + excludeSessionUuids.size());
        showCanonicalOverlay();
        showCanonicalStatus("Finding another source...", true);

        apiClient.requestCanonicalStreamSession(canonicalChannelId, canonicalStateCode, "direct_passthrough", excludeSessionUuids,
                new ApiCallback<SoldeTorApiClient.StreamSessionResult>() {
                    @Override
                    public void onSuccess(SoldeTorApiClient.StreamSessionResult replacement) {
                        if (replacement == null || replacement.streamSessionUuid == null || replacement.streamSessionUuid.trim().isEmpty()) {
                            canonicalFailoverInProgress = false;
                            showCanonicalOverlay();
                            showCanonicalStatus("Another source could not be authorized.", true);
                            appendDiagnostic("manual_next_source_authorization=INVALID_EMPTY_SESSION");
                            return;
                        }
                        String replacementSession = replacement.streamSessionUuid.trim();
                        // The user or lifecycle may have moved on, or playback was stopped, while the
                        // request was in flight. The newly authorized session is then ended on the
                        // server so it does not stay open unused.
                        if (destroyed || stopRequested || lifecycleRestartPending || networkRestartPending || userExitRequested || lifecycleRecreateInProgress) {
                            canonicalFailoverInProgress = false;
                            endReplacementSessionQuietly(replacementSession, "android_manual_next_source_stale_authorization");
                            return;
                        }
                        // A server that returns the same session has not switched; the current
                        // playback is kept.
                        if (replacementSession.equalsIgnoreCase(requestingSession)) {
                            canonicalFailoverInProgress = false;
                            showCanonicalOverlay();
                            showCanonicalStatus("Another source could not be selected.", true);
                            appendDiagnostic("manual_next_source_authorization=REJECTED_SAME_SESSION");
                            return;
                        }
                        traceFlow("manual_next_source_authorized=YES selection_attempt="
                                + replacement.selectionAttempt + " source_identity_printed=false");
                        appendDiagnostic("manual_next_source_authorized=true");
                        // The left session joins the failed list, so later requests keep excluding
                        // it.
                        if (!canonicalFailedSessionUuids.contains(requestingSession)) {
                            canonicalFailedSessionUuids.add(requestingSession);
                        }
                        transitionToAuthorizedCanonicalNextSource(requestingSession, replacement, safeTrigger);
                    }

                    @Override
                    public void onError(String message) {
                        canonicalFailoverInProgress = false;
                        traceFlow("manual_next_source_authorized=NO error_contents_printed=false");
                        appendDiagnostic("manual_next_source_authorization_error=true contents_printed=false");
                        showCanonicalOverlay();
                        showCanonicalStatus("No other source is currently available.", true);
                    }
                });
        // Returns right after sending; the outcome arrives in the callbacks.
        return true;
    }

    /**
     * Ends a session this screen will not use, logging only PASS or ERROR; blank UUIDs are
     * skipped.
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

    /**
     * First half of a manual switch: tears down the current playback and state, ends the previous
     * session, then starts the replacement whether that end succeeded or not.
     */
    private void transitionToAuthorizedCanonicalNextSource(String previousSession, SoldeTorApiClient.StreamSessionResult replacement, String trigger) {
        mainHandler.removeCallbacks(signalingPollRunnable);
        stopPeriodicStats();
        setKeepScreenAwake(false, "manual_next_source_transition");
        stopDataChannelLoopbackServer("manual_next_source_transition");
        exitLivePlaybackMode("manual_next_source_transition");
        // stopRequested stays true during the switch, so live chunks from the old source are
        // dropped and late failures count as duplicates.
        stopRequested = true;
        if (webRtcPlayer != null) {
            webRtcPlayer.cleanup();
        }
        if (vlcPassThroughPlayer != null) {
            vlcPassThroughPlayer.cleanup();
        }
        // Cleared before the async end call, so the shared start guards see no held session while
        // it runs.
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
                        beginAuthorizedCanonicalNextSource(replacement);
                    }

                    @Override
                    public void onError(String message) {
                        appendDiagnostic("manual_next_source_previous_session_end=ERROR contents_printed=false");
                        // An end error does not block the switch; the previous session is only
                        // logged as not confirmed.
                        beginAuthorizedCanonicalNextSource(replacement);
                    }
                });
    }

    /**
     * Second half of a manual switch: the replacement session is already authorized, so it is set
     * as current directly and only a new offer is created.
     */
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
        // A lifecycle change during the end call drops the replacement and ends it on the server.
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

        stopRequested = false;
        canonicalFailoverInProgress = false;
        // Clearing media-seen gives the new source its own failover window until its first bytes
        // arrive.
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

        // Without a loopback server, live bytes could not reach libVLC, so the replacement is
        // ended and the switch reports failure.
        if (!ensureDataChannelLoopbackServerStarted()) {
            endReplacementSessionQuietly(replacementUuid, "android_manual_next_source_loopback_failed");
            showCanonicalOverlay();
            showCanonicalStatus("Source switch failed: local playback path unavailable.", true);
            return;
        }

        streamStartMs = nowMs();
        // Request times equal the start time, since no request was made for this source; the
        // derived request spans come out as 0.
        requestSessionStartMs = streamStartMs;
        requestSessionDoneMs = streamStartMs;
        // Setting the UUID and the requested flag makes onLocalOfferCreated post the offer for
        // this session.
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
        // From here the shared path runs: offer callback, sendOfferToServer and pollForAnswer.
        webRtcPlayer.createControlledDataChannelSampleProofOffer();
    }

    /**
     * Returns true when the failure is taken over here, so the caller skips its own terminal
     * handling. That also covers a lifecycle transition or a failover already running, where
     * nothing else happens. Returns false outside canonical mode, once media bytes were seen,
     * after destroy, while a stop is requested outside a failover, or when no session UUID is known.
     */
    private boolean attemptCanonicalSourceFailover(
            String reason,
            String technicalMessage
    ) {
        // No failover outside canonical mode, after media was seen, after destroy, or after a
        // plain stop that is not part of a failover.
        if (!canonicalPlaybackMode
                || canonicalMediaBytesSeen
                || destroyed
                || (stopRequested && !canonicalFailoverInProgress)) {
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

        // The session that just failed; it is added to the exclusion list and ended below.
        final String failedSessionUuid = currentStreamSessionUuid == null
                ? "" : currentStreamSessionUuid.trim();
        if (failedSessionUuid.isEmpty()) {
            appendDiagnostic("canonical_failover_skipped=no_failed_stream_session_uuid reason="
                    + valueOrNull(reason));
            return false;
        }

        canonicalFailoverInProgress = true;
        if (!canonicalFailedSessionUuids.contains(failedSessionUuid)) {
            canonicalFailedSessionUuids.add(failedSessionUuid);
        }
        traceFlow("canonical_source_attempt_failed=YES attempt=" + canonicalSelectionAttempt
                + " reason=" + safeReason(reason)
                + " media_bytes_seen=false source_identity_printed=false");
        appendDiagnostic("canonical_failover_triggered=true reason=" + valueOrNull(reason));
        appendDiagnostic("canonical_failover_technical_message=" + valueOrNull(technicalMessage));
        appendDiagnostic("canonical_failover_failed_session_count=" + canonicalFailedSessionUuids.size());
        appendDiagnostic("canonical_failover_source_identity_exposed=false");

        // Stop retrying once every known source failed, or after a fixed number of failed sessions.
        final boolean sourceCountKnown = canonicalEligibleSourceCount > 0;
        final boolean exhaustedByKnownCount = sourceCountKnown
                && canonicalFailedSessionUuids.size() >= canonicalEligibleSourceCount;
        final boolean exhaustedBySafetyCap = canonicalFailedSessionUuids.size() >= MAX_CANONICAL_SOURCE_ATTEMPTS;
        final boolean retryAllowed = !exhaustedByKnownCount && !exhaustedBySafetyCap;
        mainHandler.removeCallbacks(signalingPollRunnable);
        stopPeriodicStats();
        setKeepScreenAwake(false, "canonical_source_failover");
        stopDataChannelLoopbackServer("canonical_source_failover");
        exitLivePlaybackMode("canonical_source_failover");
        // Set before the players are cleaned up. While it is true, with the failover in progress,
        // a failure reported into attemptCanonicalSourceFailover is ignored as a duplicate instead
        // of starting a second failover. The delayed retry clears it again.
        stopRequested = true;
        if (webRtcPlayer != null) {
            webRtcPlayer.cleanup();
        }
        if (vlcPassThroughPlayer != null) {
            vlcPassThroughPlayer.cleanup();
        }
        // The attempt's state is cleared before the async end call, so a later start guard does
        // not see a held session.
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
        // When no retry is allowed, this status stays as the final message for the user.
        showCanonicalStatus(retryAllowed ? "Trying another available source..." : "Channel is currently unavailable.", true);

        // The next step runs after the end call in both outcomes, so a failed end does not stall
        // the chain.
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

    /**
     * Ends a failover: gives up when no retry is allowed, or starts the next session request after
     * 350 ms.
     */
    private void completeCanonicalFailoverTransition(boolean retryAllowed) {
        // After destroy only the flag is cleared; nothing new starts.
        if (destroyed) {
            canonicalFailoverInProgress = false;
            return;
        }
        // When exhausted, stopRequested is cleared and the controls return, leaving the
        // unavailable status on screen.
        if (!retryAllowed) {
            canonicalFailoverInProgress = false;
            stopRequested = false;
            setStreamControls(true);
            traceFlow("canonical_failover_exhausted=YES failed_source_count="
                    + canonicalFailedSessionUuids.size() + " source_identity_printed=false");
            appendDiagnostic("canonical_failover_exhausted=true");
            return;
        }
        // The retry clears stop, failover and media flags right before the new start, because
        // startDirectDataChannelMpegTsSampleProof otherwise sees a stale state.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    canonicalFailoverInProgress = false;
                    return;
                }
                stopRequested = false;
                canonicalFailoverInProgress = false;
                canonicalMediaBytesSeen = false;
                traceFlow("canonical_failover_retry_start=YES excluded_previous_sessions="
                        + canonicalFailedSessionUuids.size() + " source_identity_printed=false");
                appendDiagnostic("canonical_failover_retry_start=true excluded_previous_sessions="
                        + canonicalFailedSessionUuids.size());
                startDirectDataChannelMpegTsSampleProof();
            }
        }, CANONICAL_FAILOVER_RETRY_DELAY_MS);
    }

    /**
     * Ends a failed attempt that failover did not take over: ends the server session, cleans both
     * players, clears the session state, and shows a message chosen from the technical text.
     */
    private void handleTerminalStreamFailure(String source, String technicalMessage) {
        String safeSource = valueOrNull(source);
        String safeMessage = valueOrNull(technicalMessage);
        // valueOrNull turns blank inputs into "NULL" before use, so the log and message lookup
        // always receive text.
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
        // The end request is sent only if a session is held.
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
        // stopRequested is cleared after the end request, so the next start and failover checks
        // see an idle screen.
        stopRequested = false;
        // For example, a message "remote_stop_message_received" selects the stopped text, and
        // "session_status=ended" gets the generic text.
        overlayTextView.setText(friendlyTerminalFailureMessage(safeMessage));
        if (canonicalPlaybackMode) {
            showCanonicalStatus(friendlyTerminalFailureMessage(safeMessage), true);
        }
        setStreamControls(true);
    }

    /**
     * Exact matches after trimming and lowercasing; for example " Ended " counts as terminal,
     * while "ending" does not.
     */
    private boolean isTerminalSessionStatus(String status) {
        String normalized = lower(status);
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

    /**
     * Substring matches after lowercasing, so the check finds these words anywhere in an error
     * text, for example a response containing "http 409".
     */
    private boolean isTerminalPollError(String message) {
        String normalized = lower(message);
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

    /**
     * Maps a technical message to one of three user texts by substrings, checked in order: weak
     * signal first, then remote stop, then a generic fallback.
     */
    private String friendlyTerminalFailureMessage(String technicalMessage) {
        String normalized = lower(technicalMessage);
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
     * Returns the first non-blank trimmed value among the keys, in order, or "" when none is
     * present.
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
        // The second dot-separated part decides the 172 case: 20 passes, 32 fails, and a
        // non-numeric part fails.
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
        return value == null ? "" : value.trim().toLowerCase(Locale.US);
    }

    /**
     * Marks libVLC playback as started and restarts the 10 s status loop, so only one status loop
     * runs at a time.
     */
    private void beginNativePlayback(String kind) {
        nativePlaybackActive = true;
        nativePlaybackHadVout = false;
        nativePlaybackKind = valueOrNull(kind);
        nativePlaybackLastState = "requested";
        nativePlaybackStartMs = nowMs();
        mainHandler.removeCallbacks(nativePlaybackStatusRunnable);
        appendDiagnostic("native_playback_active=true kind=" + valueOrNull(nativePlaybackKind));
        appendDiagnostic("native_playback_start_elapsed_ms=" + nativePlaybackStartMs);
        mainHandler.postDelayed(nativePlaybackStatusRunnable, NATIVE_PLAYBACK_STATUS_INTERVAL_MS);
    }

    /**
     * Logs the playback summary and resets all native state; skipped only when nothing was active
     * and no start time is set.
     */
    private void endNativePlayback(String reason) {
        if (!nativePlaybackActive && nativePlaybackStartMs <= 0L) {
            appendDiagnostic("native_playback_end_skipped=not_active reason=" + valueOrNull(reason));
            return;
        }
        long durationMs = nativePlaybackStartMs > 0L ? nowMs() - nativePlaybackStartMs : -1L;
        appendDiagnostic("native_playback_active=false reason=" + valueOrNull(reason));
        appendDiagnostic("native_playback_duration_ms=" + durationMs);
        appendDiagnostic("native_playback_final_state=" + valueOrNull(nativePlaybackLastState));
        appendDiagnostic("native_playback_vout_seen=" + nativePlaybackHadVout);
        mainHandler.removeCallbacks(nativePlaybackStatusRunnable);
        nativePlaybackActive = false;
        nativePlaybackKind = "none";
        nativePlaybackLastState = "idle";
        nativePlaybackStartMs = 0L;
        nativePlaybackHadVout = false;
    }

    /**
     * Records each libVLC state and reacts to it: playing or video output clears the status,
     * errors show a message, and end or stop may trigger the live graceful stop or end playback.
     */
    private void handleNativePlayerState(String state) {
        String safeState = valueOrNull(state);
        appendDiagnostic("native_player_state=" + safeState);
        nativePlaybackLastState = safeState;
        // Any state beginning with vlc_vout_ counts as video output seen, which also stops the
        // no-output cache retries.
        if (safeState.startsWith("vlc_vout_")) {
            nativePlaybackHadVout = true;
            appendDiagnostic("native_playback_vout_seen=true");
        }

        // States are tested by substring, and in this order, so a state containing both "playing"
        // and "error" takes this first branch.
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
            // Reached only for states containing stopped or end_reached while native playback is
            // active, since states containing error take the branch above. A live stream that ends
            // here before its DataChannel end gets the graceful stop.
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
            // A plain stopped state is only logged; end_reached ends playback and leaves live
            // mode.
            if (safeState.contains("end_reached")) {
                endNativePlayback("vlc_end_reached");
                setKeepScreenAwake(false, "native_playback_end_reached");
                exitLivePlaybackMode("native_playback_end_reached");
            }
        }
    }

    /**
     * Tracks the DataChannel state: OPEN marks the channel as seen; CLOSING or CLOSED stops stats,
     * ends the loopback stream, and may trigger failover.
     */
    private void handleDataChannelState(String state) {
        String safeState = valueOrNull(state);
        traceFlow("datachannel_state=" + safeState);
        appendDiagnostic("datachannel_state_timeline=" + safeState);
        if ("OPEN".equalsIgnoreCase(safeState)) {
            directDataChannelOpenSeen = true;
            appendDiagnostic("phase22_5a_datachannel_open_seen=true");
            if (directDataChannelSampleProofActive) {
                appendDiagnostic("phase22_5b_datachannel_open_seen=true");
                appendDiagnostic("phase22_7a_datachannel_live_capable_open_seen=true");
                overlayTextView.setText("DataChannel open. Receiving MPEG-TS sample/live TV — " + displayChannel());
            } else {
                overlayTextView.setText("DataChannel open. Waiting for Pi pong — " + displayChannel());
            }
        } else if ("CLOSED".equalsIgnoreCase(safeState) || "CLOSING".equalsIgnoreCase(safeState)) {
            appendDiagnostic("phase22_5a_datachannel_terminal_state=" + safeState);
            stopPeriodicStats();
            // Marking the loopback end lets libVLC reach the end of the stream instead of waiting
            // for more bytes.
            if (dataChannelLoopbackTsServer != null) {
                dataChannelLoopbackTsServer.markEnd();
            }
            // Failover here needs an open channel that closed before any media and outside an
            // ongoing stop or switch.
            if ("CLOSED".equalsIgnoreCase(safeState)
                    && canonicalPlaybackMode
                    && directDataChannelOpenSeen
                    && !canonicalMediaBytesSeen
                    && !canonicalFailoverInProgress
                    && !stopRequested
                    && !destroyed) {
                attemptCanonicalSourceFailover("datachannel_closed_before_media", "datachannel_closed_before_first_mpegts_bytes");
            }
        }
    }

    /**
     * Logs DataChannel text messages and flags the handshake proof as passed when the pong marker
     * arrives.
     */
    private void handleDataChannelMessage(String summary) {
        appendDiagnostic("phase22_5a_datachannel_message_summary=" + valueOrNull(summary));
        if (summary != null && summary.contains("known_message=pi_pong_phase22_5a")) {
            directDataChannelPongSeen = true;
            appendDiagnostic("phase22_5a_datachannel_pong_seen=true");
            appendDiagnostic("PHASE_22_5A_ANDROID_DATACHANNEL_HANDSHAKE=PASS");
            overlayTextView.setText("DataChannel ping/pong PASS — " + displayChannel());
        } else if (summary != null && summary.contains("known_message=pi_hello_phase22_5a")) {
            appendDiagnostic("phase22_5a_pi_hello_seen=true");
        }
    }

    /**
     * Reacts to transfer markers in the event summary; several markers may appear in one summary,
     * so each check is independent.
     */
    private void handleDataChannelFileTransferEvent(String summary) {
        appendDiagnostic("phase22_5b_datachannel_file_transfer_event=" + valueOrNull(summary));
        if (summary != null && summary.contains("pi_sample_start_phase22_5b")) {
            overlayTextView.setText("Receiving MPEG-TS sample over DataChannel — " + displayChannel());
        }
        if (summary != null && summary.contains("pi_sample_end_phase22_5b")) {
            appendDiagnostic("phase22_5b_sample_end_marker_seen=true");
        }
        if (summary != null && summary.contains("pi_live_start_phase22_7a")) {
            overlayTextView.setText("Receiving live TVHeadend MPEG-TS over DataChannel — " + displayChannel());
            appendDiagnostic("phase22_7a_live_start_marker_seen=true");
            // A new live start allows graceful stop again and makes sure the loopback server runs
            // before chunks arrive.
            liveStopSentForNativeEnd = false;
            ensureDataChannelLoopbackServerStarted();
        }
        if (summary != null && summary.contains("phase22_7a_live_base64_chunk_received=true")) {
            overlayTextView.setText("Receiving live TV over DataChannel. Buffering for progressive libVLC — " + displayChannel());
        }
        if (summary != null && summary.contains("pi_live_end_phase22_7a")) {
            appendDiagnostic("phase22_7a_live_end_marker_seen=true");
        }
        if (summary != null && summary.contains("pi_live_abort_phase22_7a")) {
            appendDiagnostic("phase22_7a_live_abort_marker_seen=true");
            // An abort only has an effect through failover; outside canonical mode, or after
            // media, it is just logged.
            attemptCanonicalSourceFailover("pi_live_abort", "pi_live_abort_before_first_mpegts_bytes");
        }
    }


    /**
     * Handles a finished sample file: validates it, copies it to a separate playback cache, stops
     * WebRTC, and starts libVLC on the copy after 750 ms.
     */
    private void handleDataChannelMpegTsSampleComplete(
            File file,
            long bytes,
            int chunks
    ) {
        directDataChannelSampleCompleteSeen = true;

        appendDiagnostic("===== phase22_6b_datachannel_mpegts_sample_complete_cache_playback_fix =====");
        appendDiagnostic("phase=22.6B_android_datachannel_cache_playback_fix");
        appendDiagnostic("datachannel_sample_complete=true");
        appendDiagnostic("datachannel_sample_bytes_received=" + bytes);
        appendDiagnostic("datachannel_sample_chunks_received=" + chunks);
        appendDiagnostic("datachannel_sample_cache_file_exists=" + (file != null && file.exists()));
        appendDiagnostic("datachannel_sample_cache_file_readable=" + (file != null && file.canRead()));
        appendDiagnostic("datachannel_sample_cache_path_printed=false");
        appendDiagnostic("tvheadend_url_known_by_android=false");
        appendDiagnostic("tvheadend_credentials_known_by_android=false");
        appendDiagnostic("datachannel_sample_contents_printed=false");
        appendDiagnostic("datachannel_cache_playback_fix_enabled=true");

        // A missing, unreadable or empty file stops here, and no playback is tried.
        if (file == null || !file.exists() || !file.canRead() || bytes <= 0L) {
            appendDiagnostic("phase22_6b_sample_playback_skipped=invalid_cache_file");
            overlayTextView.setText("DataChannel sample received but cache file invalid — " + displayChannel());
            return;
        }

        appendDiagnostic("datachannel_sample_cache_file_size_bytes=" + file.length());
        appendDiagnostic(
                "datachannel_sample_size_matches_expected="
                        + (file.length() == bytes)
        );
        // MPEG-TS packets are 188 bytes each, so a file of 1,880 bytes is an exact multiple and
        // 1,881 is not.
        appendDiagnostic(
                "datachannel_sample_size_multiple_of_188="
                        + (file.length() > 0 && file.length() % 188 == 0)
        );
        appendDiagnostic("datachannel_sample_ts_sync_probe=" + probeMpegTsSync(file));

        // Playback reads a copy, so libVLC does not read the file the DataChannel wrote.
        File playbackFile = copyDataChannelSampleToNativePlaybackCache(file, bytes);

        if (playbackFile == null
                || !playbackFile.exists()
                || !playbackFile.canRead()
                || playbackFile.length() <= 0L) {
            appendDiagnostic("phase22_6b_sample_playback_skipped=playback_cache_prepare_failed");
            overlayTextView.setText("DataChannel sample received but playback cache failed — " + displayChannel());
            return;
        }

        // Remembering the file and clearing the retry flag allows one later replay of this copy.
        lastDataChannelNativePlaybackFile = playbackFile;
        dataChannelNativePlaybackRetryAttempted = false;

        appendDiagnostic("phase22_6b_playback_cache_file_exists=true");
        appendDiagnostic("phase22_6b_playback_cache_file_readable=" + playbackFile.canRead());
        appendDiagnostic("phase22_6b_playback_cache_file_size_bytes=" + playbackFile.length());
        appendDiagnostic("phase22_6b_playback_cache_path_printed=false");
        appendDiagnostic("phase22_6b_stop_periodic_stats_before_native_playback=true");

        // Stats stop and WebRTC is cleaned up because the sample is complete and playback now
        // comes from the local file.
        stopPeriodicStats();

        if (webRtcPlayer != null) {
            appendDiagnostic("phase22_6b_webrtc_cleanup_before_native_playback=true");
            webRtcPlayer.cleanup();
        }

        overlayTextView.setText("DataChannel sample received. Preparing libVLC playback — " + displayChannel());

        // The 750 ms gap separates WebRTC cleanup from the libVLC start, as the reason label
        // passed along records.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                playDataChannelPlaybackCacheFile(playbackFile, "initial_after_webrtc_cleanup_delay");
            }
        }, DATACHANNEL_CACHE_PLAYBACK_DELAY_MS);
    }

    /**
     * Handles live progress: marks the end when seen, starts libVLC through the loopback server
     * once 512 KiB is buffered, and retries once from the finished file when live playback gave no
     * video.
     */
    private void handleDataChannelMpegTsLiveProgress(
            File file,
            long bytes,
            int chunks,
            boolean endSeen
    ) {
        appendDiagnostic("===== phase22_7a_datachannel_live_progressive_playback =====");
        appendDiagnostic("phase=22.7B_android_datachannel_live_tvh_loopback_playback");
        appendDiagnostic("datachannel_live_progress_event=true");
        appendDiagnostic("datachannel_live_bytes_received=" + bytes);
        appendDiagnostic("datachannel_live_chunks_received=" + chunks);
        appendDiagnostic("datachannel_live_end_seen=" + endSeen);
        appendDiagnostic("datachannel_live_cache_file_exists=" + (file != null && file.exists()));
        appendDiagnostic("datachannel_live_cache_file_readable=" + (file != null && file.canRead()));
        appendDiagnostic("datachannel_live_cache_path_printed=false");
        appendDiagnostic("tvheadend_url_known_by_android=false");
        appendDiagnostic("tvheadend_credentials_known_by_android=false");
        appendDiagnostic("datachannel_live_contents_printed=false");

        // The end flag counts as sample complete, so a later libVLC stop is no longer treated as
        // early.
        if (endSeen) {
            directDataChannelSampleCompleteSeen = true;
            appendDiagnostic("phase22_7a_live_end_seen=true");
            if (dataChannelLoopbackTsServer != null) {
                dataChannelLoopbackTsServer.markEnd();
            }
        }

        // Without a valid cache file, progress is only logged; the end marking above has already
        // happened.
        if (file == null || !file.exists() || !file.canRead() || bytes <= 0L) {
            appendDiagnostic("phase22_7a_live_progress_skipped=invalid_cache_file");
            return;
        }

        appendDiagnostic("datachannel_live_cache_file_size_bytes=" + file.length());
        appendDiagnostic("datachannel_live_size_multiple_of_188=" + (file.length() > 0 && file.length() % 188 == 0));
        appendDiagnostic("datachannel_live_ts_sync_probe=" + probeMpegTsSync(file));

        // Once playback started, progress events only matter for the one-time retry below.
        if (directDataChannelLivePlaybackStarted) {
            appendDiagnostic("phase22_7a_live_progressive_playback_already_started=true");

            // Once the live stream has ended without the loopback player ever getting a video output,
            // retry playback a single time from the completed cache file.
            if (endSeen
                    && "datachannel_mpegts_live".equals(nativePlaybackKind)
                    && !nativePlaybackHadVout
                    && !dataChannelNativePlaybackRetryAttempted
                    && file.exists()
                    && file.canRead()
                    && file.length() > 0L) {
                // Set before cleanup, so further progress events do not queue a second retry.
                dataChannelNativePlaybackRetryAttempted = true;
                appendDiagnostic("phase22_7b_loopback_live_no_vout_completed_cache_retry=true");
                appendDiagnostic("phase22_7b_loopback_live_no_vout_completed_cache_size_bytes=" + file.length());
                appendDiagnostic("phase22_7b_loopback_live_no_vout_completed_cache_path_printed=false");
                appendDiagnostic("phase22_7b_loopback_live_no_vout_tvheadend_url_known_by_android=false");
                appendDiagnostic("phase22_7b_loopback_live_no_vout_tvheadend_credentials_known_by_android=false");
                // The retry reads the complete cache file written by the DataChannel, not a copy.
                lastDataChannelNativePlaybackFile = file;
                if (vlcPassThroughPlayer != null) {
                    vlcPassThroughPlayer.cleanup();
                }
                endNativePlayback("phase22_7b_loopback_live_no_vout_before_completed_cache_retry");
                setKeepScreenAwake(false, "phase22_7b_loopback_live_no_vout_before_completed_cache_retry");
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        appendDiagnostic("phase22_7b_completed_cache_retry_after_loopback_live_no_vout_start=true");
                        playDataChannelPlaybackCacheFile(lastDataChannelNativePlaybackFile, "phase22_7b_completed_cache_after_loopback_live_no_vout");
                    }
                }, DATACHANNEL_CACHE_PLAYBACK_DELAY_MS);
            }
            return;
        }

        // For example, 300,000 bytes without the end keeps waiting, 600,000 bytes starts playback,
        // and an end at 100,000 bytes starts playback at once.
        if (!endSeen && bytes < DATACHANNEL_LIVE_PROGRESSIVE_PLAYBACK_MIN_BYTES) {
            appendDiagnostic(
                    "phase22_7b_live_prebuffer_waiting_for_more_bytes=true target_bytes="
                            + DATACHANNEL_LIVE_PROGRESSIVE_PLAYBACK_MIN_BYTES
            );
            return;
        }

        // Marked started before the checks below, so a failed start is not tried again on later
        // progress events.
        directDataChannelLivePlaybackStarted = true;
        lastDataChannelNativePlaybackFile = file;
        dataChannelNativePlaybackRetryAttempted = false;

        // The server normally runs from the start of the attempt; this creates one if it was
        // stopped.
        if (!ensureDataChannelLoopbackServerStarted()) {
            appendDiagnostic("phase22_7b_loopback_live_playback_start_failed=server_not_available");
            overlayTextView.setText("DataChannel live playback failed: local loopback server unavailable — " + displayChannel());
            return;
        }

        Uri loopbackPlaybackUri = dataChannelLoopbackTsServer == null
                ? null
                : dataChannelLoopbackTsServer.playbackUri();

        if (loopbackPlaybackUri == null) {
            appendDiagnostic("phase22_7b_loopback_live_playback_start_failed=missing_loopback_uri");
            overlayTextView.setText("DataChannel live playback failed: local loopback URI unavailable — " + displayChannel());
            return;
        }

        if (remoteRenderer != null) {
            remoteRenderer.setVisibility(View.GONE);
        }

        if (nativeVlcVideoLayout != null) {
            nativeVlcVideoLayout.setVisibility(View.VISIBLE);
        }

        // Live mode hides the debug controls during playback; WebRTC keeps running because chunks
        // still arrive over it.
        enterLivePlaybackMode("datachannel_loopback_live_start");
        ensureNativePlayerInitialized("datachannel_mpegts_live_loopback_phase22_7b");

        if (vlcPassThroughPlayer == null) {
            appendDiagnostic("phase22_7b_loopback_live_playback_start_failed=no_native_player_instance");
            overlayTextView.setText("DataChannel live playback failed: no native player — " + displayChannel());
            return;
        }

        // The kind label datachannel_mpegts_live is what handleNativePlayerState and the retry
        // above test for.
        beginNativePlayback("datachannel_mpegts_live");
        setKeepScreenAwake(true, "datachannel_mpegts_live_loopback_phase22_7b");
        vlcPassThroughPlayer.playSafeApprovedLoopbackLiveUri(loopbackPlaybackUri);

        appendDiagnostic("phase22_7b_datachannel_live_loopback_playback_requested=true");
        appendDiagnostic("phase22_7b_loopback_prebuffer_bytes=" + DATACHANNEL_LIVE_PROGRESSIVE_PLAYBACK_MIN_BYTES);
        appendDiagnostic("phase22_7a_datachannel_live_progressive_playback_requested=true");
        appendDiagnostic("phase22_7a_webrtc_cleanup_before_native_playback=false");
        appendDiagnostic("phase22_7b_playback_source_is_android_localhost_loopback_http=true");
        appendDiagnostic("phase22_7b_playback_loopback_uri_printed=false");
        overlayTextView.setText("Playing DataChannel live TV through Android-local VLC loopback — " + displayChannel());
    }

    /**
     * Reuses a running loopback server, otherwise builds and starts a new one; returns whether it
     * runs.
     */
    private boolean ensureDataChannelLoopbackServerStarted() {
        if (dataChannelLoopbackTsServer != null && dataChannelLoopbackTsServer.isRunning()) {
            return true;
        }

        // Its diagnostics go through the any-thread helper, since the server may report from its
        // own threads.
        dataChannelLoopbackTsServer = new DataChannelLoopbackTsServer(new DataChannelLoopbackTsServer.Listener() {
            @Override
            public void onDiagnostic(String line) {
                appendDiagnosticFromAnyThread(line);
            }
        });

        // A server that failed to start stays in the field, and the next call builds a fresh one.
        boolean started = dataChannelLoopbackTsServer.start();
        appendDiagnosticFromAnyThread("phase22_7b_loopback_server_available=" + started);
        appendDiagnosticFromAnyThread("phase22_7b_loopback_server_binds_android_localhost_only=true");
        appendDiagnosticFromAnyThread("phase22_7b_loopback_server_router_ports_opened=false");
        appendDiagnosticFromAnyThread("phase22_7b_loopback_server_lan_accessible=false");
        appendDiagnosticFromAnyThread("phase22_7b_loopback_server_tvh_credentials_known=false");
        appendDiagnosticFromAnyThread("phase22_7b_loopback_server_tvh_url_known=false");
        return started;
    }

    /**
     * Feeds one decoded live chunk into the loopback server, marks the first media bytes of a
     * canonical attempt, and logs only chunks 1 to 5 and every 5,000th chunk.
     */
    private void handleDataChannelMpegTsLiveChunk(
            byte[] data,
            long totalBytes,
            int chunks
    ) {
        if (data == null || data.length == 0) {
            return;
        }

        // Marking first media runs before the stop check below, so a chunk that is then dropped
        // still counts as first media.
        if (canonicalPlaybackMode && !canonicalMediaBytesSeen) {
            canonicalMediaBytesSeen = true;
            canonicalFailoverInProgress = false;
            traceFlow("canonical_first_mpegts_bytes_received=YES attempt=" + canonicalSelectionAttempt + " source_identity_printed=false");
            appendDiagnosticFromAnyThread("canonical_first_mpegts_bytes_received=true total_bytes=" + totalBytes);
            appendDiagnosticFromAnyThread("canonical_source_attempt_committed=true attempt=" + canonicalSelectionAttempt);
            // Posted, because this method may run off the UI thread and the status line is a view.
            mainHandler.post(this::updateCanonicalSourceControlStatus);
        }

        // Chunks are dropped during a stop, a failover or switch, after destroy, and after the
        // graceful live stop.
        if (stopRequested || destroyed || liveStopSentForNativeEnd) {
            if (chunks <= 5 || chunks % 5000 == 0) {
                appendDiagnosticFromAnyThread("phase22_7b_loopback_live_chunk_ignored_after_stop=true chunk=" + chunks);
            }
            return;
        }

        if (!ensureDataChannelLoopbackServerStarted()) {
            if (chunks <= 5 || chunks % 5000 == 0) {
                appendDiagnosticFromAnyThread("phase22_7b_loopback_live_chunk_dropped=server_unavailable chunk=" + chunks);
            }
            return;
        }

        // Chunks are passed on in arrival order; the loopback server serves them to libVLC.
        dataChannelLoopbackTsServer.offerChunk(data);

        if (chunks <= 5 || chunks % 5000 == 0) {
            appendDiagnosticFromAnyThread(
                    "phase22_7b_loopback_live_chunk_offered=true chunk=" + chunks
                            + " decoded_bytes=" + data.length
                            + " total_bytes=" + totalBytes
                            + " contents_printed=false"
            );
        }
    }

    /**
     * Stops the server and drops the reference, so the next ensure call builds a fresh one.
     */
    private void stopDataChannelLoopbackServer(String reason) {
        if (dataChannelLoopbackTsServer != null) {
            dataChannelLoopbackTsServer.stop(reason);
            dataChannelLoopbackTsServer = null;
        }
    }

    /*
     * When the native player reaches a terminal state during live playback, tells the Pi once to stop
     * the live DataChannel stream and then tears down the session after a short delay.
     */
    private void gracefullyStopLiveDataChannelDueToNativePlayer(String state) {
        // Repeated terminal states of the same live playback are only logged.
        if (liveStopSentForNativeEnd) {
            appendDiagnostic("phase22_7b_live_graceful_stop_already_sent=true state=" + valueOrNull(state));
            return;
        }

        liveStopSentForNativeEnd = true;
        appendDiagnostic("phase22_7b_live_graceful_stop_due_to_native_player=true state=" + valueOrNull(state));

        stopPeriodicStats();
        // The loopback server stops at once, so libVLC gets no more bytes while the stop message
        // goes out.
        stopDataChannelLoopbackServer("native_player_terminal_before_datachannel_end");

        if (webRtcPlayer != null) {
            // Asks the source to end the live feed over the DataChannel before the session itself
            // ends.
            webRtcPlayer.sendDataChannelLiveStop();
            appendDiagnostic("phase22_7b_live_stop_message_sent_to_pi=true known_message=android_live_stop_phase22_7a contents_printed=false");
        }

        endNativePlayback("native_player_terminal_before_datachannel_end");
        setKeepScreenAwake(false, "native_player_terminal_before_datachannel_end");

        // Tear down after a short delay so the live-stop message can be sent first.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // requestStreamEnd sends nothing if an end was already requested for this session.
                requestStreamEnd("android_live_native_player_terminal_before_datachannel_end");
                if (webRtcPlayer != null) {
                    webRtcPlayer.cleanup();
                }
                exitLivePlaybackMode("native_player_terminal_cleanup_complete");
                setStreamControls(true);
            }
        }, 1500);
    }

    /**
     * Enters live mode: hides the diagnostics panel and debug controls, leaving only playback
     * visible.
     */
    private void enterLivePlaybackMode(String reason) {
        livePlaybackModeActive = true;
        appendDiagnostic("phase22_7b_live_playback_mode_enter=true reason=" + valueOrNull(reason));
        if (diagnosticsScrollView != null) {
            diagnosticsScrollView.setVisibility(View.GONE);
        }
        diagnosticsVisible = false;
        if (toggleDiagnosticsButton != null) {
            toggleDiagnosticsButton.setText("Show Diagnostics");
        }
        // Hide the debug proof and control surfaces during live playback.
        if (playerNativeProofControlsLayout != null) {
            playerNativeProofControlsLayout.setVisibility(View.GONE);
        }
        if (playerLanLiveProofControlsLayout != null) {
            playerLanLiveProofControlsLayout.setVisibility(View.GONE);
        }
        if (playerDataChannelProofControlsLayout != null) {
            playerDataChannelProofControlsLayout.setVisibility(View.GONE);
        }
        if (playerSecondaryControlsLayout != null) {
            playerSecondaryControlsLayout.setVisibility(View.GONE);
        }
        if (startStreamButton != null) {
            startStreamButton.setVisibility(View.GONE);
        }
        if (statsSnapshotButton != null) {
            statsSnapshotButton.setVisibility(View.GONE);
        }
        appendDiagnostic("phase22_7b_debug_controls_hidden_for_live_playback=true");
    }

    /**
     * Leaves live mode once: shows the debug controls again, then reapplies the canonical chrome
     * in canonical mode so they stay hidden there.
     */
    private void exitLivePlaybackMode(String reason) {
        // Leaving live playback restores the manual debug controls.
        if (!livePlaybackModeActive) {
            return;
        }
        livePlaybackModeActive = false;
        appendDiagnostic("phase22_7b_live_playback_mode_exit=true reason=" + valueOrNull(reason));
        if (playerNativeProofControlsLayout != null) {
            playerNativeProofControlsLayout.setVisibility(View.VISIBLE);
        }
        if (playerLanLiveProofControlsLayout != null) {
            playerLanLiveProofControlsLayout.setVisibility(View.VISIBLE);
        }
        if (playerDataChannelProofControlsLayout != null) {
            playerDataChannelProofControlsLayout.setVisibility(View.VISIBLE);
        }
        if (playerSecondaryControlsLayout != null) {
            playerSecondaryControlsLayout.setVisibility(View.VISIBLE);
        }
        if (startStreamButton != null) {
            startStreamButton.setVisibility(View.VISIBLE);
        }
        if (statsSnapshotButton != null) {
            statsSnapshotButton.setVisibility(View.VISIBLE);
        }
        if (canonicalPlaybackMode) {
            applyCanonicalPlayerChrome();
        }
    }

    /**
     * Copies the received sample into one fixed playback cache file, overwriting the earlier copy,
     * and logs size and sync checks; returns null on any failure.
     */
    private File copyDataChannelSampleToNativePlaybackCache(File sourceFile, long expectedBytes) {
        appendDiagnostic("===== phase22_6b_copy_datachannel_sample_to_native_playback_cache =====");
        appendDiagnostic("source_cache_path_printed=false");
        appendDiagnostic("target_cache_path_printed=false");
        appendDiagnostic("expected_bytes=" + expectedBytes);
        appendDiagnostic("tvheadend_url_known_by_android=false");
        appendDiagnostic("tvheadend_credentials_known_by_android=false");

        if (sourceFile == null || !sourceFile.exists() || !sourceFile.canRead()) {
            appendDiagnostic("phase22_6b_playback_cache_copy_failed=source_missing_or_unreadable");
            return null;
        }

        File targetDir = new File(getCacheDir(), "soldetor_phase22_6b_playback");
        if (!targetDir.exists() && !targetDir.mkdirs()) {
            appendDiagnostic("phase22_6b_playback_cache_copy_failed=cache_dir_create_failed");
            return null;
        }

        File targetFile = new File(targetDir, "phase22_6b_datachannel_playback_sample.ts");
        long copied = 0L;
        try (InputStream in = new FileInputStream(sourceFile);
             FileOutputStream out = new FileOutputStream(targetFile, false)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                copied += read;
            }
            out.flush();
        } catch (Exception e) {
            appendDiagnostic("phase22_6b_playback_cache_copy_failed=" + e.getClass().getSimpleName() + ": " + valueOrNull(e.getMessage()));
            return null;
        }

        appendDiagnostic("phase22_6b_playback_cache_copy_complete=true");
        appendDiagnostic("phase22_6b_playback_cache_bytes_copied=" + copied);
        // A mismatch with the source length or the expected byte count is logged but does not stop
        // playback.
        appendDiagnostic("phase22_6b_playback_cache_size_matches_source=" + (copied == sourceFile.length()));
        appendDiagnostic("phase22_6b_playback_cache_size_matches_expected=" + (copied == expectedBytes));
        appendDiagnostic("phase22_6b_playback_cache_file_exists=" + targetFile.exists());
        appendDiagnostic("phase22_6b_playback_cache_file_readable=" + targetFile.canRead());
        appendDiagnostic("phase22_6b_playback_cache_file_size_bytes=" + targetFile.length());
        appendDiagnostic("phase22_6b_playback_cache_ts_sync_probe=" + probeMpegTsSync(targetFile));
        return targetFile;
    }

    /**
     * Checks that the first packets begin with the MPEG-TS sync byte 0x47 at 188-byte steps,
     * reading at most 940 bytes.
     */
    private String probeMpegTsSync(File file) {
        if (file == null || !file.exists() || !file.canRead()) {
            return "missing_or_unreadable";
        }
        try (InputStream in = new FileInputStream(file)) {
            byte[] probe = new byte[188 * 5];
            // A single read may return fewer bytes than asked; the packet count uses what it
            // returned.
            int read = in.read(probe);
            if (read < 188) {
                return "too_short read=" + read;
            }
            boolean offset0 = true;
            // Integer division drops a partial packet. For example, 400 bytes read gives 2
            // packets, checked at offsets 0 and 188.
            int packetsChecked = read / 188;
            for (int i = 0; i < packetsChecked; i++) {
                if ((probe[i * 188] & 0xFF) != 0x47) {
                    offset0 = false;
                    break;
                }
            }
            return "offset0=" + offset0 + " packets_checked=" + packetsChecked + " contents_printed=false";
        } catch (Exception e) {
            return "probe_error=" + e.getClass().getSimpleName();
        }
    }

    /**
     * Starts libVLC on a cached sample file after checking it, switching the display to the native
     * surface.
     */
    private void playDataChannelPlaybackCacheFile(File playbackFile, String reason) {
        appendDiagnostic("===== phase22_6b_play_datachannel_cache_with_libvlc =====");
        appendDiagnostic("reason=" + valueOrNull(reason));
        appendDiagnostic("playback_cache_path_printed=false");
        appendDiagnostic("playback_cache_exists=" + (playbackFile != null && playbackFile.exists()));
        appendDiagnostic("playback_cache_readable=" + (playbackFile != null && playbackFile.canRead()));
        appendDiagnostic("playback_cache_size_bytes=" + (playbackFile == null ? -1L : playbackFile.length()));
        appendDiagnostic("tvheadend_url_known_by_android=false");
        appendDiagnostic("tvheadend_credentials_known_by_android=false");

        if (playbackFile == null || !playbackFile.exists() || !playbackFile.canRead() || playbackFile.length() <= 0L) {
            appendDiagnostic("phase22_6b_playback_start_failed=invalid_playback_cache_file");
            overlayTextView.setText("DataChannel sample playback cache invalid — " + displayChannel());
            return;
        }

        if (remoteRenderer != null) {
            remoteRenderer.setVisibility(View.GONE);
        }
        if (nativeVlcVideoLayout != null) {
            nativeVlcVideoLayout.setVisibility(View.VISIBLE);
        }
        ensureNativePlayerInitialized("datachannel_mpegts_sample_playback_phase22_6b");
        if (vlcPassThroughPlayer == null) {
            appendDiagnostic("phase22_6b_playback_start_failed=no_native_player_instance");
            overlayTextView.setText("DataChannel sample playback failed: no native player — " + displayChannel());
            return;
        }
        // The kind label datachannel_mpegts_sample is what maybeRetryDataChannelCachePlayback
        // requires.
        beginNativePlayback("datachannel_mpegts_sample");
        setKeepScreenAwake(true, "datachannel_mpegts_sample_playback_phase22_6b");
        vlcPassThroughPlayer.playSafeApprovedLocalFile(playbackFile);
        appendDiagnostic("phase22_6b_datachannel_mpegts_sample_playback_requested=true");
        appendDiagnostic("phase22_5b_datachannel_mpegts_sample_playback_requested=true");
        overlayTextView.setText("Playing DataChannel MPEG-TS sample with libVLC — " + displayChannel());
    }

    private void maybeRetryDataChannelCachePlayback(long elapsedMs) {
        // Retries the cached DataChannel sample once when no video output appeared after 12 s.
        if (!nativePlaybackActive) {
            return;
        }
        // Only sample playback is retried here; live playback has its own retry in the progress
        // handler.
        if (!"datachannel_mpegts_sample".equals(nativePlaybackKind)) {
            return;
        }
        if (nativePlaybackHadVout || dataChannelNativePlaybackRetryAttempted) {
            return;
        }
        if (elapsedMs < DATACHANNEL_CACHE_PLAYBACK_RETRY_AFTER_MS) {
            return;
        }
        // A missing file also uses up the retry, so the check is not repeated on each tick.
        if (lastDataChannelNativePlaybackFile == null || !lastDataChannelNativePlaybackFile.exists() || !lastDataChannelNativePlaybackFile.canRead()) {
            appendDiagnostic("phase22_6b_datachannel_cache_playback_retry_skipped=missing_file");
            dataChannelNativePlaybackRetryAttempted = true;
            return;
        }
        dataChannelNativePlaybackRetryAttempted = true;
        appendDiagnostic("phase22_6b_datachannel_cache_playback_retry=true elapsed_ms=" + elapsedMs + " prior_state=" + valueOrNull(nativePlaybackLastState));
        if (vlcPassThroughPlayer != null) {
            vlcPassThroughPlayer.cleanup();
        }
        // libVLC gets 500 ms after cleanup before the same file is played again.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                playDataChannelPlaybackCacheFile(lastDataChannelNativePlaybackFile, "retry_after_no_vout");
            }
        }, 500L);
    }

    /**
     * Flips the diagnostics panel and the button text; does nothing to the log buffer.
     */
    private void toggleDiagnosticsPanel() {
        diagnosticsVisible = !diagnosticsVisible;
        if (diagnosticsScrollView != null) {
            diagnosticsScrollView.setVisibility(diagnosticsVisible ? View.VISIBLE : View.GONE);
        }
        if (toggleDiagnosticsButton != null) {
            toggleDiagnosticsButton.setText(diagnosticsVisible ? "Hide Diagnostics" : "Show Diagnostics");
        }
        appendDiagnostic("diagnostics_panel_visible=" + diagnosticsVisible);
    }

    /**
     * Sets or clears FLAG_KEEP_SCREEN_ON only on change; a repeated request just logs that nothing
     * changed.
     */
    private void setKeepScreenAwake(boolean enabled, String reason) {
        if (keepScreenAwakeEnabled == enabled) {
            appendDiagnostic("keep_screen_awake_unchanged=" + enabled + " reason=" + valueOrNull(reason));
            return;
        }
        keepScreenAwakeEnabled = enabled;
        if (enabled) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        appendDiagnostic("keep_screen_awake=" + enabled + " reason=" + valueOrNull(reason));
    }

    /**
     * Start, proof and LAN controls are enabled only when startEnabled is true and no session is
     * held; Stop/Cleanup and Stats stay enabled in every case.
     */
    private void setStreamControls(boolean startEnabled) {
        if (startStreamButton != null) {
            startStreamButton.setEnabled(startEnabled && currentStreamSessionUuid.trim().isEmpty());
        }
        if (cleanupButton != null) {
            cleanupButton.setEnabled(true);
        }
        if (statsSnapshotButton != null) {
            statsSnapshotButton.setEnabled(true);
        }
        if (nativeProofButton != null) {
            nativeProofButton.setEnabled(startEnabled && currentStreamSessionUuid.trim().isEmpty());
        }
        if (pickMpegTsSampleButton != null) {
            pickMpegTsSampleButton.setEnabled(startEnabled && currentStreamSessionUuid.trim().isEmpty());
        }
        // LAN/direct debug controls are disabled while a stream session is active.
        if (playLanLiveProofButton != null) {
            playLanLiveProofButton.setEnabled(startEnabled && currentStreamSessionUuid.trim().isEmpty());
        }
        if (directDataChannelProofButton != null) {
            directDataChannelProofButton.setEnabled(startEnabled && currentStreamSessionUuid.trim().isEmpty());
        }
        if (directDataChannelSampleButton != null) {
            directDataChannelSampleButton.setEnabled(startEnabled && currentStreamSessionUuid.trim().isEmpty());
        }
        if (lanLiveUrlEditText != null) {
            lanLiveUrlEditText.setEnabled(startEnabled && currentStreamSessionUuid.trim().isEmpty());
        }
    }

    /**
     * Asks WebRtcPlayer for one stats report; the report arrives in onStatsReport and goes to the
     * log.
     */
    private void requestStatsSnapshot(String reason) {
        if (webRtcPlayer == null) {
            appendDiagnostic("stats_snapshot_skipped=no_webrtc_player reason=" + valueOrNull(reason));
            return;
        }
        appendDiagnostic("stats_snapshot_requested=true reason=" + valueOrNull(reason));
        webRtcPlayer.requestStatsSnapshot(reason);
    }

    /**
     * Restarts the periodic loop, so a second call does not add a second loop.
     */
    private void startPeriodicStats() {
        stopPeriodicStats();
        mainHandler.postDelayed(statsSnapshotRunnable, STATS_SNAPSHOT_INTERVAL_MS);
        appendDiagnostic("periodic_stats_started=true interval_ms=5000");
    }

    /**
     * Removes the periodic loop; the two log lines only describe which other state is still
     * active.
     */
    private void stopPeriodicStats() {
        mainHandler.removeCallbacks(statsSnapshotRunnable);
        if (nativePlaybackActive) {
            appendDiagnostic("periodic_stats_stopped_native_playback_active_keep_awake_preserved=true");
            return;
        }
        if (currentStreamSessionUuid == null || currentStreamSessionUuid.trim().isEmpty()) {
            appendDiagnostic("periodic_stats_stopped_no_webrtc_stream_no_native_playback=true");
        }
    }

    /**
     * Clears every timing mark and the per-start signaling flags; stopRequested is also cleared,
     * so a new session can be ended again.
     */
    private void resetPerformanceTimings() {
        requestSessionStartMs = 0L;
        requestSessionDoneMs = 0L;
        offerCreateStartMs = 0L;
        localOfferCreatedMs = 0L;
        offerPostStartMs = 0L;
        offerPostDoneMs = 0L;
        answerReceivedMs = 0L;
        remoteDescriptionApplyStartMs = 0L;
        remoteDescriptionAppliedMs = 0L;
        firstRemoteVideoTrackMs = 0L;
        firstRenderedFrameMs = 0L;
        directDataChannelOpenSeen = false;
        directDataChannelPongSeen = false;
        cleanupStartMs = 0L;
        streamEndRequestStartMs = 0L;
        signalingPollCount = 0;
        offerPosted = false;
        answerApplied = false;
        stopRequested = false;
    }

    /**
     * Writes one logcat line in canonical mode only; line breaks become underscores, so each entry
     * stays on one line.
     */
    private void traceFlow(String message) {
        if (!canonicalPlaybackMode) {
            return;
        }
        Log.i(FLOW_LOG_TAG, message == null ? "" : message.replace('\n', '_').replace('\r', '_'));
    }

    /**
     * Sends only the candidate pair, transport and count lines of a stats report to logcat, one
     * log entry per kept line.
     */
    private void logSafeStats(String report) {
        if (!canonicalPlaybackMode || report == null || report.trim().isEmpty()) {
            return;
        }
        for (String line : report.split("\n")) {
            String clean = line == null ? "" : line.trim();
            if (clean.startsWith("stats candidate_pair")
                    || clean.startsWith("stats transport")
                    || clean.startsWith("stats_objects_total=")
                    || clean.startsWith("stats_objects_reported=")) {
                Log.i(STATS_LOG_TAG, clean);
            }
        }
    }

    /**
     * Builds a log label from digits and dots of the number and allowed name characters, cut to
     * 48. For example, number "7.1" and name "News & More" give "7.1_News _ More".
     */
    private String safePublicChannelLabel() {
        String number = channelNumber == null ? "" : channelNumber.trim().replaceAll("[^0-9.]", "");
        String name = channelName == null ? "" : channelName.trim()
                .replaceAll("[^A-Za-z0-9 !._-]", "_");
        if (name.length() > 48) {
            name = name.substring(0, 48);
        }
        return (number + "_" + name).trim();
    }

    /**
     * Replaces characters outside letters, digits, underscore, dot and dash. For example, "android
     * back" becomes "android_back", and a blank reason becomes "unspecified".
     */
    private String safeReason(String reason) {
        if (reason == null || reason.trim().isEmpty()) {
            return "unspecified";
        }
        return reason.trim().replaceAll("[^A-Za-z0-9_.-]", "_");
    }

    /**
     * Elapsed realtime since boot, so spans are not affected by wall-clock changes.
     */
    private long nowMs() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * Logs endMs − startMs under the label, or UNAVAILABLE when a mark is unset or the order is
     * reversed. For example, 1,000 and 1,250 give 250.
     */
    private void appendTiming(String label, long startMs, long endMs) {
        if (label == null || label.trim().isEmpty()) {
            return;
        }
        if (startMs <= 0L || endMs <= 0L || endMs < startMs) {
            appendDiagnostic(label + "=UNAVAILABLE");
            return;
        }
        appendDiagnostic(label + "=" + (endMs - startMs));
    }

    /**
     * Prefixes the number when present. For example, number "5" and name "News" give "5 News".
     */
    private String displayChannel() {
        if (channelNumber == null || channelNumber.trim().isEmpty()) {
            return channelName;
        }
        return channelNumber + " " + channelName;
    }

    /**
     * Blank extras count as missing, so the fallback also replaces "" or spaces.
     */
    private String stringExtra(String key, String fallback) {
        String value = getIntent().getStringExtra(key);
        return value == null || value.trim().isEmpty() ? fallback : value;
    }

    /**
     * Trims non-blank values and turns null or blank into the text "NULL".
     */
    private String valueOrNull(String value) {
        return value == null || value.trim().isEmpty() ? "NULL" : value.trim();
    }

    /**
     * Views may only be touched on the main thread, so calls from other threads are posted there.
     */
    private void appendDiagnosticFromAnyThread(final String line) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            appendDiagnostic(line);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    appendDiagnostic(line);
                }
            });
        }
    }

    private void appendDiagnostic(String line) {
        // The full text is set again on each line, so the view always shows the whole log.
        diagnostics.append(line == null ? "" : line).append('\n');
        if (diagnosticsTextView != null) {
            diagnosticsTextView.setText(diagnostics.toString());
        }
        if (diagnosticsScrollView != null && diagnosticsVisible) {
            // Scrolling is posted to run after the new text is laid out, and only while the panel
            // is visible.
            diagnosticsScrollView.post(() -> diagnosticsScrollView.fullScroll(View.FOCUS_DOWN));
        }
    }
}
