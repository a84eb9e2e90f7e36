package org.soldetor.player.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.soldetor.player.AppTestSupport.*;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.soldetor.player.R;
import org.soldetor.player.api.ApiCallback;
import org.soldetor.player.api.SoldeTorApiClient;
import org.soldetor.player.util.AppPrefs;
import org.soldetor.standin.SoldeTorStandInServer;

/**
 * Canonical failover, manual next source, lifecycle release and network reconnect of PlayerActivity,
 * run from sign-in against the stand-in server and source devices.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerFailoverTest {
    private static final int TWO_FIRST_FAILING = 0;
    private static final int TWO_WORKING = 1;
    private static final int TWO_FAILING = 2;
    private static final int THREE_TWO_FAILING = 3;
    private static final int THREE_FIRST_FAILING = 4;

    private SoldeTorStandInServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    @Test
    public void failingFirstSourceIsEndedAndTheNextOnePlays() throws Exception {
        server = startServer(data());
        giveUsableNetwork();
        PlayerActivity player = openCanonicalPlayer(server, 0, TWO_FIRST_FAILING);

        waitUntil("second source playing", () -> diagnostics(player).contains("vlc_event=Playing"), 30_000);
        String log = diagnostics(player);
        assertTrue(log, log.contains("remote_signaling_error_received=true payload_printed=false error_summary=weak_signal"));
        assertTrue(log, log.contains("canonical_failover_triggered=true reason=remote_signaling_error"));
        assertTrue(log, log.contains("canonical_failover_previous_session_end=PASS already_terminal=true"));
        assertTrue(log, log.contains("canonical_failover_retry_start=true excluded_previous_sessions=1"));
        assertTrue(log, log.contains("canonical_selection_attempt=2\ncanonical_selection_excluded_source_count=1"));
        assertEquals(2, sessions(player).size());
        assertTrue(log, log.contains("canonical_first_mpegts_bytes_received=true"));
        waitUntil("source status", () -> status(player).equals("Source 2 of 2 - Last available source"), 10_000);
    }

    @Test
    public void failoverGivesUpExactlyWhenEveryKnownSourceFailed() throws Exception {
        server = startServer(data());
        giveUsableNetwork();

        PlayerActivity third = openCanonicalPlayer(server, 0, THREE_TWO_FAILING);
        waitUntil("third source", () -> status(third).equals("Source 3 of 3 - Last available source"), 30_000);
        assertTrue(diagnostics(third).contains("canonical_failover_failed_session_count=2"));
        assertFalse(diagnostics(third).contains("canonical_failover_exhausted"));
        assertEquals(3, sessions(third).size());

        PlayerActivity none = openCanonicalPlayer(server, 0, TWO_FAILING);
        waitUntil("exhausted", () -> diagnostics(none).contains("canonical_failover_exhausted=true"), 30_000);
        assertEquals("Channel is currently unavailable.", status(none));
        assertEquals(View.VISIBLE, none.findViewById(R.id.playerConsumerStatusTextView).getVisibility());
        assertEquals(2, sessions(none).size());
        assertTrue(none.findViewById(R.id.initWebRtcButton).isEnabled());
        assertTrue(none.findViewById(R.id.directDataChannelSampleButton).isEnabled());
    }

    @Test
    public void tapOnSourceStatusSwitchesToTheOtherSource() throws Exception {
        server = startServer(data());
        giveUsableNetwork();
        PlayerActivity player = openCanonicalPlayer(server, 0, TWO_WORKING);

        waitUntil("first source media", () -> status(player).equals("Source 1 of 2 - Tap for Next Source"), 30_000);
        String first = sessions(player).get(0);
        tapStatus(player);
        waitUntil("second source media", () -> status(player).equals("Source 2 of 2 - Last available source"), 30_000);
        String log = diagnostics(player);
        assertTrue(log, log.contains("manual_next_source_excluded_session_count=1"));
        assertTrue(log, log.contains("manual_next_source_previous_session_end=PASS already_terminal=false"));
        assertTrue(log, log.contains("manual_next_source_restart=true\ncanonical_selection_eligible_source_count=2"
                + "\ncanonical_selection_remaining_candidate_count=1\ncanonical_selection_attempt=2"));
        assertEquals("ended", serverStatus(first));

        tapStatus(player);
        assertEquals("No other source is available.", status(player));
        assertTrue(diagnostics(player).contains("manual_next_source_ignored=known_sources_exhausted excluded_sessions=2"));
    }

    @Test
    public void stopWhileNextSourceIsRequestedEndsTheReplacementUnused() throws Exception {
        server = startServer(data());
        giveUsableNetwork();
        PlayerActivity player = openCanonicalPlayer(server, 0, TWO_WORKING);

        waitUntil("first source media", () -> status(player).equals("Source 1 of 2 - Tap for Next Source"), 30_000);
        tapStatus(player);
        player.findViewById(R.id.cleanupButton).performClick();
        waitUntil("replacement ended", () -> diagnostics(player).contains("manual_next_source_replacement_cleanup=PASS"), 10_000);
        assertFalse(diagnostics(player).contains("manual_next_source_authorized=true"));
        assertEquals(1, sessions(player).size());
    }

    @Test
    public void nextSourceOfferAndPositionCountFailedSources() throws Exception {
        server = startServer(data());
        giveUsableNetwork();
        PlayerActivity player = openCanonicalPlayer(server, 0, THREE_FIRST_FAILING);

        tapStatus(player);
        assertEquals("Next Source is available after playback starts.", status(player));
        assertTrue(diagnostics(player).contains("manual_next_source_ignored=media_not_committed"));

        waitUntil("second of three", () -> status(player).equals("Source 2 of 3 - Tap for Next Source"), 30_000);
        tapStatus(player);
        waitUntil("third of three", () -> status(player).equals("Source 3 of 3 - Last available source"), 30_000);
        assertTrue(diagnostics(player).contains("manual_next_source_excluded_session_count=2"));
    }

    @Test
    public void backgroundReleasesTheStreamAndForegroundReconnects() throws Exception {
        server = startServer(data());
        giveUsableNetwork();
        ActivityController<PlayerActivity> controller = openPlayer(TWO_WORKING);
        PlayerActivity first = controller.get();
        waitUntil("media", () -> status(first).startsWith("Source 1 of 2"), 30_000);

        controller.pause();
        waitUntil("pause grace", () -> diagnostics(first).contains("reason=android_lifecycle_pause_grace_expired"), 5_000);
        assertEndedOnServer(first);
        controller.resume();
        waitUntil("reconnect", () -> controller.get() != first, 10_000);
        PlayerActivity second = controller.get();
        assertTrue(diagnostics(second).contains("canonical_channel_id=md-4"));
        waitUntil("media again", () -> status(second).startsWith("Source 1 of 2"), 30_000);

        controller.pause().stop();
        assertTrue(diagnostics(second).contains("reason=android_lifecycle_activity_stopped"));
        assertEndedOnServer(second);
        controller.restart().resume();
        waitUntil("reconnect after stop", () -> controller.get() != second, 10_000);
        PlayerActivity third = controller.get();
        waitUntil("media after stop", () -> status(third).startsWith("Source 1 of 2"), 30_000);
        assertFalse(sessions(third).contains(sessions(second).get(0)));

        long resumeBy = System.currentTimeMillis() + 500;
        controller.pause();
        waitUntil("short pause", () -> System.currentTimeMillis() > resumeBy, 2_000);
        controller.resume();
        long graceOver = System.currentTimeMillis() + 1_500;
        waitUntil("grace period", () -> System.currentTimeMillis() > graceOver, 3_000);
        assertSame(third, controller.get());
        assertFalse(diagnostics(third).contains("pause_grace_expired"));
    }

    @Test
    public void lostNetworkTearsDownAndReconnectsWhenUsableAgain() throws Exception {
        server = startServer(data());
        giveUsableNetwork();
        ActivityController<PlayerActivity> controller = openPlayer(TWO_WORKING);
        PlayerActivity first = controller.get();
        waitUntil("media", () -> status(first).startsWith("Source 1 of 2"), 30_000);

        ConnectivityManager manager = connectivity();
        Network network = manager.getActiveNetwork();
        shadowOf(manager).setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance());
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) callback.onLost(network);
        waitUntil("teardown", () -> diagnostics(first).contains("reason=android_network_change"), 5_000);
        assertEquals("Network changed. Reconnecting...", status(first));
        assertEndedOnServer(first);
        TextView overlay = first.findViewById(R.id.playerOverlayTextView);
        waitUntil("waiting for network", () -> overlay.getText().toString().startsWith("Waiting for network"), 5_000);
        assertSame(first, controller.get());

        giveUsableNetwork();
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) callback.onAvailable(network);
        waitUntil("reconnect", () -> controller.get() != first, 10_000);
        PlayerActivity second = controller.get();
        waitUntil("media again", () -> status(second).startsWith("Source 1 of 2"), 30_000);
    }

    @Test
    public void playerOpenedWithoutNetworkWaitsThenStarts() throws Exception {
        server = startServer(data());
        ActivityController<PlayerActivity> controller = openPlayer(TWO_WORKING);
        PlayerActivity first = controller.get();
        assertEquals("Waiting for network...", status(first));
        long later = System.currentTimeMillis() + 1_200;
        waitUntil("a while offline", () -> System.currentTimeMillis() > later, 3_000);
        assertTrue(sessions(first).isEmpty());
        assertSame(first, controller.get());

        giveUsableNetwork();
        ConnectivityManager manager = connectivity();
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
            callback.onAvailable(manager.getActiveNetwork());
        }
        waitUntil("start", () -> controller.get() != first, 10_000);
        PlayerActivity started = controller.get();
        waitUntil("media", () -> status(started).equals("Source 1 of 2 - Tap for Next Source"), 30_000);
    }

    /** Devices 1 and 4 fail with weak_signal, 2 and 3 work; Maryland's channels combine them. */
    private static JSONObject data() throws Exception {
        return baseData()
                .put("devices", new JSONArray()
                        .put(device("1", "online", true, channel("11", "2.1", "Two", "live")))
                        .put(device("2", "online", false, channel("21", "2.1", "Two", "live")))
                        .put(device("3", "online", false, channel("31", "2.1", "Two", "live")))
                        .put(device("4", "online", true, channel("41", "2.1", "Two", "live"))))
                .put("canonicalChannels", new JSONArray()
                        .put(canonical("md-2", "MD", "2.1", "Two", source("1", "11"), source("2", "21")))
                        .put(canonical("md-4", "MD", "4.1", "Four", source("2", "21"), source("3", "31")))
                        .put(canonical("md-6", "MD", "6.1", "Six", source("1", "11"), source("4", "41")))
                        .put(canonical("md-8", "MD", "8.1", "Eight", source("1", "11"), source("4", "41"), source("2", "21")))
                        .put(canonical("md-9", "MD", "9.1", "Nine", source("1", "11"), source("2", "21"), source("3", "31"))));
    }

    /** The path of openCanonicalPlayer, keeping the player's controller for pause, stop and recreate. */
    private ActivityController<PlayerActivity> openPlayer(int channelIndex) {
        BrowseStateActivity browse = signInToBrowse(server);
        ((ViewGroup) browse.findViewById(R.id.browseStateListContainer)).getChildAt(0).performClick();
        BrowseChannelActivity channels = openNext(browse, BrowseChannelActivity.class);
        ViewGroup list = channels.findViewById(R.id.browseChannelListContainer);
        waitUntil("channels", () -> list.getChildCount() > channelIndex, 20_000);
        list.getChildAt(channelIndex).performClick();
        Intent intent = shadowOf(channels).getNextStartedActivity();
        assertNotNull(intent);
        return Robolectric.buildActivity(PlayerActivity.class, intent).setup();
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static String status(PlayerActivity player) {
        return ((TextView) player.findViewById(R.id.playerConsumerStatusTextView)).getText().toString();
    }

    /** Taps the status line, first tapping the video to bring the overlay back when it is hidden. */
    private static void tapStatus(PlayerActivity player) {
        View status = player.findViewById(R.id.playerConsumerStatusTextView);
        if (status.getVisibility() != View.VISIBLE) player.findViewById(R.id.playerVideoTapSurface).performClick();
        assertEquals(View.VISIBLE, status.getVisibility());
        status.performClick();
    }

    /** The stream sessions the server authorized for the player, in order. */
    private static List<String> sessions(PlayerActivity player) {
        List<String> sessions = new ArrayList<>();
        for (String line : diagnostics(player).split("\n")) {
            if (line.startsWith("stream_session_uuid=")) {
                String uuid = line.substring("stream_session_uuid=".length());
                if (!sessions.contains(uuid)) sessions.add(uuid);
            }
        }
        return sessions;
    }

    /** Once the player's end request was answered, the server reports its first session as ended. */
    private void assertEndedOnServer(PlayerActivity player) {
        waitUntil("stream end answered", () -> diagnostics(player).contains("stream_end_request_ok=true"), 10_000);
        assertEquals("ended", serverStatus(sessions(player).get(0)));
    }

    /** The session's status as the server reports it to the signed-in account. */
    private String serverStatus(String session) {
        AtomicReference<String> status = new AtomicReference<>();
        new SoldeTorApiClient(server.baseUrl(), AppPrefs.getSessionMarker(RuntimeEnvironment.getApplication()))
                .pollSignaling(session, new ApiCallback<SoldeTorApiClient.SignalingPollResult>() {
                    @Override
                    public void onSuccess(SoldeTorApiClient.SignalingPollResult result) {
                        status.set(result.sessionStatus);
                    }

                    @Override
                    public void onError(String message) {
                        status.set(message);
                    }
                });
        waitUntil("session status", () -> status.get() != null, 10_000);
        return status.get();
    }
}
