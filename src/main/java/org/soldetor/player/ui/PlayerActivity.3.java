package org.soldetor.player.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import org.soldetor.player.nativeplayer.VlcPassThroughPlayer;
import org.soldetor.player.webrtc.WebRtcPlayer;
import org.videolan.libvlc.util.VLCVideoLayout;
import org.webrtc.SurfaceViewRenderer;

/**
 * The canonical lifecycle flags decide whether a pause, stop or resume should restart playback.
 * Many of the other flags appear only in diagnostics.
 */
public class PlayerActivity extends Activity {
    private boolean canonicalPlaybackMode;
    private boolean activityStarted;
    private boolean lifecycleRestartPending;
    private boolean lifecycleRecreateInProgress;
    private boolean canonicalGuideLoaded;

    /**
     * This code ties the picker result back to this flow in onActivityResult.
     */
    private static final int PICK_MPEGTS_SAMPLE_REQUEST_CODE = 2203;

    private SurfaceViewRenderer remoteRenderer;
    private VlcPassThroughPlayer vlcPassThroughPlayer;
    private WebRtcPlayer webRtcPlayer;
    private TextView overlayTextView;
    private EditText lanLiveUrlEditText;
    private VLCVideoLayout nativeVlcVideoLayout;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private String currentStreamSessionUuid = "";
    private boolean streamSessionRequested;
    private boolean nativePlaybackActive;
    private boolean directDataChannelOpenSeen;
    private boolean activityResumed;
    private boolean destroyed;
    private boolean userExitRequested;
    private boolean networkRestartPending;
    private boolean stopRequested;

    private final Runnable canonicalOverlayHideRunnable = new Runnable() {
        @Override
        public void run() {
            hideCanonicalOverlay();
        }
    };

