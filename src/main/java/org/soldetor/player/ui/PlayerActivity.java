package org.soldetor.player.ui;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.soldetor.player.api.SoldeTorApiClient;
import org.soldetor.player.nativeplayer.DataChannelLoopbackTsServer;
import org.soldetor.player.nativeplayer.VlcPassThroughPlayer;
import org.soldetor.player.webrtc.WebRtcPlayer;
import org.videolan.libvlc.util.VLCVideoLayout;
import org.webrtc.SurfaceViewRenderer;

public class PlayerActivity extends Activity {

    private static final long NATIVE_PLAYBACK_STATUS_INTERVAL_MS = 10_000L;
    private static final long STATS_SNAPSHOT_INTERVAL_MS = 5_000L;
    private static final long DATACHANNEL_CACHE_PLAYBACK_RETRY_AFTER_MS = 12_000L;
    private static final long DATACHANNEL_CACHE_PLAYBACK_DELAY_MS = 750L;
    /**
     * 524,288 bytes is 512 × 1024, so this threshold is 512 KiB.
     */
    private static final long DATACHANNEL_LIVE_PROGRESSIVE_PLAYBACK_MIN_BYTES = 524_288L;

    private static final long SIGNALING_POLL_DELAY_MS = 2_000L;

    private static final long LIFECYCLE_PAUSE_GRACE_MS = 1_500L;
    private static final long LIFECYCLE_RECONNECT_DELAY_MS = 750L;
    private static final long NETWORK_RECONNECT_RETRY_MS = 1_000L;

    private static final long CANONICAL_FAILOVER_RETRY_DELAY_MS = 350L;
    private static final long CANONICAL_OVERLAY_HIDE_MS = 4_000L;
    private static final int MAX_CANONICAL_SOURCE_ATTEMPTS = 8;

    /**
     * At the 2,000 ms poll delay, 45 polls span about 90 s.
     */
    private static final int MAX_SIGNALING_POLLS = 45;

    /**
     * Request code for the MPEG-TS sample picker, so it must differ from any other request code
     * this activity uses.
     */
    private static final int REQUEST_PICK_MPEG_TS_SAMPLE = 2203;

    private static final String DEFAULT_PHASE22_4B_LAN_URL = "http://203.0.113.70:8090/phase22/live/channel.ts";

    private static final String PHASE24_FLOW_LOG_TAG = "LTS24FLOW";
    private static final String PHASE24_STATS_LOG_TAG = "LTS24STATS";

    private String channelId;
    private String channelName;
    private String channelNumber;
    private boolean channelIsMock;
    private String tvhChannelUuid;
    private String deviceId;
    private String deviceName;
    private String deviceUuid;
    private String deviceChannelUuid;

    private SoldeTorApiClient apiClient;

    private SurfaceViewRenderer remoteRenderer;
    private VLCVideoLayout nativeVlcVideoLayout;

    private WebRtcPlayer webRtcPlayer;
    private VlcPassThroughPlayer vlcPassThroughPlayer;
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

    private String canonicalChannelId;
    private String canonicalStateCode;
    private boolean canonicalPlaybackMode;
    private boolean canonicalGuideLoaded;
    private boolean canonicalMediaBytesSeen;
    private boolean canonicalOverlayVisible;
    private boolean canonicalFailoverInProgress;
    private int canonicalEligibleSourceCount;
    private int canonicalRemainingCandidateCount;
    private int canonicalSelectionAttempt;
    private final List<String> canonicalFailedSessionUuids = new ArrayList<>();

    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback defaultNetworkCallback;
    private boolean defaultNetworkCallbackRegistered;
    private boolean keepScreenAwakeEnabled;

    private boolean activityStarted;
    private boolean activityResumed;
    private boolean destroyed;
    private boolean userExitRequested;
    private boolean stopRequested;
    private boolean lifecycleRecreateInProgress;
    private boolean lifecycleRestartPending;
    private boolean networkRestartPending;

    private boolean streamSessionRequested;
    private boolean offerPosted;
    private boolean answerApplied;
    private int signalingPollCount;
    /**
     * Starts as an empty string rather than null, so the stats runnable can call trim() before any
     * session has been assigned.
     */
    private String currentStreamSessionUuid = "";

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

