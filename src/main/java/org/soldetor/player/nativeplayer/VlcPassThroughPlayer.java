/*
 * Plays MPEG-TS video through a LibVLC MediaPlayer into a VLCVideoLayout, from a local file, an
 * HTTP loopback URL or an HTTP(S) private-LAN URL. initialize must run first: it creates the
 * LibVLC and MediaPlayer pair and routes player events to handleVlcEvent. Each play method passes
 * the readiness gate and checks its source against scheme, host, port, path and forbidden-marker
 * rules. Only then does it stop and reattach the views, build a Media with per-media options and
 * call play. Every step reports key=value diagnostics and short state names to a Listener on the
 * main thread. cleanup stops and hides the video, while release also frees the native objects so
 * initialize can build them again.
 */
package org.soldetor.player.nativeplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.util.VLCVideoLayout;

public final class VlcPassThroughPlayer {

    /**
     * Receives every report from this class; both callbacks run on the main looper through
     * mainHandler, in posting order, and always get a non-null string.
     */
    public interface Listener {
        void onDiagnostic(String message);
        void onNativePlayerState(String state);
    }

    private final Context appContext;
    /**
     * Bound to the main looper so listener callbacks reach the UI thread whichever thread called
     * the public method.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * libVLC and mediaPlayer are null before initialize and after release; ensureReadyForPlayback
     * checks them together with initialized and videoLayout before any playback.
     */
    private LibVLC libVLC;
    private MediaPlayer mediaPlayer;
    private VLCVideoLayout videoLayout;
    private Listener listener;
    private boolean initialized = false;

    public VlcPassThroughPlayer(Context context) {
        this.appContext = context.getApplicationContext();
    }

    /**
     * A second call still replaces the layout and listener but keeps the existing LibVLC and
     * MediaPlayer, and the early-return diagnostic already goes to the new listener.
     */
    public synchronized void initialize(VLCVideoLayout layout, Listener callbackListener) {
        this.videoLayout = layout;
        this.listener = callbackListener;

        if (initialized) {
            diagnostic("native_player_already_initialized=true");
            return;
        }

        // Global LibVLC options used for every media this instance plays; colon-prefixed per-media
        // options added in the play methods override them for that item, e.g. 1200 ms file caching
        // globally but 300 ms for a local file.
        ArrayList<String> options = new ArrayList<>();
        options.add("--no-drop-late-frames");
        options.add("--no-skip-frames");
        options.add("--file-caching=1200");
        options.add("--network-caching=1200");
        options.add("--clock-jitter=0");
        options.add("--clock-synchro=0");

        libVLC = new LibVLC(appContext, options);
        mediaPlayer = new MediaPlayer(libVLC);

        // All player events go through handleVlcEvent, which turns them into one diagnostic and
        // usually one state.
        mediaPlayer.setEventListener(new MediaPlayer.EventListener() {
            @Override
            public void onEvent(MediaPlayer.Event event) {
                handleVlcEvent(event);
            }
        });

        // Set only after both native objects were created, so if a constructor throws the flag
        // stays false and a later initialize call tries again.
        initialized = true;

        diagnostic("native_player_initialized=true");
        diagnostic("native_player_engine=libvlc");
        diagnostic("native_player_phase=22.7B_R5C_mpeg2_software_decode_probe");
        diagnostic("native_player_mpeg2_software_decode_probe=true");
        diagnostic("native_player_hw_decoder_global_option=none");
        diagnostic("native_player_mpegts_target=true");
        diagnostic("native_player_tvheadend_url_known_by_android=false");
        diagnostic("native_player_tvheadend_credentials_known_by_android=false");
        state("initialized");
    }

