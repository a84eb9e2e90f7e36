package org.soldetor.player.ui;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Locale;
import org.soldetor.player.api.ApiCallback;
import org.soldetor.player.api.SoldeTorApiClient;
import org.soldetor.player.model.CanonicalChannel;
import org.soldetor.player.nativeplayer.VlcPassThroughPlayer;
import org.soldetor.player.util.AppPrefs;
import org.soldetor.player.webrtc.WebRtcPlayer;
import org.videolan.libvlc.util.VLCVideoLayout;
import org.webrtc.SurfaceViewRenderer;

public class PlayerActivity extends Activity {
    /**
     * Time the consumer overlay stays up after each show before it hides itself.
     */
    private static final long CANONICAL_OVERLAY_VISIBLE_MS = 4000L;
    private SoldeTorApiClient apiClient;
    private Button backButton;
    private String canonicalChannelId;
    private boolean canonicalFailoverInProgress;
    private boolean canonicalGuideLoaded;
    private boolean canonicalMediaBytesSeen;
    private boolean canonicalOverlayVisible;
    private boolean canonicalPlaybackMode;
    private String canonicalStateCode;
    private String channelId;
    private boolean channelIsMock;
    private String channelName;
    private String channelNumber;
    private Button cleanupButton;
    private boolean destroyed;
    private String deviceId;
    private ScrollView diagnosticsScrollView;
    private VLCVideoLayout nativeVlcVideoLayout;
    private long offerCreateStartMs;
    private TextView overlayTextView;
    private TextView playerConsumerChannelTextView;
    private TextView playerConsumerDescriptionTextView;
    private View playerConsumerOverlay;
    private TextView playerConsumerProgramTextView;
    private TextView playerConsumerStatusTextView;
    private View playerDataChannelProofControlsLayout;
    private View playerLanLiveProofControlsLayout;
    private View playerNativeProofControlsLayout;
    private View playerPrimaryControlsLayout;
    private View playerSecondaryControlsLayout;
    private View playerVideoTapSurface;
    private SurfaceViewRenderer remoteRenderer;
    private long requestSessionDoneMs;
    private long requestSessionStartMs;
    private Button startStreamButton;
    private Button statsSnapshotButton;
    private boolean streamSessionRequested;
    private long streamStartMs;
    private boolean userExitRequested;
    private VlcPassThroughPlayer vlcPassThroughPlayer;
    private WebRtcPlayer webRtcPlayer;
    /**
     * Program fields start as "" rather than null.
     */
    private String canonicalProgramTitle = "";
    private String canonicalProgramDescription = "";
    private String canonicalProgramEndUtc = "";
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean diagnosticsVisible = true;
    /**
     * An empty string means no stream session has been assigned yet.
     */
    private String currentStreamSessionUuid = "";
    /**
     * Kept as one instance so removeCallbacks can cancel the exact runnable that was posted.
     */
    private final Runnable canonicalOverlayHideRunnable = new Runnable() {
        @Override
        public void run() {
            hideCanonicalOverlay();
        }
    };

