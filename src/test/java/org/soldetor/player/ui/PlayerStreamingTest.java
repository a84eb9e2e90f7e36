/*
 * Drives PlayerActivity under Robolectric against a SoldeTorStandInServer started for each test.
 * Each test clicks the player's buttons, then checks the diagnostics log and the overlay text.
 * Each test opens a player with devicePlayer or the canonical helper. The server and player are
 * stored in fields so that tearDown can release them even after a failed assertion. The work
 * finishes on other threads, so the tests wait on log markers with waitUntil. The last tests reach
 * private PlayerActivity rules by reflection. Several tests also compare the player's log with
 * what the server itself reports about a session.
 */
package org.soldetor.player.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.soldetor.player.AppTestSupport.*;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Method;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.soldetor.player.R;
import org.soldetor.player.api.ApiCallback;
import org.soldetor.player.api.SoldeTorApiClient;
import org.soldetor.player.util.AppPrefs;
import org.soldetor.standin.SoldeTorStandInServer;

/**
 * The player's streaming jobs over the stand-in WebRTC link: canonical live playback, the DataChannel
 * proofs, the controlled media stream, stats, stop, back and the diagnostics controls; then the
 * failure rules and guards the player rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerStreamingTest {
    /**
     * Null until a test starts a server; tearDown skips it then.
     */
    private SoldeTorStandInServer server;
    /**
     * Holds the last player opened, so when a test opens several players, only the last one is
     * cleaned up in tearDown.
     */
    private PlayerActivity player;

    /**
     * The player's cleanup click runs before the server stops, so any end request it starts still
     * has a server to reach; each null check covers a test that failed before that step.
     */
    @After
    public void tearDown() {
        if (player != null) player.findViewById(R.id.cleanupButton).performClick();
        if (server != null) server.stop();
    }

    /**
     * Each field is written as soon as its step returns, so tearDown sees whatever was set up; the
     * player is always opened on device 0 with the given channel index.
     */
    private PlayerActivity devicePlayer(JSONObject data, int channelIndex) throws Exception {
        server = startServer(data);
        giveUsableNetwork();
        player = openDevicePlayer(server, 0, channelIndex);
        return player;
    }

    /**
     * Returns group 1 of the last match, so in a growing log the newest line wins; "bytes=3
     * bytes=7" with "bytes=(\\d+)" gives 7. No match gives -1, which fails every caller's check,
     * and a digit run too long for a long makes parseLong throw.
     */
    private static long lastNumber(String text, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        long value = -1;
        while (matcher.find()) value = Long.parseLong(matcher.group(1));
        return value;
    }

    /**
     * Counts non-overlapping occurrences as pieces minus one; the -1 limit keeps trailing empty
     * pieces, so "a;b;" split on ";" gives three pieces and a count of 2, and empty text gives 0.
     */
    private static int count(String text, String part) {
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    /** What the server answers now when the session is ended again. */
    private SoldeTorApiClient.StreamEndResult endAgainOnServer(String sessionUuid) {
        // Holds either the StreamEndResult or the error text, so one wait covers both outcomes; an
        // onError with a null message leaves it null and the wait runs to its time limit.
        AtomicReference<Object> answer = new AtomicReference<>();
        // A separate client with the player's saved session marker asks as the same signed-in
        // user, bypassing the player's own end logic.
        new SoldeTorApiClient(server.baseUrl(), AppPrefs.getSessionMarker(player))
                .endStream(sessionUuid, "test_check", new ApiCallback<SoldeTorApiClient.StreamEndResult>() {
                    @Override public void onSuccess(SoldeTorApiClient.StreamEndResult value) { answer.set(value); }

                    @Override public void onError(String message) { answer.set(message); }
                });
        waitUntil("end answer", () -> answer.get() != null, 10_000);
        // A String here means the server refused, and the assertion message carries its text.
        assertTrue("end failed: " + answer.get(), answer.get() instanceof SoldeTorApiClient.StreamEndResult);
        return (SoldeTorApiClient.StreamEndResult) answer.get();
    }

    private String sessionUuid() {
        // Takes the first 36-character lowercase hex-and-dash id that was logged, which fits the
        // UUID.randomUUID form the server hands out; with several sessions logged, the earliest
        // wins.
        Matcher matcher = Pattern.compile("stream_session_uuid=([0-9a-f-]{36})").matcher(diagnostics(player));
        assertTrue("no session in diagnostics", matcher.find());
        return matcher.group(1);
    }

    private void handshake() {
        player.findViewById(R.id.directDataChannelProofButton).performClick();
        // Once the overlay reports the pass, a session exists for the steps that follow; the wait
        // allows 20_000 ms.
        waitUntil("pong", () -> overlay(player).startsWith("DataChannel ping/pong PASS"), 20_000);
    }

    @Test
    public void canonicalChannelPlaysLiveThroughLoopbackAndOverlayShowsGuide() throws Exception {
        server = startServer(baseData());
        giveUsableNetwork();
        // The server works out guide end times from its clock when the channel data is fetched,
        // which falls between these two readings, so both are kept for the check below.
        ZonedDateTime opened = ZonedDateTime.now(ZoneId.systemDefault());
        player = openCanonicalPlayer(server, 0, 0);
        // Every check below reads the log as it stands once playback of the live data has reached
        // its end.
        waitUntil("live end", () -> diagnostics(player).contains("vlc_event=EndReached"), 30_000);
        ZonedDateTime ended = ZonedDateTime.now(ZoneId.systemDefault());

        String log = diagnostics(player);
        assertTrue(log.contains("canonical_playback_mode=true"));
        assertTrue(log.contains("direct_datachannel_sample_stream_session_authorized=true"));
        assertTrue(log.contains("offer_has_candidate=true"));
        assertTrue(log.contains("offer_posted_to_server=true"));
        assertTrue(log.contains("answer_received=true payload_type=answer"));
        assertTrue(Pattern.compile("time_to_set_remote_description_ms=\\d+").matcher(log).find());
        assertTrue(log.contains("datachannel_state_timeline=OPEN"));
        assertTrue(log.contains("phase22_7a_live_start_marker_seen=true"));
        assertTrue(log.contains("phase22_7b_datachannel_live_loopback_playback_requested=true"));
        assertTrue(log.contains("phase22_7a_live_end_marker_seen=true"));
        // The byte count is logged repeatedly, so lastNumber takes the final total, which must
        // pass 524_288 bytes (512 KiB); the loopback client must report the same total when done.
        long received = lastNumber(log, "datachannel_live_bytes_received=(\\d+)");
        assertTrue("live bytes " + received, received > 524_288);
        assertEquals(received, lastNumber(log, "phase22_7b_loopback_client_done=true bytes=(\\d+)"));
        // The VLC Vout event must report exactly one video output.
        assertTrue(log.contains("vlc_event=Vout count=1"));

        TextView channel = player.findViewById(R.id.playerConsumerChannelTextView);
        TextView program = player.findViewById(R.id.playerConsumerProgramTextView);
        assertEquals("2.1 Two", channel.getText().toString());
        assertEquals("Local news.", ((TextView) player.findViewById(R.id.playerConsumerDescriptionTextView)).getText().toString());
        // Gives text like "7:05 PM" in an English locale. The expected line is the title, two
        // spaces, a bullet (U+2022), two spaces, and "until" with a time ten minutes after opening
        // or after the end. Accepting either reading lets a minute boundary crossed during
        // playback still pass.
        DateTimeFormatter clock = DateTimeFormatter.ofPattern("h:mm a", Locale.getDefault());
        String shown = program.getText().toString();
        assertTrue(shown, shown.equals("Evening News  \u2022  until " + clock.format(opened.plusMinutes(10)))
                || shown.equals("Evening News  \u2022  until " + clock.format(ended.plusMinutes(10))));

        View overlay = player.findViewById(R.id.playerConsumerOverlay);
        View surface = player.findViewById(R.id.playerVideoTapSurface);
        // The starting visibility is not fixed: a tap must turn VISIBLE into GONE and anything
        // else into VISIBLE, and a second tap must restore the starting value exactly.
        int before = overlay.getVisibility();
        surface.performClick();
        assertEquals(before == View.VISIBLE ? View.GONE : View.VISIBLE, overlay.getVisibility());
        surface.performClick();
        assertEquals(before, overlay.getVisibility());
    }

    @Test
    public void handshakeProofGetsThePong() throws Exception {
        devicePlayer(baseData(), 0);
        handshake();
        String log = diagnostics(player);
        assertTrue(log.contains("datachannel_state_timeline=OPEN"));
        assertTrue(log.contains("known_message=android_ping_phase22_5a"));
        assertTrue(log.contains("PHASE_22_5A_ANDROID_DATACHANNEL_HANDSHAKE=PASS"));
        // The text ends with an em dash (U+2014) and the label of device channel 0, the same
        // ending the message rules checked further down expect.
        assertEquals("DataChannel ping/pong PASS \u2014 2.1 Live Two", overlay(player));
    }

    @Test
    public void sessionAuthorizedAfterTheScreenClosedIsEndedUnused() throws Exception {
        server = startServer(baseData());
        giveUsableNetwork();
        // Runs the same close-early case for the proof button and the media stream button, each on
        // a new player against one server. Back follows the start click at once. The cleanup
        // marker must appear, and no offer creation may ever be logged.
        for (int button : new int[]{R.id.directDataChannelProofButton, R.id.initWebRtcButton}) {
            player = openDevicePlayer(server, 0, 0);
            player.findViewById(button).performClick();
            player.findViewById(R.id.backButton).performClick();
            waitUntil("stale session ended", () -> diagnostics(player).contains("manual_next_source_replacement_cleanup=PASS"), 10_000);
            assertFalse(diagnostics(player).contains("offer_create_start_elapsed_ms="));
        }
    }

    @Test
    public void sampleProofCopiesTheSampleToCacheAndPlaysIt() throws Exception {
        devicePlayer(baseData(), 1);
        player.findViewById(R.id.directDataChannelSampleButton).performClick();
        waitUntil("sample end", () -> diagnostics(player).contains("vlc_event=EndReached"), 30_000);

        String log = diagnostics(player);
        assertTrue(log.contains("phase22_5b_sample_end_marker_seen=true"));
        long bytes = lastNumber(log, "datachannel_sample_bytes_received=(\\d+)");
        // MPEG-TS packets are 188 bytes, so at least one whole packet and no partial one must have
        // arrived; 376 passes and 377 fails.
        assertTrue("sample bytes " + bytes, bytes > 0 && bytes % 188 == 0);
        assertTrue(log.contains("phase22_6b_playback_cache_size_matches_source=true"));
        assertTrue(log.contains("phase22_6b_playback_cache_ts_sync_probe=offset0=true"));
        assertTrue(log.contains("phase22_6b_datachannel_mpegts_sample_playback_requested=true"));
        assertTrue(log.contains("kind=datachannel_mpegts_sample"));
        assertTrue(log.contains("vlc_event=Vout count=1"));
        // The cached file at this fixed path must be exactly as long as what arrived over the
        // DataChannel.
        File cached = new File(player.getCacheDir(),
                "soldetor_phase22_6b_playback/phase22_6b_datachannel_playback_sample.ts");
        assertEquals(bytes, cached.length());
    }

    @Test
    public void controlledStreamRendersRemoteVideoWithTimings() throws Exception {
        devicePlayer(baseData(), 0);
        player.findViewById(R.id.initWebRtcButton).performClick();
        waitUntil("first frame", () -> diagnostics(player).contains("first_rendered_frame_seen=true"), 20_000);

        String log = diagnostics(player);
        assertTrue(log.contains("requested_transport=webrtc"));
        assertTrue(log.contains("remote_video_track_seen=true"));
        assertTrue(log.contains("frame_resolution_changed width=160 height=90"));
        // Each timing must be logged with a whole number of milliseconds; the values are not
        // bounded, so this only shows each step was reached and timed.
        for (String timing : new String[]{"time_to_request_session_ms", "time_to_create_offer_ms", "time_to_post_offer_ms",
                "time_to_set_remote_description_ms", "time_to_first_remote_video_track_ms", "time_to_first_rendered_frame_ms"}) {
            assertTrue(timing, Pattern.compile(timing + "=\\d+").matcher(log).find());
        }
    }

    @Test
    public void statsCountWhatCrossesTheLinkAndGrow() throws Exception {
        devicePlayer(baseData(), 0);
        player.findViewById(R.id.initWebRtcButton).performClick();
        waitUntil("first frame", () -> diagnostics(player).contains("first_rendered_frame_seen=true"), 20_000);
        // lastNumber reads only group 1, so this pattern yields bytesReceived even though
        // packetsReceived is captured too.
        String transport = "stats transport bytesReceived=(\\d+) bytesSent=\\d+ packetsReceived=(\\d+)";
        String frames = "stats inbound_rtp media=video packetsReceived=\\d+ bytesReceived=\\d+ framesReceived=(\\d+)";

        player.findViewById(R.id.statsSnapshotButton).performClick();
        waitUntil("manual stats", () -> diagnostics(player).contains("webrtc_stats_snapshot reason=manual_button"), 10_000);
        String first = diagnostics(player);
        long bytes = lastNumber(first, transport);
        long framesSeen = lastNumber(first, frames);
        assertTrue("bytes " + bytes, bytes > 0);
        assertTrue("frames " + framesSeen, framesSeen > 0);
        // The selected ICE candidate pair must have reached the succeeded state.
        assertTrue(first.contains("stats candidate_pair state=succeeded selected=true"));

        // lastNumber now reads the newest snapshot, and both bytes and frames must be strictly
        // larger than the manual baseline, showing media kept flowing between the two.
        waitUntil("periodic stats", () -> diagnostics(player).contains("webrtc_stats_snapshot reason=periodic"), 10_000);
        String periodic = diagnostics(player);
        assertTrue(lastNumber(periodic, transport) > bytes);
        assertTrue(lastNumber(periodic, frames) > framesSeen);
    }

    @Test
    public void stopEndsTheSessionOnServerOnce() throws Exception {
        devicePlayer(baseData(), 0);
        handshake();
        // Read before cleanup so the same id can be ended again directly on the server afterwards.
        String uuid = sessionUuid();
        player.findViewById(R.id.cleanupButton).performClick();
        waitUntil("end answer", () -> diagnostics(player).contains("stream_end_request_ok=true"), 10_000);
        // On the server, only a device answer moves a requested session to active, so
        // previous_status=active also shows that the handshake's answer got there.
        assertTrue(diagnostics(player).contains(
                "stream_end_request_ok=true previous_status=active new_status=ended already_terminal=false"));
        assertTrue(overlay(player).startsWith("Stopped/Cleanup requested"));

        // Ending again leaves a terminal status untouched: already_terminal is true and the
        // previous status is "ended".
        SoldeTorApiClient.StreamEndResult now = endAgainOnServer(uuid);
        assertTrue(now.alreadyTerminal);
        assertEquals("ended", now.previousStatus);

        player.findViewById(R.id.cleanupButton).performClick();
        // The log is read right after the click with no wait, so the skip must be logged during
        // the click itself. Exactly one end request start may appear in the whole log.
        String log = diagnostics(player);
        assertTrue(log.contains("stream_end_skipped=already_requested"));
        assertEquals(1, count(log, "stream_end_request_started=true"));
        assertTrue(overlay(player).startsWith("Stopped/Cleanup requested"));
    }

    @Test
    public void backLeavesAndEndsTheSession() throws Exception {
        devicePlayer(baseData(), 0);
        handshake();
        String uuid = sessionUuid();
        player.findViewById(R.id.backButton).performClick();
        // Checked at once: back must finish the screen without waiting for the end request, which
        // is only awaited afterwards.
        assertTrue(player.isFinishing());
        waitUntil("end answer", () -> diagnostics(player).contains("stream_end_request_ok=true"), 10_000);
        assertTrue(diagnostics(player).contains("reason=android_back_button"));
        // The server still holds the session as ended, so a fresh end reports "ended" as the
        // previous status.
        assertEquals("ended", endAgainOnServer(uuid).previousStatus);
    }

    @Test
    public void diagnosticsCanBeCopiedSharedAndHidden() throws Exception {
        devicePlayer(baseData(), 0);
        // Copying adds a copy_diagnostics_result line to the log, so the shared text only has to
        // start with this snapshot and must name its length.
        String before = diagnostics(player);

        player.findViewById(R.id.copyDiagnosticsButton).performClick();
        ClipboardManager clipboard = (ClipboardManager) player.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(before, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Diagnostics copied", ShadowToast.getTextOfLatestToast());

        player.findViewById(R.id.shareDiagnosticsButton).performClick();
        // Sharing must start a chooser that wraps a plain-text ACTION_SEND whose EXTRA_TEXT is the
        // log.
        Intent chooser = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        String shared = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared.startsWith(before));
        assertTrue(shared.contains("copy_diagnostics_result=copied length=" + before.length()));

        Button toggle = player.findViewById(R.id.toggleDiagnosticsButton);
        View panel = player.findViewById(R.id.diagnosticsScrollView);
        // The panel is expected to start visible: the first click hides it and relabels the
        // button, the second restores both.
        toggle.performClick();
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals("Show Diagnostics", toggle.getText().toString());
        toggle.performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("Hide Diagnostics", toggle.getText().toString());
    }

    @Test
    public void failingSourceShowsWeakSignalMessageAndEndsFailedSession() throws Exception {
        JSONObject data = baseData();
        // Marks the first device in the data as failing before the server starts. On the server,
        // an error message from the device moves the session to failed. The player's later end
        // request then finds a terminal status and leaves it as is.
        data.getJSONArray("devices").getJSONObject(0).put("failing", true);
        devicePlayer(data, 0);
        player.findViewById(R.id.directDataChannelProofButton).performClick();
        waitUntil("failure", () -> diagnostics(player).contains("stream_end_request_ok=true"), 20_000);

        String log = diagnostics(player);
        // payload_printed=false: the error payload must stay out of the log, with only its
        // weak_signal summary shown.
        assertTrue(log.contains("remote_signaling_error_received=true payload_printed=false error_summary=weak_signal"));
        assertTrue(log.contains("terminal_stream_failure_handled=true source=remote_signaling_error"));
        assertTrue(log.contains("previous_status=failed new_status=failed already_terminal=true"));
        assertEquals("Channel unavailable or weak signal. Try another channel or adjust antenna. \u2014 2.1 Live Two",
                overlay(player));
        // After the failure, the proof button must be enabled again for a retry, and no answer may
        // ever have been logged.
        assertTrue(player.findViewById(R.id.directDataChannelProofButton).isEnabled());
        assertFalse(log.contains("answer_received=true"));
    }

    @Test
    public void terminalStatusPollErrorAndFriendlyMessageRules() throws Exception {
        devicePlayer(baseData(), 0);
        // These rules are private, so they are fetched by reflection and opened with
        // setAccessible; invoke returns Boolean for the two checks and a String for the message.
        Method terminalStatus = PlayerActivity.class.getDeclaredMethod("isTerminalSessionStatus", String.class);
        Method terminalPollError = PlayerActivity.class.getDeclaredMethod("isTerminalPollError", String.class);
        Method friendly = PlayerActivity.class.getDeclaredMethod("friendlyTerminalFailureMessage", String.class);
        terminalStatus.setAccessible(true);
        terminalPollError.setAccessible(true);
        friendly.setAccessible(true);

        // Status matching trims and ignores case, and both spellings of cancelled count.
        for (String status : new String[]{"ended", " Failed ", "CANCELED", "cancelled", "expired", "worker_failed"}) {
            assertTrue(status, (Boolean) terminalStatus.invoke(player, status));
        }
        // null and empty must return false rather than throw, and "failed_over" must not count, so
        // starting with a terminal word is not enough.
        for (String status : new String[]{"requested", "active", "", null, "failed_over"}) {
            assertFalse(String.valueOf(status), (Boolean) terminalStatus.invoke(player, status));
        }
        // The first text matches the server's refusal of signaling on an ended session, behind an
        // HTTP 409 prefix.
        for (String error : new String[]{"HTTP 409: Stream session status does not allow signaling (status=ended).",
                "HTTP 500: weak_signal", "channel_no_data"}) {
            assertTrue(error, (Boolean) terminalPollError.invoke(player, error));
        }
        // A missing session, a network timeout and null must not count as terminal.
        for (String error : new String[]{"HTTP 404: Stream session not found.", "Network error: timeout", null}) {
            assertFalse(String.valueOf(error), (Boolean) terminalPollError.invoke(player, error));
        }

        String weak = "Channel unavailable or weak signal. Try another channel or adjust antenna. \u2014 2.1 Live Two";
        // A failed status, weak_signal and an HTTP 409 all map to the weak-signal text; a remote
        // stop and an ended session each get their own text, and every message ends with " — " and
        // the channel label.
        assertEquals(weak, friendly.invoke(player, "session_status=failed"));
        assertEquals(weak, friendly.invoke(player, "remote_stop weak_signal"));
        assertEquals(weak, friendly.invoke(player, "HTTP 409: conflict"));
        assertEquals("Stream stopped before playback connected \u2014 2.1 Live Two",
                friendly.invoke(player, "remote_stop_message_received"));
        assertEquals("Stream ended before playback connected. Try another channel. \u2014 2.1 Live Two",
                friendly.invoke(player, "session_status=ended"));
    }

    @Test
    public void offerAndAnswerGuardsSendNothingTwice() throws Exception {
        devicePlayer(baseData(), 0);
        Method sendOffer = PlayerActivity.class.getDeclaredMethod("sendOfferToServer", String.class);
        Method poll = PlayerActivity.class.getDeclaredMethod("pollForAnswer");
        sendOffer.setAccessible(true);
        poll.setAccessible(true);

        // Called before any session exists, the offer send must log the missing-uuid failure and
        // never reach the section that posts to the server.
        sendOffer.invoke(player, "v=0\r\n");
        assertTrue(diagnostics(player).contains("send_offer_failed=no_stream_session_uuid"));
        assertFalse(diagnostics(player).contains("send_offer_to_server"));

        player.findViewById(R.id.directDataChannelProofButton).performClick();
        // The second click comes while the first start is still in progress and must be ignored;
        // only one session authorization may appear in the whole log.
        player.findViewById(R.id.directDataChannelProofButton).performClick();
        assertTrue(diagnostics(player).contains("direct_datachannel_start_ignored=already_started_or_starting"));
        waitUntil("pong", () -> overlay(player).startsWith("DataChannel ping/pong PASS"), 20_000);

        String log = diagnostics(player);
        // Poll attempts are counted once the answer is in, so calling pollForAnswer directly must
        // add none.
        int polls = count(log, "signaling_poll_attempt=");
        // The player itself must skip a repeat offer, keeping the send section at one; the server
        // would also refuse a second offer with 409, but here the player must not even try.
        sendOffer.invoke(player, "v=0\r\n");
        poll.invoke(player);
        log = diagnostics(player);
        assertTrue(log.contains("send_offer_skipped=already_posted"));
        assertEquals(1, count(log, "===== send_offer_to_server ====="));
        assertEquals(polls, count(log, "signaling_poll_attempt="));
        assertEquals(1, count(log, "direct_datachannel_stream_session_authorized=true"));
        assertTrue(overlay(player).startsWith("DataChannel ping/pong PASS"));
    }
}
