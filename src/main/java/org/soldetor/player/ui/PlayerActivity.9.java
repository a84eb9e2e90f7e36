package org.soldetor.player.ui;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import org.soldetor.player.nativeplayer.DataChannelLoopbackTsServer;
import org.soldetor.player.nativeplayer.VlcPassThroughPlayer;
import org.soldetor.player.webrtc.WebRtcPlayer;
import org.videolan.libvlc.util.VLCVideoLayout;
import org.webrtc.SurfaceViewRenderer;

public class PlayerActivity extends Activity {

    private SurfaceViewRenderer remoteRenderer;
    private VLCVideoLayout nativeVlcVideoLayout;
    private TextView overlayTextView;

    private WebRtcPlayer webRtcPlayer;
    private VlcPassThroughPlayer vlcPassThroughPlayer;
    private DataChannelLoopbackTsServer dataChannelLoopbackTsServer;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Starts as "none", so the live retry check never matches before native playback begins.
     */
    private String nativePlaybackKind = "none";

    private boolean destroyed;
    private boolean nativePlaybackHadVout;
    private boolean directDataChannelPongSeen;
    private boolean directDataChannelOpenSeen;
    private boolean directDataChannelSampleCompleteSeen;
    private boolean directDataChannelSampleProofActive;
    private boolean directDataChannelLivePlaybackStarted;
    private boolean dataChannelNativePlaybackRetryAttempted;
    private boolean liveStopSentForNativeEnd;
    private boolean canonicalMediaBytesSeen;
    private boolean canonicalFailoverInProgress;
    private boolean canonicalPlaybackMode;
    private int canonicalSelectionAttempt;
    private File lastDataChannelNativePlaybackFile;
    private boolean stopRequested;