    /**
     * Reports readiness without opening any media; the surface and player presence lines reflect
     * the fields at the moment of the call.
     */
    public synchronized void runNoStreamInitProof() {
        if (!initialized) {
            diagnostic("native_player_init_proof_failed=not_initialized");
            state("not_initialized");
            return;
        }

        diagnostic("===== phase22_4a_native_player_init_proof =====");
        diagnostic("android_only=true");
        diagnostic("server_changes=false");
        diagnostic("pi_changes=false");
        diagnostic("server_db_writes=false");
        diagnostic("stream_started=false");
        diagnostic("tvheadend_url_exposed=false");
        diagnostic("tvheadend_credentials_exposed=false");
        diagnostic("libvlc_available=true");
        diagnostic("native_player_surface_present=" + (videoLayout != null));
        diagnostic("native_player_media_player_present=" + (mediaPlayer != null));
        diagnostic("native_player_ready_for_future_safe_mpegts_source=true");
        state("init_proof_passed_no_stream");
    }

    /**
     * Checks run in order: readiness, null, exists and is a regular file, length above zero, then
     * the marker test on the path; each rejection emits one diagnostic and one state and leaves
     * the player untouched.
     */
    public synchronized void playSafeApprovedLocalFile(File mediaFile) {
        if (!ensureReadyForPlayback()) {
            return;
        }

        if (mediaFile == null) {
            diagnostic("native_player_play_failed=missing_file");
            state("missing_file");
            return;
        }

        if (!mediaFile.exists() || !mediaFile.isFile()) {
            diagnostic("native_player_play_failed=file_missing_or_not_file");
            state("file_missing");
            return;
        }

        if (mediaFile.length() <= 0L) {
            diagnostic("native_player_play_failed=file_empty");
            state("file_empty");
            return;
        }

        // Lowercased with Locale.US so the marker test ignores case, e.g. "/cache/TVHeadend_x.ts"
        // becomes "/cache/tvheadend_x.ts" and is blocked.
        String safePathLower = mediaFile.getAbsolutePath().toLowerCase(Locale.US);
        if (containsForbiddenTvheadendMarker(safePathLower)) {
            diagnostic("native_player_play_blocked=forbidden_tvheadend_exposure_marker");
            state("blocked_forbidden_source");
            return;
        }

        try {
            videoLayout.setVisibility(View.VISIBLE);

            // Stop and detach are attempted separately and failures are only logged, so a stale
            // player or views that were never attached do not prevent the new attach and play.
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                    diagnostic("native_player_pre_play_stop_attempted=true");
                }
            } catch (Exception exc) {
                diagnostic("native_player_pre_play_stop_note=" + exc.getClass().getSimpleName());
            }

            try {
                mediaPlayer.detachViews();
                diagnostic("native_player_pre_play_detach_views_attempted=true");
            } catch (Exception exc) {
                diagnostic("native_player_pre_play_detach_views_note=" + exc.getClass().getSimpleName());
            }

            // No display manager, subtitles off and no TextureView.
            mediaPlayer.attachViews(videoLayout, null, false, false);

            Uri localUri = Uri.fromFile(mediaFile);
            // Local-file media gets 300 ms caching instead of the global 1200 ms and is forced
            // through the TS demuxer and the avcodec decoder.
            Media media = new Media(libVLC, localUri);
            diagnostic("native_player_media_hw_decoder_enabled=false");
            media.addOption(":demux=ts");
            media.addOption(":codec=avcodec");
            media.addOption(":file-caching=300");
            media.addOption(":network-caching=300");
            media.addOption(":clock-jitter=0");
            media.addOption(":clock-synchro=0");
            media.addOption(":no-sub-autodetect-file");
            mediaPlayer.setMedia(media);
            // The local Media handle is released once it has been handed to the player.
            media.release();