    private final Runnable signalingPollRunnable = new Runnable() {
        @Override
        public void run() {
            pollForAnswer();
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        activityStarted = true;
        phase24FlowTrace("player_onStart=YES lifecycle_restart_pending="
                + lifecycleRestartPending + " network_restart_pending=" + networkRestartPending);
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityResumed = true;
        // Coming back cancels the pending pause guard.
        mainHandler.removeCallbacks(lifecyclePauseGuardRunnable);
        phase24FlowTrace("player_onResume=YES lifecycle_restart_pending="
                + lifecycleRestartPending + " network_restart_pending=" + networkRestartPending);
        if (canonicalPlaybackMode) {
            applyCanonicalFullscreen();
            showCanonicalOverlay();
            // The guide is fetched only until it has loaded once. Later resumes skip the fetch.
            if (!canonicalGuideLoaded) refreshCanonicalGuide();
        }
        // A reconnect check runs on resume only when a restart was left pending by a stop or a
        // network change. A plain pause and resume does not reconnect.
        if (canonicalPlaybackMode && !userExitRequested && !lifecycleRecreateInProgress
                && (lifecycleRestartPending || networkRestartPending)) scheduleNetworkReconnectCheck(0L);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Fullscreen is applied again whenever focus returns, because system UI can reappear while
        // focus is elsewhere.
        if (hasFocus && canonicalPlaybackMode && !userExitRequested) applyCanonicalFullscreen();
    }

    @Override
    protected void onPause() {
        activityResumed = false;
        mainHandler.removeCallbacks(canonicalOverlayHideRunnable);
        // The guard is armed only for an ordinary background pause. User exit, finishing,
        // recreation and destroy are excluded so the guard never fights a deliberate teardown.
        if (canonicalPlaybackMode && !destroyed && !userExitRequested && !lifecycleRecreateInProgress && !isFinishing()) {
            // Arm a guard that reacts if the activity does not come back soon after pausing.
            mainHandler.removeCallbacks(lifecyclePauseGuardRunnable);
            // onResume cancels this post. If the activity comes back within 1.5 s, the guard never
            // runs.
            mainHandler.postDelayed(lifecyclePauseGuardRunnable, 1500L);
            phase24FlowTrace("player_onPause=YES lifecycle_pause_guard_armed=YES");
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        activityStarted = false;
        // This uses the same exclusions as onPause, so only a stop the user did not ask for
        // prepares a restart.
        if (canonicalPlaybackMode && !destroyed && !userExitRequested && !lifecycleRecreateInProgress && !isFinishing()) {
            prepareCanonicalLifecycleRestart("activity_stopped");
        }
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Back goes through leavePlayer instead of the default finish, so the exit is marked as
        // user-requested.
        leavePlayer("android_system_back");
    }

    @Override
    protected void onDestroy() {
        phase24FlowTrace("player_onDestroy=YES stop_requested=" + stopRequested
                + " datachannel_open_seen=" + directDataChannelOpenSeen);
        // This is set before the callbacks below are cleared. A lifecycle callback that still
        // arrives then sees the activity as gone and arms nothing new.
        destroyed = true;
        setKeepScreenAwake(false, "activity_destroyed");
        // Every posted runnable is removed so none can touch released players or views after
        // destroy.
        mainHandler.removeCallbacks(signalingPollRunnable);
        mainHandler.removeCallbacks(statsSnapshotRunnable);
        mainHandler.removeCallbacks(nativePlaybackStatusRunnable);
        mainHandler.removeCallbacks(lifecyclePauseGuardRunnable);
        mainHandler.removeCallbacks(lifecycleReconnectRunnable);
        mainHandler.removeCallbacks(networkReconnectRunnable);
        mainHandler.removeCallbacks(canonicalOverlayHideRunnable);
        unregisterDefaultNetworkCallback();
        stopDataChannelLoopbackServer("activity_destroyed");
        nativePlaybackActive = false;
        // The end request is sent only for a known session that was not already stopped, so a stop
        // already in flight is not sent twice.
        if (!currentStreamSessionUuid.trim().isEmpty() && !stopRequested) requestStreamEnd("android_activity_destroy");
        if (webRtcPlayer != null) webRtcPlayer.release();
        if (vlcPassThroughPlayer != null) vlcPassThroughPlayer.release();
        super.onDestroy();
    }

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

        // A listener is installed on every run, before the proof starts, so diagnostics from the
        // proof are captured.
        vlcPassThroughPlayer.initialize(nativeVlcVideoLayout, new VlcPassThroughPlayer.Listener() {
            @Override
            public void onDiagnostic(String line) {
                appendDiagnostic(line);
            }

            @Override
            public void onNativePlayerState(String state) {
                appendDiagnostic("native_player_state=" + valueOrNull(state));
                // The overlay changes only when the state string contains "init_proof_passed". Any
                // other state is logged and nothing more.
                if (state != null && state.contains("init_proof_passed")) {
                    overlayTextView.setText("Native player proof passed — no stream started — " + displayChannel());
                }
            }
        });
        vlcPassThroughPlayer.runNoStreamInitProof();
    }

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

        // A session that is starting has no UUID yet, so the requested flag is checked too. Native
        // playback must not overlap a WebRTC stream.
        if (streamSessionRequested || !currentStreamSessionUuid.trim().isEmpty()) {
            appendDiagnostic("lan_live_passthrough_blocked=webrtc_stream_active_or_starting");
            Toast.makeText(this, "Stop/Cleanup current stream before LAN live proof", Toast.LENGTH_SHORT).show();
            return;
        }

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

        String scheme = lower(uri.getScheme());
        String host = lower(uri.getHost());
        int port = uri.getPort();
        String path = lower(uri.getPath());
        String raw = lower(rawUrl);
        appendDiagnostic("lan_live_uri_scheme=" + valueOrNull(scheme));
        appendDiagnostic("lan_live_uri_host_printed=false");
        appendDiagnostic("lan_live_uri_port=" + port);
        appendDiagnostic("lan_live_uri_path_printed=false");
        appendDiagnostic("lan_live_uri_full_printed=false");

        // Both http and https are accepted, although the message mentions only http.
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
        // URLs with user info are rejected outright, so no credentials reach the player.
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
        // Uri.getPort() returns -1 when the URL names no port. A URL using the scheme's default
        // port passes this check.
        if (port == 9981 || port == 9982) {
            appendDiagnostic("lan_live_passthrough_blocked=tvheadend_port");
            Toast.makeText(this, "Direct TVHeadend ports are blocked", Toast.LENGTH_SHORT).show();
            return;
        }
        // This matches the lower-cased whole URL, so these markers are caught in the host, path,
        // query or fragment. Examples are ":9981" after a hostname and "/stream/channel" in a
        // query.
        if (raw.contains("tvheadend") || raw.contains(":9981") || raw.contains(":9982") || raw.contains("/stream/channel") || raw.contains("/stream/service")) {
            appendDiagnostic("lan_live_passthrough_blocked=forbidden_tvheadend_marker");
            Toast.makeText(this, "TVHeadend URLs are blocked", Toast.LENGTH_SHORT).show();
            return;
        }
        // The path was lower-cased, so "/PHASE22/" also passes. A path without a trailing slash,
        // such as "/phase22", is rejected.
        if (!path.startsWith("/phase22/")) {
            appendDiagnostic("lan_live_passthrough_blocked=path_not_phase22_test_endpoint");
            Toast.makeText(this, "Use the /phase22/ temporary proof endpoint", Toast.LENGTH_SHORT).show();
            return;
        }

        // Initialization may still leave no instance, hence the null check that follows.
        ensureNativePlayerInitialized("lan_live_passthrough_playback");
        if (vlcPassThroughPlayer == null) {
            appendDiagnostic("lan_live_passthrough_failed=no_native_player_instance");
            overlayTextView.setText("LAN live proof failed: no native player — " + displayChannel());
            return;
        }
        // The WebRTC renderer is hidden before native playback starts, so only the libVLC layout
        // shows video.
        if (remoteRenderer != null) remoteRenderer.setVisibility(View.GONE);
        if (nativeVlcVideoLayout != null) nativeVlcVideoLayout.setVisibility(View.VISIBLE);
        beginNativePlayback("lan_live_passthrough");
        // The screen stays awake from here until stop or cleanup turns it off.
        setKeepScreenAwake(true, "lan_live_passthrough_playback");
        vlcPassThroughPlayer.playSafeApprovedUri(uri);
        overlayTextView.setText("Playing LAN live pass-through proof with libVLC — " + displayChannel());
        setStreamControls(false);
        appendDiagnostic("phase22_4b_lan_live_passthrough_playback_requested=true");
    }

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
        // Results for other request codes are left to the superclass only.
        if (requestCode != PICK_MPEGTS_SAMPLE_REQUEST_CODE) return;
        appendDiagnostic("===== phase22_3b_mpegts_sample_picker_result =====");
        appendDiagnostic("result_ok=" + (resultCode == Activity.RESULT_OK));
        appendDiagnostic("uri_printed=false");
        appendDiagnostic("tvheadend_url_known_by_android=false");
        appendDiagnostic("tvheadend_credentials_known_by_android=false");
        appendDiagnostic("server_db_writes=false");
        appendDiagnostic("pi_changes=false");
        // A cancelled pick, or one that returns no URI, leaves playback untouched and only updates
        // the overlay.
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            appendDiagnostic("mpegts_sample_pick_cancelled_or_missing=true");
            overlayTextView.setText("MPEG-TS sample not selected — " + displayChannel());
            return;
        }
        Uri uri = data.getData();
        try {
            // Only the read grant is persisted.
            int writeMask = data.getFlags() & (Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // This only ever asks to persist the read grant. If the result intent carries no read
            // flag, the mode passed here is 0.
            getContentResolver().takePersistableUriPermission(uri, writeMask & Intent.FLAG_GRANT_READ_URI_PERMISSION);
            appendDiagnostic("mpegts_sample_persistable_permission_taken=true");
        } catch (Exception exc) {
            appendDiagnostic("mpegts_sample_persistable_permission_note=" + exc.getClass().getSimpleName());
        }
        // Playback goes ahead even when the persist call above threw. The content is copied into
        // the cache right away, using the grant delivered with this result.
        playPickedMpegTsSample(uri);
    }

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
        // The directory and file name are fixed, so each pick overwrites the previous copy. Only
        // one cached sample exists at a time.
        File sampleDir = new File(getCacheDir(), "soldetor_phase22_3b");
        if (!sampleDir.exists() && !sampleDir.mkdirs()) {
            appendDiagnostic("mpegts_cache_copy_failed=cache_dir_create_failed");
            return null;
        }
        File outFile = new File(sampleDir, "phase22_3b_selected_sample.ts");
        long copied = 0L;
        // Both streams are closed on every path, including the early null return.
        try (InputStream in = getContentResolver().openInputStream(uri);
             FileOutputStream out = new FileOutputStream(outFile, false)) {
            if (in == null) {
                appendDiagnostic("mpegts_cache_copy_failed=open_input_stream_returned_null");
                return null;
            }
            // The copy runs in 64 KiB chunks. A 150000-byte file is read as 65536 + 65536 + 18928
            // bytes, so copied ends at 150000.
            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                copied += read;
            }
            out.flush();
        } catch (Exception exc) {
            appendDiagnostic("mpegts_cache_copy_failed=" + exc.getClass().getSimpleName() + ": " + valueOrNull(exc.getMessage()));
            return null;
        }
        appendDiagnostic("mpegts_cache_copy_complete=true");
        appendDiagnostic("mpegts_cache_bytes_copied=" + copied);
        // These are re-read from the file system rather than taken from the copy count, so a
        // mismatch shows up in the log.
        appendDiagnostic("mpegts_cache_file_exists=" + outFile.exists());
        appendDiagnostic("mpegts_cache_file_size_bytes=" + outFile.length());
        appendDiagnostic("mpegts_cache_file_readable=" + outFile.canRead());
        return outFile;
    }
}