    private void handleDataChannelState(String state) {
        String safeState = valueOrNull(state);
        phase24FlowTrace("datachannel_state=" + safeState);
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
            // Both CLOSING and CLOSED stop stats and mark the loopback stream ended, so the local
            // player sees end of input.
            stopPeriodicStats();
            if (dataChannelLoopbackTsServer != null) {
                dataChannelLoopbackTsServer.markEnd();
            }
            // Failover happens only on CLOSED, not CLOSING. It also needs a channel that had
            // opened but delivered no MPEG-TS bytes, no failover already running, and no stop or
            // destroy.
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

    private void handleDataChannelMessage(String summary) {
        appendDiagnostic("phase22_5a_datachannel_message_summary=" + valueOrNull(summary));
        // Messages are recognised by substring match on the summary. A null summary is only
        // logged.
        if (summary != null && summary.contains("known_message=pi_pong_phase22_5a")) {
            directDataChannelPongSeen = true;
            appendDiagnostic("phase22_5a_datachannel_pong_seen=true");
            appendDiagnostic("PHASE_22_5A_ANDROID_DATACHANNEL_HANDSHAKE=PASS");
            overlayTextView.setText("DataChannel ping/pong PASS — " + displayChannel());
        } else if (summary != null && summary.contains("known_message=pi_hello_phase22_5a")) {
            appendDiagnostic("phase22_5a_pi_hello_seen=true");
        }
    }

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
            // A new live start re-arms the one-shot graceful stop for the native player.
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
            // A live abort marker always requests failover here, with no state checks in this
            // method.
            attemptCanonicalSourceFailover("pi_live_abort", "pi_live_abort_before_first_mpegts_bytes");
        }
    }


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

        // A null, missing or unreadable file, or a non-positive byte count, ends sample handling
        // before any playback state changes.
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
        appendDiagnostic(
                "datachannel_sample_size_multiple_of_188="
                        + (file.length() > 0 && file.length() % 188 == 0)
        );
        appendDiagnostic("datachannel_sample_ts_sync_probe=" + probeMpegTsSync(file));

        // Playback reads a separate copy of the sample, and that copy is validated on its own
        // below.
        File playbackFile = copyDataChannelSampleToNativePlaybackCache(file, bytes);

        if (playbackFile == null
                || !playbackFile.exists()
                || !playbackFile.canRead()
                || playbackFile.length() <= 0L) {
            appendDiagnostic("phase22_6b_sample_playback_skipped=playback_cache_prepare_failed");
            overlayTextView.setText("DataChannel sample received but playback cache failed — " + displayChannel());
            return;
        }

        // Each new sample becomes the retry source and re-arms the single playback retry.
        lastDataChannelNativePlaybackFile = playbackFile;
        dataChannelNativePlaybackRetryAttempted = false;

        appendDiagnostic("phase22_6b_playback_cache_file_exists=true");
        appendDiagnostic("phase22_6b_playback_cache_file_readable=" + playbackFile.canRead());
        appendDiagnostic("phase22_6b_playback_cache_file_size_bytes=" + playbackFile.length());
        appendDiagnostic("phase22_6b_playback_cache_path_printed=false");
        appendDiagnostic("phase22_6b_stop_periodic_stats_before_native_playback=true");

        // The sample path stops stats and cleans up WebRTC before libVLC starts. The live path
        // does not clean up WebRTC, as its diagnostic at the end records.
        stopPeriodicStats();

        if (webRtcPlayer != null) {
            appendDiagnostic("phase22_6b_webrtc_cleanup_before_native_playback=true");
            webRtcPlayer.cleanup();
        }

        overlayTextView.setText("DataChannel sample received. Preparing libVLC playback — " + displayChannel());

        // Playback waits 750 ms after WebRTC cleanup. The captured playbackFile is used, not the
        // field.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                playDataChannelPlaybackCacheFile(playbackFile, "initial_after_webrtc_cleanup_delay");
            }
        }, 750);
    }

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

        // The end marker is applied before the file check, so the loopback server is told the
        // stream ended even when the cache file is unusable.
        if (endSeen) {
            directDataChannelSampleCompleteSeen = true;
            appendDiagnostic("phase22_7a_live_end_seen=true");
            if (dataChannelLoopbackTsServer != null) {
                dataChannelLoopbackTsServer.markEnd();
            }
        }

        if (file == null || !file.exists() || !file.canRead() || bytes <= 0L) {
            appendDiagnostic("phase22_7a_live_progress_skipped=invalid_cache_file");
            return;
        }

        appendDiagnostic("datachannel_live_cache_file_size_bytes=" + file.length());
        // 188 bytes is the MPEG-TS packet size, so a whole number of packets gives a length
        // divisible by 188, e.g. 188000 = 1000 packets.
        appendDiagnostic("datachannel_live_size_multiple_of_188=" + (file.length() > 0 && file.length() % 188 == 0));
        appendDiagnostic("datachannel_live_ts_sync_probe=" + probeMpegTsSync(file));

        // Once live playback has started, later progress events never start it again. Their only
        // remaining job is the one-time retry below.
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
                // Set before the retry is posted so that end-of-stream progress events arriving in
                // the next 750 ms cannot queue a second retry.
                dataChannelNativePlaybackRetryAttempted = true;
                appendDiagnostic("phase22_7b_loopback_live_no_vout_completed_cache_retry=true");
                appendDiagnostic("phase22_7b_loopback_live_no_vout_completed_cache_size_bytes=" + file.length());
                appendDiagnostic("phase22_7b_loopback_live_no_vout_completed_cache_path_printed=false");
                appendDiagnostic("phase22_7b_loopback_live_no_vout_tvheadend_url_known_by_android=false");
                appendDiagnostic("phase22_7b_loopback_live_no_vout_tvheadend_credentials_known_by_android=false");
                lastDataChannelNativePlaybackFile = file;
                if (vlcPassThroughPlayer != null) {
                    // The live player is cleaned up and native playback ended before the retry, so
                    // the completed-cache playback starts from a stopped player.
                    vlcPassThroughPlayer.cleanup();
                }
                endNativePlayback("phase22_7b_loopback_live_no_vout_before_completed_cache_retry");
                setKeepScreenAwake(false, "phase22_7b_loopback_live_no_vout_before_completed_cache_retry");
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        appendDiagnostic("phase22_7b_completed_cache_retry_after_loopback_live_no_vout_start=true");
                        // Reads the field when the delay expires, not the local file, so a newer
                        // file stored in the meantime is the one played.
                        playDataChannelPlaybackCacheFile(lastDataChannelNativePlaybackFile, "phase22_7b_completed_cache_after_loopback_live_no_vout");
                    }
                }, 750);
            }
            return;
        }

        // Live playback waits for 524288 bytes (512 KiB) of cached stream before starting, unless
        // the stream already ended. For example, 300000 bytes with no end marker only logs and
        // returns, and a later progress event checks again.
        final int livePrebufferBytes = 524288;
        if (!endSeen && bytes < livePrebufferBytes) {
            appendDiagnostic(
                    "phase22_7b_live_prebuffer_waiting_for_more_bytes=true target_bytes="
                            + livePrebufferBytes
            );
            return;
        }

        directDataChannelLivePlaybackStarted = true;
        lastDataChannelNativePlaybackFile = file;
        dataChannelNativePlaybackRetryAttempted = false;

        // The started flag is already set, so a server failure here leaves live playback marked as
        // started and it is not retried by later progress events.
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

        // Hides the WebRTC renderer and shows the VLC layout so only the native output is visible.
        if (remoteRenderer != null) {
            remoteRenderer.setVisibility(View.GONE);
        }

        if (nativeVlcVideoLayout != null) {
            nativeVlcVideoLayout.setVisibility(View.VISIBLE);
        }

        enterLivePlaybackMode("datachannel_loopback_live_start");
        ensureNativePlayerInitialized("datachannel_mpegts_live_loopback_phase22_7b");

        if (vlcPassThroughPlayer == null) {
            appendDiagnostic("phase22_7b_loopback_live_playback_start_failed=no_native_player_instance");
            overlayTextView.setText("DataChannel live playback failed: no native player — " + displayChannel());
            return;
        }

        // The kind string passed here is the same one the completed-cache retry condition compares
        // against nativePlaybackKind.
        beginNativePlayback("datachannel_mpegts_live");
        setKeepScreenAwake(true, "datachannel_mpegts_live_loopback_phase22_7b");
        vlcPassThroughPlayer.playSafeApprovedLoopbackLiveUri(loopbackPlaybackUri);

        appendDiagnostic("phase22_7b_datachannel_live_loopback_playback_requested=true");
        appendDiagnostic("phase22_7b_loopback_prebuffer_bytes=" + livePrebufferBytes);
        appendDiagnostic("phase22_7a_datachannel_live_progressive_playback_requested=true");
        appendDiagnostic("phase22_7a_webrtc_cleanup_before_native_playback=false");
        appendDiagnostic("phase22_7b_playback_source_is_android_localhost_loopback_http=true");
        appendDiagnostic("phase22_7b_playback_loopback_uri_printed=false");
        overlayTextView.setText("Playing DataChannel live TV through Android-local VLC loopback — " + displayChannel());
    }

    /**
     * A running server is reused. Otherwise a new instance replaces the field, even when start
     * fails, and the failed instance stays assigned until the next call replaces it.
     */
    private boolean ensureDataChannelLoopbackServerStarted() {
        if (dataChannelLoopbackTsServer != null && dataChannelLoopbackTsServer.isRunning()) {
            return true;
        }

        dataChannelLoopbackTsServer = new DataChannelLoopbackTsServer(new DataChannelLoopbackTsServer.Listener() {
            @Override
            public void onDiagnostic(String line) {
                // Server diagnostics go through the any-thread path.
                appendDiagnosticFromAnyThread(line);
            }
        });

        boolean started = dataChannelLoopbackTsServer.start();
        appendDiagnosticFromAnyThread("phase22_7b_loopback_server_available=" + started);
        appendDiagnosticFromAnyThread("phase22_7b_loopback_server_binds_android_localhost_only=true");
        appendDiagnosticFromAnyThread("phase22_7b_loopback_server_router_ports_opened=false");
        appendDiagnosticFromAnyThread("phase22_7b_loopback_server_lan_accessible=false");
        appendDiagnosticFromAnyThread("phase22_7b_loopback_server_tvh_credentials_known=false");
        appendDiagnosticFromAnyThread("phase22_7b_loopback_server_tvh_url_known=false");
        return started;
    }

    private void handleDataChannelMpegTsLiveChunk(
            byte[] data,
            long totalBytes,
            int chunks
    ) {
        if (data == null || data.length == 0) {
            return;
        }

        // The first non-empty chunk commits the current canonical source attempt and clears the
        // failover flag. This runs before the stop check, so bytes that arrive after a stop still
        // count as seen. The status refresh is posted to the main handler because this path uses
        // the any-thread diagnostic calls.
        if (canonicalPlaybackMode && !canonicalMediaBytesSeen) {
            canonicalMediaBytesSeen = true;
            canonicalFailoverInProgress = false;
            phase24FlowTrace("canonical_first_mpegts_bytes_received=YES attempt=" + canonicalSelectionAttempt + " source_identity_printed=false");
            appendDiagnostic("canonical_first_mpegts_bytes_received=true total_bytes=" + totalBytes);
            appendDiagnostic("canonical_source_attempt_committed=true attempt=" + canonicalSelectionAttempt);
            mainHandler.post(this::updateCanonicalSourceControlStatus);
        }

        if (stopRequested || destroyed) {
            // Diagnostics are throttled to the first five chunks and every 5000th one, e.g. chunks
            // 1 to 5, 5000 and 10000.
            if (chunks <= 5 || chunks % 5000 == 0) {
                appendDiagnosticFromAnyThread("phase22_7b_loopback_live_chunk_ignored_after_stop=true chunk=" + chunks);
            }
            return;
        }

        // A server that stopped or was never started is recreated here, so the next chunk after a
        // failure tries again.
        if (!ensureDataChannelLoopbackServerStarted()) {
            if (chunks <= 5 || chunks % 5000 == 0) {
                appendDiagnosticFromAnyThread("phase22_7b_loopback_live_chunk_dropped=server_unavailable chunk=" + chunks);
            }
            return;
        }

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

    private void stopDataChannelLoopbackServer(String reason) {
        // Clearing the field makes the next ensure call build a fresh server instead of reusing a
        // stopped one.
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
        // Runs at most once per live stream. The flag is cleared only when a new live start marker
        // arrives.
        if (liveStopSentForNativeEnd) {
            appendDiagnostic("phase22_7b_live_graceful_stop_already_sent=true state=" + valueOrNull(state));
            return;
        }

        liveStopSentForNativeEnd = true;
        appendDiagnostic("phase22_7b_live_graceful_stop_due_to_native_player=true state=" + valueOrNull(state));

        stopPeriodicStats();
        // The loopback server is stopped before the live-stop message is sent to the Pi, so no
        // more chunks are served to the player.
        stopDataChannelLoopbackServer("native_player_terminal_before_datachannel_end");

        if (webRtcPlayer != null) {
            webRtcPlayer.sendDataChannelLiveStop();
            appendDiagnostic("phase22_7b_live_stop_message_sent_to_pi=true known_message=android_live_stop_phase22_7a contents_printed=false");
        }

        endNativePlayback("native_player_terminal_before_datachannel_end");
        setKeepScreenAwake(false, "native_player_terminal_before_datachannel_end");

        // Tear down after a short delay so the live-stop message can be sent first.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                requestStreamEnd("android_live_native_player_terminal_before_datachannel_end");
                if (webRtcPlayer != null) {
                    webRtcPlayer.cleanup();
                }
                exitLivePlaybackMode("native_player_terminal_cleanup_complete");
                setStreamControls(true);
            }
        }, 1500);
    }

}