            diagnostic("native_player_cache_file_readable=true");
            // Only the file size and URI scheme are logged; the path itself is never printed.
            diagnostic("native_player_cache_file_size_bytes=" + mediaFile.length());
            diagnostic("native_player_file_uri_scheme=" + valueOrNull(localUri.getScheme()));
            diagnostic("native_player_file_uri_path_printed=false");
            diagnostic("native_player_play_invoked=true");
            diagnostic("native_player_source_sanitized=true");
            // play only starts playback asynchronously; real progress arrives later as VLC events,
            // hence the waiting state.
            mediaPlayer.play();
            diagnostic("native_player_play_called=true");
            state("play_requested_waiting_for_vlc_events");
        } catch (Exception exc) {
            diagnostic("native_player_play_error=" + exc.getClass().getSimpleName() + ": " + safeMessage(exc.getMessage()));
            state("play_error");
        }
    }

    public synchronized void playSafeApprovedLoopbackLiveUri(Uri safeLoopbackUri) {
        if (!ensureReadyForPlayback()) {
            return;
        }

        if (safeLoopbackUri == null) {
            diagnostic("native_player_loopback_play_failed=missing_uri");
            state("loopback_missing_uri");
            return;
        }

        // lower maps null parts to "", so the comparisons below never see null; getPort returns -1
        // when the URI has no explicit port.
        String scheme = lower(safeLoopbackUri.getScheme());
        String host = lower(safeLoopbackUri.getHost());
        int port = safeLoopbackUri.getPort();
        String path = lower(safeLoopbackUri.getPath());
        String raw = lower(safeLoopbackUri.toString());

        diagnostic("native_player_loopback_uri_scheme=" + valueOrNull(scheme));
        // Diagnostics are emitted before validation and carry only booleans about host and port,
        // never their values.
        diagnostic("native_player_loopback_uri_host_is_127001=" + "127.0.0.1".equals(host));
        diagnostic("native_player_loopback_uri_port_present=" + (port > 0));
        diagnostic("native_player_loopback_uri_path_printed=false");
        diagnostic("native_player_loopback_uri_full_printed=false");
        diagnostic("native_player_tvheadend_url_known_by_android=false");
        diagnostic("native_player_tvheadend_credentials_known_by_android=false");

        if (!"http".equals(scheme)) {
            diagnostic("native_player_loopback_play_blocked=unsupported_uri_scheme");
            state("loopback_blocked_bad_scheme");
            return;
        }

        if (!"127.0.0.1".equals(host) && !"localhost".equals(host)) {
            diagnostic("native_player_loopback_play_blocked=not_loopback_host");
            state("loopback_blocked_not_loopback");
            return;
        }

        if (port <= 1024 || port == 9981 || port == 9982) {
            diagnostic("native_player_loopback_play_blocked=bad_or_tvheadend_port");
            state("loopback_blocked_bad_port");
            return;
        }

        if (safeLoopbackUri.getUserInfo() != null && !safeLoopbackUri.getUserInfo().trim().isEmpty()) {
            diagnostic("native_player_loopback_play_blocked=uri_embedded_credentials_present");
            state("loopback_blocked_embedded_credentials");
            return;
        }

        // Tested against the whole lowercased URI string, so the query and fragment are searched
        // for markers too.
        if (containsForbiddenTvheadendMarker(raw)) {
            diagnostic("native_player_loopback_play_blocked=forbidden_tvheadend_exposure_marker");
            state("loopback_blocked_forbidden_source");
            return;
        }

        // The path is already lowercased, so "/LTS_LIVE/Ch5.TS" passes, while "/lts_live/ch5.m3u8"
        // and "/live/ch5.ts" are blocked.
        if (!path.startsWith("/lts_live/") || !path.endsWith(".ts")) {
            diagnostic("native_player_loopback_play_blocked=bad_loopback_path");
            state("loopback_blocked_bad_path");
            return;
        }

        try {
            videoLayout.setVisibility(View.VISIBLE);

            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                    diagnostic("native_player_loopback_pre_play_stop_attempted=true");
                }
            } catch (Exception exc) {
                diagnostic("native_player_loopback_pre_play_stop_note=" + exc.getClass().getSimpleName());
            }

            try {
                mediaPlayer.detachViews();
                diagnostic("native_player_loopback_pre_play_detach_views_attempted=true");
            } catch (Exception exc) {
                diagnostic("native_player_loopback_pre_play_detach_views_note=" + exc.getClass().getSimpleName());
            }

            mediaPlayer.attachViews(videoLayout, null, false, false);

            // Live loopback media uses 1200 ms network caching and http-reconnect, and has no
            // file-caching option.
            Media media = new Media(libVLC, safeLoopbackUri);
            diagnostic("native_player_media_hw_decoder_enabled=false");
            media.addOption(":demux=ts");
            media.addOption(":codec=avcodec");
            media.addOption(":network-caching=1200");
            media.addOption(":clock-jitter=0");
            media.addOption(":clock-synchro=0");
            media.addOption(":http-reconnect");
            media.addOption(":no-sub-autodetect-file");
            mediaPlayer.setMedia(media);
            media.release();

            diagnostic("native_player_loopback_live_source_sanitized=true");
            diagnostic("native_player_loopback_live_play_invoked=true");
            mediaPlayer.play();
            diagnostic("native_player_play_called=true");
            state("loopback_live_play_requested_waiting_for_vlc_events");
        } catch (Exception exc) {
            diagnostic("native_player_loopback_live_play_error=" + exc.getClass().getSimpleName() + ": " + safeMessage(exc.getMessage()));
            state("loopback_live_play_error");
        }
    }

    /**
     * Rule order: scheme http or https, non-empty host, no user info, private LAN host, port not
     * 9981 or 9982, no forbidden marker, path under /phase22/.
     */
    public synchronized void playSafeApprovedUri(Uri safeLanUri) {
        if (!ensureReadyForPlayback()) {
            return;
        }

        if (safeLanUri == null) {
            diagnostic("native_player_play_failed=missing_uri");
            state("missing_uri");
            return;
        }

        String scheme = lower(safeLanUri.getScheme());
        String host = lower(safeLanUri.getHost());
        int port = safeLanUri.getPort();
        String path = lower(safeLanUri.getPath());
        String raw = lower(safeLanUri.toString());

        diagnostic("native_player_lan_uri_scheme=" + valueOrNull(scheme));
        diagnostic("native_player_lan_uri_host_printed=false");
        // The port is printed as is, -1 when absent, while host and path stay unprinted.
        diagnostic("native_player_lan_uri_port=" + port);
        diagnostic("native_player_lan_uri_path_printed=false");
        diagnostic("native_player_lan_uri_full_printed=false");

        if (!"http".equals(scheme) && !"https".equals(scheme)) {
            diagnostic("native_player_play_blocked=unsupported_uri_scheme");
            state("blocked_bad_scheme");
            return;
        }

        // Also catches a null host, because lower turned it into "".
        if (host.isEmpty()) {
            diagnostic("native_player_play_blocked=missing_host");
            state("blocked_missing_host");
            return;
        }

        if (safeLanUri.getUserInfo() != null && !safeLanUri.getUserInfo().trim().isEmpty()) {
            diagnostic("native_player_play_blocked=uri_embedded_credentials_present");
            state("blocked_embedded_credentials");
            return;
        }

        if (!isPrivateLanHost(host)) {
            diagnostic("native_player_play_blocked=not_private_lan_host");
            state("blocked_not_lan");
            return;
        }

        if (port == 9981 || port == 9982) {
            diagnostic("native_player_play_blocked=tvheadend_port");
            state("blocked_tvheadend_port");
            return;
        }

        // Ports other than absent, 8090 and 8089 only add a note; playback still continues.
        if (port != -1 && port != 8090 && port != 8089) {
            diagnostic("native_player_play_note=unexpected_lan_test_port");
        }

        if (containsForbiddenTvheadendMarker(raw)) {
            diagnostic("native_player_play_blocked=forbidden_tvheadend_exposure_marker");
            state("blocked_forbidden_source");
            return;
        }

        // Only a path prefix is required here, with no .ts suffix as in the loopback method.
        if (!path.startsWith("/phase22/")) {
            diagnostic("native_player_play_blocked=path_not_phase22_test_endpoint");
            state("blocked_bad_path");
            return;
        }

        try {
            videoLayout.setVisibility(View.VISIBLE);

            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                    diagnostic("native_player_lan_pre_play_stop_attempted=true");
                }
            } catch (Exception exc) {
                diagnostic("native_player_lan_pre_play_stop_note=" + exc.getClass().getSimpleName());
            }

            try {
                mediaPlayer.detachViews();
                diagnostic("native_player_lan_pre_play_detach_views_attempted=true");
            } catch (Exception exc) {
                diagnostic("native_player_lan_pre_play_detach_views_note=" + exc.getClass().getSimpleName());
            }

            mediaPlayer.attachViews(videoLayout, null, false, false);

            // Unlike the other two play methods, this media gets no :no-sub-autodetect-file
            // option.
            Media media = new Media(libVLC, safeLanUri);
            diagnostic("native_player_media_hw_decoder_enabled=false");
            media.addOption(":demux=ts");
            media.addOption(":codec=avcodec");
            media.addOption(":network-caching=1200");
            media.addOption(":clock-jitter=0");
            media.addOption(":clock-synchro=0");
            media.addOption(":http-reconnect");
            mediaPlayer.setMedia(media);
            media.release();

            diagnostic("native_player_lan_live_source_sanitized=true");
            diagnostic("native_player_lan_live_play_invoked=true");
            mediaPlayer.play();
            diagnostic("native_player_play_called=true");
            state("lan_live_play_requested_waiting_for_vlc_events");
        } catch (Exception exc) {
            diagnostic("native_player_lan_live_play_error=" + exc.getClass().getSimpleName() + ": " + safeMessage(exc.getMessage()));
            state("lan_live_play_error");
        }
    }

    /**
     * Keeps the native objects so a later play can reuse them; stop runs only while playing, but
     * detachViews runs whenever a player exists, and cleaned_up is reported even after an error.
     */
    public synchronized void cleanup() {
        try {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                    diagnostic("native_player_stop_attempted=true");
                } else {
                    diagnostic("native_player_stop_skipped_not_playing=true");
                }
                mediaPlayer.detachViews();
            }
        } catch (Exception exc) {
            diagnostic("native_player_cleanup_error=" + exc.getClass().getSimpleName() + ": " + safeMessage(exc.getMessage()));
        }

        try {
            if (videoLayout != null) {
                // A failure while hiding the layout is swallowed without any diagnostic.
                videoLayout.setVisibility(View.GONE);
            }
        } catch (Exception ignored) {
        }

        state("cleaned_up");
    }

    /**
     * Order matters: cleanup first, then the event listener is cleared before the player is
     * released so no further events reach handleVlcEvent, then LibVLC after the player built from
     * it; each step has its own try so one failure does not skip the next.
     */
    public synchronized void release() {
        cleanup();

        try {
            if (mediaPlayer != null) {
                mediaPlayer.setEventListener(null);
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception exc) {
            diagnostic("native_player_release_media_player_error=" + exc.getClass().getSimpleName());
        }

        try {
            if (libVLC != null) {
                libVLC.release();
                libVLC = null;
            }
        } catch (Exception exc) {
            diagnostic("native_player_release_libvlc_error=" + exc.getClass().getSimpleName());
        }

        // Reset even if a release step threw, so a later initialize builds fresh LibVLC and
        // MediaPlayer instances.
        initialized = false;
        state("released");
    }

    /**
     * Shared gate for all play methods; any missing dependency, including a null layout, gives the
     * same not_ready result.
     */
    private boolean ensureReadyForPlayback() {
        if (!initialized || mediaPlayer == null || libVLC == null || videoLayout == null) {
            diagnostic("native_player_play_failed=not_ready");
            state("not_ready");
            return false;
        }
        return true;
    }

    private boolean containsForbiddenTvheadendMarker(String safeCheck) {
        String lower = lower(safeCheck);
        return lower.contains("tvheadend")
                || lower.contains(":9981")
                || lower.contains(":9982")
                || lower.contains("/stream/channel")
                || lower.contains("/stream/service")
                || lower.contains("127.0.0.1:9981")
                || lower.contains("localhost:9981");
    }

    /**
     * Accepts hosts by text prefix: 192.168.*, 10.* and 172.16 to 172.31; named loopback hosts and
     * any other name return false.
     */
    private boolean isPrivateLanHost(String host) {
        String h = lower(host);
        if (h.equals("localhost") || h.equals("127.0.0.1")) {
            return false;
        }
        if (h.startsWith("192.168.")) {
            return true;
        }
        if (h.startsWith("10.")) {
            return true;
        }
        if (h.startsWith("172.")) {
            String[] parts = h.split("\\.");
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

    /**
     * Maps each handled event type to a diagnostic and a state; unlisted types are ignored, and a
     * null event produces a diagnostic but no state.
     */
    private void handleVlcEvent(MediaPlayer.Event event) {
        if (event == null) {
            diagnostic("vlc_event=NULL");
            return;
        }

        switch (event.type) {
            case MediaPlayer.Event.Opening:
                diagnostic("vlc_event=Opening");
                state("vlc_opening");
                break;
            case MediaPlayer.Event.Buffering:
                // getBuffering is a float percentage, rounded here, e.g. 47.6 is logged as 48.
                diagnostic("vlc_event=Buffering percent=" + Math.round(event.getBuffering()));
                state("vlc_buffering");
                break;
            case MediaPlayer.Event.Playing:
                diagnostic("vlc_event=Playing");
                state("vlc_playing");
                break;
            case MediaPlayer.Event.Paused:
                diagnostic("vlc_event=Paused");
                state("vlc_paused");
                break;
            case MediaPlayer.Event.Stopped:
                diagnostic("vlc_event=Stopped");
                state("vlc_stopped");
                break;
            case MediaPlayer.Event.EndReached:
                diagnostic("vlc_event=EndReached");
                state("vlc_end_reached");
                break;
            case MediaPlayer.Event.EncounteredError:
                diagnostic("vlc_event=EncounteredError");
                state("vlc_error");
                break;
            case MediaPlayer.Event.Vout:
                diagnostic("vlc_event=Vout count=" + event.getVoutCount());
                // The vout count becomes part of the state name, e.g. vlc_vout_1.
                state("vlc_vout_" + event.getVoutCount());
                break;
            default:
                break;
        }
    }

    /**
     * The listener is read once and captured, so messages already queued still reach the listener
     * current at posting time; with no listener the message is dropped, and a null message becomes
     * "".
     */
    private void diagnostic(String message) {
        final Listener target = listener;
        final String safeMessage = message == null ? "" : message;
        if (target != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    target.onDiagnostic(safeMessage);
                }
            });
        }
    }

    /**
     * A null state is sent as "unknown".
     */
    private void state(String state) {
        final Listener target = listener;
        final String safeState = state == null ? "unknown" : state;
        if (target != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    target.onNativePlayerState(safeState);
                }
            });
        }
    }

    /**
     * Trims before lowercasing, so " HTTP " becomes "http"; null becomes "".
     */
    private static String lower(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.US);
    }

    /**
     * Returns "NULL" for null or blank input, otherwise the trimmed value.
     */
    private static String valueOrNull(String value) {
        return value == null || value.trim().isEmpty() ? "NULL" : value.trim();
    }

    /**
     * Turns line breaks into spaces, trims and keeps at most 160 characters, e.g. "bad\nurl"
     * becomes "bad url" and a 200-character message keeps its first 160.
     */
    private static String safeMessage(String value) {
        if (value == null) {
            return "NULL";
        }
        String out = value.replace('\n', ' ').replace('\r', ' ').trim();
        if (out.length() > 160) {
            out = out.substring(0, 160);
        }
        return out;
    }
}