    private boolean nativePlaybackActive;
    private boolean nativePlaybackHadVout;
    private long nativePlaybackStartMs;
    private String nativePlaybackKind = "none";
    private String nativePlaybackLastState = "idle";
    private boolean livePlaybackModeActive;
    private boolean liveStopSentForNativeEnd;
    private File lastDataChannelNativePlaybackFile;
    private boolean dataChannelNativePlaybackRetryAttempted;

    private boolean directDataChannelProofActive;
    private boolean directDataChannelSampleProofActive;
    private boolean directDataChannelOpenSeen;
    private boolean directDataChannelPongSeen;
    private boolean directDataChannelSampleCompleteSeen;
    private boolean directDataChannelLivePlaybackStarted;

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
     * Runnables posted here run on the main thread, so they can update views and read the
     * activity's state flags directly.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Restarts canonical playback if the activity stayed paused past the grace period.
    private final Runnable lifecyclePauseGuardRunnable = new Runnable() {
        @Override
        public void run() {
            // A resume inside the grace period makes this a no-op, even if the callback was never
            // removed.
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
     * Recreates the activity to reconnect canonical playback, but only while it is started and
     * resumed and a usable network exists.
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

            // Returns without rescheduling, so when the activity is in the background the restart
            // must be posted again by other code.
            if (!activityStarted || !activityResumed) {
                return;
            }

            // When there is no network, this hands off to the network poll instead of recreating
            // onto a dead connection.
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
            // Set before recreate() so the pause guard and both reconnect runnables return early
            // while the activity is being rebuilt.
            lifecycleRecreateInProgress = true;
            phase24FlowTrace("lifecycle_recreate_for_reconnect=YES source_identity_printed=false");
            appendDiagnostic("phase24_2e_lifecycle_recreate_for_reconnect=true");
            if (overlayTextView != null) {
                overlayTextView.setText("Reconnecting — " + displayChannel());
            }
            recreate();
        }
    };

    /**
     * Polls for a usable network every 1,000 ms while a lifecycle or network restart is pending,
     * then hands off to the reconnect runnable.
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

            // Nothing is pending, so the poll stops instead of rescheduling forever.
            if (!networkRestartPending && !lifecycleRestartPending) {
                return;
            }

            if (!activityStarted || !activityResumed) {
                return;
            }

            if (isUsableNetworkAvailable()) {
                // Removes any queued reconnect first so only one recreate is scheduled.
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

    private final Runnable signalingPollRunnable = new Runnable() {
        @Override
        public void run() {
            pollForAnswer();
        }
    };

    private final Runnable statsSnapshotRunnable = new Runnable() {
        @Override
        public void run() {
            // The periodic chain ends on destroy, on a stop request, or when no session uuid is
            // set. A later session has to post it again.
            if (destroyed || stopRequested || currentStreamSessionUuid.trim().isEmpty()) {
                return;
            }

            requestStatsSnapshot("periodic");

            // Runs every 5,000 ms while a session is active.
            mainHandler.postDelayed(this, STATS_SNAPSHOT_INTERVAL_MS);
        }
    };

    private final Runnable nativePlaybackStatusRunnable = new Runnable() {
        @Override
        public void run() {
            if (destroyed || !nativePlaybackActive) {
                return;
            }

            // Gives -1 when no start time is recorded. For example, a start at 1,000 ms and a now
            // of 13,000 ms gives 12,000 ms, which equals the cache retry threshold.
            long elapsedMs = nativePlaybackStartMs > 0L ? (nowMs() - nativePlaybackStartMs) : -1L;

            appendDiagnostic(
                    "native_playback_status"
                            + " kind=" + valueOrNull(nativePlaybackKind)
                            + " elapsed_ms=" + elapsedMs
                            + " state=" + valueOrNull(nativePlaybackLastState)
                            + " vout_seen=" + nativePlaybackHadVout
                            + " keep_screen_awake_enabled=" + keepScreenAwakeEnabled
            );

            // Runs before rescheduling, so the retry check happens on every 10,000 ms status tick.
            maybeRetryDataChannelCachePlayback(elapsedMs);

            mainHandler.postDelayed(this, NATIVE_PLAYBACK_STATUS_INTERVAL_MS);
        }
    };

}
