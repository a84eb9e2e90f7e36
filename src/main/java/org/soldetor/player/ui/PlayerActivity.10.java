package org.soldetor.player.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import org.soldetor.player.nativeplayer.VlcPassThroughPlayer;
import org.soldetor.player.webrtc.WebRtcPlayer;
import org.videolan.libvlc.util.VLCVideoLayout;
import org.webrtc.SurfaceViewRenderer;

public class PlayerActivity extends Activity {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Every diagnostic line accumulates here for the lifetime of the activity.
     */
    private final StringBuilder diagnostics = new StringBuilder();

    private SurfaceViewRenderer remoteRenderer;
    private VLCVideoLayout nativeVlcVideoLayout;
    private View playerNativeProofControlsLayout;
    private Button statsSnapshotButton;
    private View playerLanLiveProofControlsLayout;
    private View playerDataChannelProofControlsLayout;
    private View playerSecondaryControlsLayout;
    private TextView overlayTextView;
    private Button startStreamButton;
    private Button cleanupButton;
    private Button toggleDiagnosticsButton;
    private Button nativeProofButton;
    private Button pickMpegTsSampleButton;
    private Button playLanLiveProofButton;
    private EditText lanLiveUrlEditText;
    private Button directDataChannelProofButton;
    private Button directDataChannelSampleButton;
    private VlcPassThroughPlayer vlcPassThroughPlayer;
    private ScrollView diagnosticsScrollView;
    private TextView diagnosticsTextView;
    private boolean diagnosticsVisible = true;
    private String nativePlaybackKind = "none";
    private boolean dataChannelNativePlaybackRetryAttempted = false;

    private boolean directDataChannelOpenSeen = false;
    private boolean directDataChannelPongSeen = false;
    private long firstRemoteVideoTrackMs = 0L;
    private long firstRenderedFrameMs = 0L;

    private boolean keepScreenAwakeEnabled = false;

    private WebRtcPlayer webRtcPlayer;

    private String channelName;
    private String channelNumber;

    /**
     * An empty or blank value means no stream session. The stream controls and stopPeriodicStats
     * test for this.
     */
    private String currentStreamSessionUuid = "";

    private boolean stopRequested = false;
    private boolean offerPosted = false;
    private boolean answerApplied = false;
    private boolean canonicalPlaybackMode = false;
    private int signalingPollCount = 0;
    private boolean nativePlaybackActive = false;
    private boolean livePlaybackModeActive = false;
    private String nativePlaybackLastState = "idle";
    private boolean nativePlaybackHadVout = false;
    private File lastDataChannelNativePlaybackFile = null;

    private long requestSessionStartMs = 0L;
    private long requestSessionDoneMs = 0L;
    private long offerCreateStartMs = 0L;
    private long localOfferCreatedMs = 0L;
    private long offerPostStartMs = 0L;
    private long offerPostDoneMs = 0L;
    private long answerReceivedMs = 0L;
    private long remoteDescriptionApplyStartMs = 0L;
    private long remoteDescriptionAppliedMs = 0L;
    private long cleanupStartMs = 0L;
    private long streamEndRequestStartMs = 0L;