    // Hides all diagnostic and proof controls so only the video and consumer overlay remain.
    private void applyCanonicalPlayerChrome() {
        if (!canonicalPlaybackMode) {
            return;
        }
        if (diagnosticsScrollView != null) {
            diagnosticsScrollView.setVisibility(View.GONE);
        }
        // Keeps the flag in step with the hidden scroll view.
        diagnosticsVisible = false;
        if (overlayTextView != null) {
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
        // Order matters: each bringToFront places the view above earlier ones in the same parent.
        // The consumer overlay ends up above the status line, which sits above the tap surface.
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
        // Refreshes the overlay text now that it is the only visible content.
        updateCanonicalOverlayMetadata();
    }

    // Immersive fullscreen that also extends into the display cutout area.
    private void applyCanonicalFullscreen() {
        if (!canonicalPlaybackMode) {
            return;
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // layoutInDisplayCutoutMode exists only from API 28 (P).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(attributes);
        }
        // With IMMERSIVE_STICKY, a swipe shows the bars only briefly and they hide again on their
        // own.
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
            // The base padding is captured once, outside the listener. Reading it inside would add
            // the cutout again on every insets pass and make the padding grow.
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
                // Only the left, top and right edges get cutout space. The bottom keeps its base
                // padding.
                view.setPadding(baseLeft + safeLeft, baseTop + safeTop, baseRight + safeRight, baseBottom);
                // Insets are returned unconsumed so other views still receive them.
                return insets;
            });
            // Triggers the first insets pass, so padding is applied without waiting for a layout
            // change.
            playerConsumerOverlay.requestApplyInsets();
        }
    }

    private void showCanonicalOverlay() {
        if (canonicalPlaybackMode && playerConsumerOverlay != null) {
            updateCanonicalOverlayMetadata();
            canonicalOverlayVisible = true;
            playerConsumerOverlay.setVisibility(View.VISIBLE);
            playerConsumerOverlay.bringToFront();
            // Source status is refreshed only once media bytes have arrived and no failover is
            // running. This keeps a failover message from being overwritten.
            if (canonicalMediaBytesSeen && !canonicalFailoverInProgress) {
                updateCanonicalSourceControlStatus();
            }
            playerConsumerOverlay.requestApplyInsets();
            // The pending hide is removed before a new one is posted, so each show restarts the 4
            // s timer instead of stacking timers.
            mainHandler.removeCallbacks(canonicalOverlayHideRunnable);
            mainHandler.postDelayed(canonicalOverlayHideRunnable, CANONICAL_OVERLAY_VISIBLE_MS);
        }
    }

    private void hideCanonicalOverlay() {
        if (canonicalPlaybackMode && playerConsumerOverlay != null) {
            canonicalOverlayVisible = false;
            // Cancels any pending auto-hide so it cannot fire after a manual hide.
            mainHandler.removeCallbacks(canonicalOverlayHideRunnable);
            playerConsumerOverlay.setVisibility(View.GONE);
            if (playerConsumerStatusTextView != null) {
                // Hiding the overlay also hides the status line, even if showCanonicalStatus made
                // it visible.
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
            // A null description counts as empty. A description is shown only after the guide has
            // loaded; otherwise the view is collapsed.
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

    private String canonicalProgramDisplay() {
        // Checked first: until the guide loads, the title and end time are never shown.
        if (!canonicalGuideLoaded) {
            return "Loading program information...";
        }
        String title = canonicalProgramTitle == null ? "" : canonicalProgramTitle.trim();
        if (title.isEmpty()) {
            return "Program information unavailable";
        }
        String endTime = formatCanonicalProgramEndTime(canonicalProgramEndUtc);
        if (endTime.isEmpty()) {
            return title;
        }
        return title + "  \u2022  until " + endTime;
    }

    private String formatCanonicalProgramEndTime(String utcValue) {
        ZonedDateTime value = parseCanonicalUtc(utcValue);
        if (value == null) {
            return "";
        }
        // A 12-hour clock with the am/pm marker of the default locale. An unparseable value yields
        // "", which makes the caller drop the "until" part.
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
            return Instant.parse(text).atZone(ZoneId.systemDefault());
        } catch (DateTimeParseException ignored) {
            // Both fallback patterns are exactly 19 characters (10 date, 1 separator, 8 time), so
            // any fractional seconds or offset after them is dropped. Shorter text cannot match
            // either pattern and returns null.
            if (text.length() >= 19) {
                String firstNineteen = text.substring(0, 19);
                try {
                    LocalDateTime dbValue = LocalDateTime.parse(firstNineteen,
                            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US));
                    // The zone-less value is taken as UTC and then shifted to the device zone, so
                    // the end time shows in local time.
                    return dbValue.atZone(ZoneOffset.UTC).withZoneSameInstant(ZoneId.systemDefault());
                } catch (DateTimeParseException ignoredDb) {
                    try {
                        LocalDateTime isoValue = LocalDateTime.parse(firstNineteen,
                                DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss", Locale.US));
                        // Same as above, for the 'T'-separated form.
                        return isoValue.atZone(ZoneOffset.UTC).withZoneSameInstant(ZoneId.systemDefault());
                    } catch (DateTimeParseException ignoredIso) {
                        return null;
                    }
                }
            }
            return null;
        }
    }

    private void refreshCanonicalGuide() {
        if (canonicalPlaybackMode && apiClient != null) {
            // Without a state code there is nothing to fetch. The guide is marked loaded so the
            // overlay shows "unavailable" instead of "Loading" forever.
            String stateCode = canonicalStateCode == null ? "" : canonicalStateCode.trim();
            if (stateCode.isEmpty()) {
                canonicalGuideLoaded = true;
                updateCanonicalOverlayMetadata();
                return;
            }
            apiClient.fetchBrowseChannels(stateCode, new ApiCallback<List<CanonicalChannel>>() {
                @Override
                public void onSuccess(List<CanonicalChannel> channels) {
                    // The callback can arrive after the activity is gone or the user has left.
                    // Nothing is updated then.
                    if (destroyed || userExitRequested) {
                        return;
                    }
                    CanonicalChannel match = null;
                    if (channels != null) {
                        for (CanonicalChannel channel : channels) {
                            // The first entry whose id matches wins. Later duplicates are ignored.
                            if (channel != null && canonicalChannelId.equals(channel.canonicalChannelId)) {
                                match = channel;
                                break;
                            }
                        }
                    }
                    // Set even when no channel matches, so the loading text is replaced. Without a
                    // match, the earlier program fields stay as they were.
                    canonicalGuideLoaded = true;
                    if (match != null) {
                        // A blank number or name from the server never overwrites the values
                        // already held.
                        if (match.channelNumber != null && !match.channelNumber.trim().isEmpty()) {
                            channelNumber = match.channelNumber.trim();
                        }
                        String refreshedName = match.primaryName();
                        if (refreshedName != null && !refreshedName.trim().isEmpty()) {
                            channelName = refreshedName.trim();
                        }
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
                    // The view update goes through runOnUiThread, so views are touched on the UI
                    // thread whichever thread delivers the callback.
                    runOnUiThread(() -> updateCanonicalOverlayMetadata());
                }

                @Override
                public void onError(String message) {
                    if (destroyed || userExitRequested) {
                        return;
                    }
                    // An error still ends the loading state, so the overlay falls back to
                    // "unavailable".
                    canonicalGuideLoaded = true;
                    runOnUiThread(() -> updateCanonicalOverlayMetadata());
                }
            });
        }
    }

    private void showCanonicalStatus(String message, boolean visible) {
        if (canonicalPlaybackMode && playerConsumerStatusTextView != null) {
            String clean = message == null ? "" : message.trim();
            // A null or blank message, or visible=false, hides the status line.
            if (visible && !clean.isEmpty()) {
                playerConsumerStatusTextView.setText(clean);
                playerConsumerStatusTextView.setVisibility(View.VISIBLE);
                playerConsumerStatusTextView.bringToFront();
                // While the overlay is shown it stays above the status line.
                if (playerConsumerOverlay != null && canonicalOverlayVisible) {
                    playerConsumerOverlay.bringToFront();
                }
                return;
            }
            playerConsumerStatusTextView.setVisibility(View.GONE);
        }
    }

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
        // Ignored while a request is in flight or once a session UUID has been assigned. This
        // keeps a second session from starting for the same screen.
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
        // Stops native playback before the WebRTC session starts, so the two players do not run
        // together.
        if (vlcPassThroughPlayer != null) {
            vlcPassThroughPlayer.cleanup();
        }
        resetPerformanceTimings();
        streamStartMs = nowMs();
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
        // Set before the network call, so a second tap during the request is rejected by the check
        // above.
        streamSessionRequested = true;
        requestSessionStartMs = nowMs();
        appendDiagnostic("request_session_start_elapsed_ms=" + requestSessionStartMs);
        apiClient.requestStreamSession(deviceId, channelId,
                new ApiCallback<SoldeTorApiClient.StreamSessionResult>() {
            @Override
            public void onSuccess(SoldeTorApiClient.StreamSessionResult result) {
                // Once assigned, a non-empty UUID blocks further starts, even after
                // streamSessionRequested is cleared elsewhere.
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
                // Offer creation starts only after the session is authorized. The signaling send
                // and poll steps follow once the offer is ready.
                webRtcPlayer.createControlledServerOffer();
            }

            @Override
            public void onError(String message) {
                // Clearing the flag and re-enabling the controls lets the user retry. No session
                // UUID was set, so the guard allows a new start.
                streamSessionRequested = false;
                setStreamControls(true);
                appendDiagnostic("stream_session_authorized=false");
                appendTiming("time_to_request_session_error_ms", requestSessionStartMs, nowMs());
                appendDiagnostic("stream_session_request_error=" + message);
                overlayTextView.setText("Stream session failed \u2014 " + displayChannel());
            }
        });
    }
}