    /**
     * Not guarded by livePlaybackModeActive, so a repeat call hides the same views again and logs
     * another enter line.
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
     * Does nothing unless live mode is active. The diagnostics panel stays hidden; only the debug
     * control surfaces come back.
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
        // Runs last, so the canonical chrome gets the final word over the visibilities just
        // restored.
        if (canonicalPlaybackMode) {
            applyCanonicalPlayerChrome();
        }
    }

    /**
     * Returns the copied file, or null on a missing or unreadable source, a failure to create the
     * cache directory, or any copy exception. Size mismatches are only logged: the file is still
     * returned.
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

        // The name is fixed and the stream opens without append, so each copy replaces the
        // previous one. An exception can leave a partial file behind while null is returned.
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
        // copied is compared with both the source length and the caller's expected count. With
        // expectedBytes 0 and a 1000-byte copy this logs false, but the copy still counts as
        // complete.
        appendDiagnostic("phase22_6b_playback_cache_size_matches_source=" + (copied == sourceFile.length()));
        appendDiagnostic("phase22_6b_playback_cache_size_matches_expected=" + (copied == expectedBytes));
        appendDiagnostic("phase22_6b_playback_cache_file_exists=" + targetFile.exists());
        appendDiagnostic("phase22_6b_playback_cache_file_readable=" + targetFile.canRead());
        appendDiagnostic("phase22_6b_playback_cache_file_size_bytes=" + targetFile.length());
        appendDiagnostic("phase22_6b_playback_cache_ts_sync_probe=" + probeMpegTsSync(targetFile));
        return targetFile;
    }

    /**
     * Checks only that the file starts on a 188-byte packet boundary: it looks for the sync byte
     * 0x47 at the start of each whole packet in the first read. A single read can return fewer
     * than the 940 requested bytes, so 500 bytes read checks 2 packets. An empty file reads -1 and
     * reports too_short.
     */
    private String probeMpegTsSync(File file) {
        if (file == null || !file.exists() || !file.canRead()) {
            return "missing_or_unreadable";
        }
        try (InputStream in = new FileInputStream(file)) {
            byte[] probe = new byte[188 * 5];
            int read = in.read(probe);
            if (read < 188) {
                return "too_short read=" + read;
            }
            boolean offset0 = true;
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

        // The WebRTC renderer is hidden so only the libVLC layout shows the sample.
        if (remoteRenderer != null) {
            remoteRenderer.setVisibility(View.GONE);
        }
        if (nativeVlcVideoLayout != null) {
            nativeVlcVideoLayout.setVisibility(View.VISIBLE);
        }
        // Initialization can leave the player null, which is checked next.
        ensureNativePlayerInitialized("datachannel_mpegts_sample_playback_phase22_6b");
        if (vlcPassThroughPlayer == null) {
            appendDiagnostic("phase22_6b_playback_start_failed=no_native_player_instance");
            overlayTextView.setText("DataChannel sample playback failed: no native player — " + displayChannel());
            return;
        }
        // This kind string must match the one maybeRetryDataChannelCachePlayback compares against,
        // or the no-video retry never fires.
        beginNativePlayback("datachannel_mpegts_sample");
        setKeepScreenAwake(true, "datachannel_mpegts_sample_playback_phase22_6b");
        vlcPassThroughPlayer.playSafeApprovedLocalFile(playbackFile);
        appendDiagnostic("phase22_6b_datachannel_mpegts_sample_playback_requested=true");
        appendDiagnostic("phase22_5b_datachannel_mpegts_sample_playback_requested=true");
        overlayTextView.setText("Playing DataChannel MPEG-TS sample with libVLC — " + displayChannel());
    }

    /**
     * Every guard must pass. Native playback must be active, the kind must be the DataChannel
     * sample, no video output can have appeared, no retry can have run yet, and at least 12000 ms
     * must have elapsed.
     */
    private void maybeRetryDataChannelCachePlayback(long elapsedMs) {
        // Retries the cached DataChannel sample once when no video output appeared after 12 s.
        if (!nativePlaybackActive) {
            return;
        }
        if (!"datachannel_mpegts_sample".equals(nativePlaybackKind)) {
            return;
        }
        if (nativePlaybackHadVout || dataChannelNativePlaybackRetryAttempted) {
            return;
        }
        if (elapsedMs < 12000L) {
            return;
        }
        if (lastDataChannelNativePlaybackFile == null || !lastDataChannelNativePlaybackFile.exists() || !lastDataChannelNativePlaybackFile.canRead()) {
            appendDiagnostic("phase22_6b_datachannel_cache_playback_retry_skipped=missing_file");
            // Marked as attempted even when skipped, so a missing file is reported once and not on
            // every later tick.
            dataChannelNativePlaybackRetryAttempted = true;
            return;
        }
        // Set before cleanup and the delayed replay, so ticks arriving during the 500 ms gap or
        // after the replay starts never trigger a second retry.
        dataChannelNativePlaybackRetryAttempted = true;
        appendDiagnostic("phase22_6b_datachannel_cache_playback_retry=true elapsed_ms=" + elapsedMs + " prior_state=" + valueOrNull(nativePlaybackLastState));
        if (vlcPassThroughPlayer != null) {
            vlcPassThroughPlayer.cleanup();
        }
        // Replays only after a 500 ms pause following cleanup, not immediately after tearing the
        // player down.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                playDataChannelPlaybackCacheFile(lastDataChannelNativePlaybackFile, "retry_after_no_vout");
            }
        }, 500L);
    }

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
     * The tracked flag makes repeat calls no-ops, so it must stay in step with the window flag.
     * Nothing else should change FLAG_KEEP_SCREEN_ON directly.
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
     * The start-type controls are enabled only when startEnabled is true and no session UUID is
     * held. Cleanup and stats stay enabled in every state. currentStreamSessionUuid must never be
     * null, because it is trimmed without a check.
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

    private void requestStatsSnapshot(String reason) {
        if (webRtcPlayer == null) {
            appendDiagnostic("stats_snapshot_skipped=no_webrtc_player reason=" + valueOrNull(reason));
            return;
        }
        appendDiagnostic("stats_snapshot_requested=true reason=" + valueOrNull(reason));
        webRtcPlayer.requestStatsSnapshot(reason);
    }

    /**
     * Existing callbacks are removed first, so repeated starts never stack two schedules. The
     * first snapshot comes 5000 ms after the start.
     */
    private void startPeriodicStats() {
        stopPeriodicStats();
        mainHandler.postDelayed(statsSnapshotRunnable, 5000L);
        appendDiagnostic("periodic_stats_started=true interval_ms=5000");
    }

    /**
     * Only removes the scheduled stats callback. The screen-awake state is not touched here in any
     * branch.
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
     * Clears the signaling and timing state for a new session. The native playback fields are left
     * as they are.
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
     * Logs only in canonical mode. Newlines are replaced so each message stays on one logcat line.
     */
    private void phase24FlowTrace(String message) {
        if (!canonicalPlaybackMode) {
            return;
        }
        String safe = message == null ? "" : message.replace('\n', '_').replace('\r', '_');
        Log.i("LTS24FLOW", safe);
    }

    /**
     * Only lines with the listed stats prefixes reach logcat. All other report lines are dropped.
     */
    private void phase24LogSafeStats(String report) {
        if (!canonicalPlaybackMode || report == null || report.trim().isEmpty()) {
            return;
        }
        String[] lines = report.split("\n");
        for (String line : lines) {
            String clean = line == null ? "" : line.trim();
            if (clean.startsWith("stats candidate_pair")
                    || clean.startsWith("stats transport")
                    || clean.startsWith("stats_objects_total=")
                    || clean.startsWith("stats_objects_reported=")) {
                Log.i("LTS24STATS", clean);
            }
        }
    }

    /**
     * The number keeps only digits and dots, and the name replaces other characters with
     * underscores and is cut to 48. Number " 12.1" and name "News/HD" give "12.1_News_HD". Both
     * empty give "_".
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
     * Blank input becomes "unspecified". "user stop" becomes "user_stop".
     */
    private String safeReason(String reason) {
        if (reason == null || reason.trim().isEmpty()) {
            return "unspecified";
        }
        return reason.trim().replaceAll("[^A-Za-z0-9_.-]", "_");
    }

    /**
     * Monotonic time since boot, never reset by wall-clock changes. Zero therefore works as the
     * unset marker in the timing fields.
     */
    private long nowMs() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * A zero timestamp means the step was never reached, so it and any negative span print
     * UNAVAILABLE. Start 1000 and end 1350 print 350.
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

    private String displayChannel() {
        if (channelNumber == null || channelNumber.trim().isEmpty()) {
            return channelName;
        }
        return channelNumber + " " + channelName;
    }

    /**
     * Blank extras fall back. Non-blank values are returned untrimmed.
     */
    private String stringExtra(String key, String fallback) {
        String value = getIntent().getStringExtra(key);
        return value == null || value.trim().isEmpty() ? fallback : value;
    }

    /**
     * Null or blank becomes the literal "NULL"; anything else is trimmed.
     */
    private String valueOrNull(String value) {
        return value == null || value.trim().isEmpty() ? "NULL" : value.trim();
    }

    /**
     * appendDiagnostic touches views, so calls from other threads are posted to the main looper.
     * Such lines can land after lines appended later on the main thread.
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

    /**
     * Main thread only. The whole buffer is pushed to the text view on every call, and the scroll
     * is posted so it runs after the new text is laid out.
     */
    private void appendDiagnostic(String line) {
        diagnostics.append(line == null ? "" : line).append('\n');
        if (diagnosticsTextView != null) {
            diagnosticsTextView.setText(diagnostics.toString());
        }
        if (diagnosticsScrollView != null && diagnosticsVisible) {
            diagnosticsScrollView.post(() -> diagnosticsScrollView.fullScroll(View.FOCUS_DOWN));
        }
    }
}
