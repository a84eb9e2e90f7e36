/*
 * Builds the server's JSON data from small helpers and drives the app through Robolectric as a
 * user would. The flows chain together: signIn fills the form, and signInToBrowse waits for the
 * next screen and its state list. The open-player methods tap onward from there. Each step uses
 * openNext to build the started activity and waitUntil to let network results reach the main
 * thread. Device and channel fields are derived from their ids, so one id links a canonical source
 * to a device's channel.
 */
package org.soldetor.player;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.soldetor.player.api.SoldeTorApiClient;
import org.soldetor.player.ui.BrowseChannelActivity;
import org.soldetor.player.ui.BrowseStateActivity;
import org.soldetor.player.ui.ChannelListActivity;
import org.soldetor.player.ui.DeviceListActivity;
import org.soldetor.player.ui.LoginActivity;
import org.soldetor.player.ui.PlayerActivity;
import org.soldetor.standin.SoldeTorStandInServer;

/**
 * Steps the tests share: test data for the stand-in server, a usable network, following the screens
 * the app opens, and waiting while the main looper runs.
 */
public final class AppTestSupport {
    /**
     * These match the users entry in baseData, so signIn with them reaches an account the server
     * holds.
     */
    public static final String USER = "tester";
    public static final String PASSWORD = "test-pass";

    private AppTestSupport() {
    }

    /** A user with one device (a live and a sample channel) and Maryland with one available channel. */
    public static JSONObject baseData() throws Exception {
        // The canonical channel's source names device 1 and its channel 11, whose mode is live.
        return new JSONObject()
                .put("users", new JSONArray().put(new JSONObject()
                        .put("username", USER).put("password", PASSWORD).put("displayName", "Test Viewer")))
                .put("devices", new JSONArray().put(device("1", "online", false,
                        channel("11", "2.1", "Live Two", "live"),
                        channel("12", "2.2", "Sample Two", "sample"))))
                .put("states", new JSONArray().put(new JSONObject().put("code", "MD").put("name", "Maryland")))
                .put("canonicalChannels", new JSONArray().put(canonical("md-2", "MD", "2.1", "Two", source("1", "11"))))
                .put("favorites", new JSONObject());
    }

    public static JSONObject device(String id, String status, boolean failing, JSONObject... channels) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject channel : channels) list.put(channel);
        // Example: id 7 gives uuid device-uuid-7 and the name Tuner 7. The owner is always USER,
        // so the signed-in tester owns every device built here.
        return new JSONObject().put("id", id).put("uuid", "device-uuid-" + id).put("owner", USER)
                .put("name", "Tuner " + id).put("status", status).put("failing", failing).put("channels", list);
    }

    public static JSONObject channel(String id, String number, String name, String mode) throws Exception {
        // Example: id 11 gives uuid channel-uuid-11 and tvhChannelUuid tvh-11.
        return new JSONObject().put("id", id).put("uuid", "channel-uuid-" + id).put("number", number)
                .put("name", name).put("tvhChannelUuid", "tvh-" + id).put("mode", mode);
    }

    public static JSONObject canonical(String id, String state, String number, String name, JSONObject... sources) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject source : sources) list.put(source);
        // The call sign is W plus the upper-cased name, so "Two" gives WTWO. The now entry spans
        // -20 to 10 minutes and the next entry spans 10 to 130, so they meet at 10 and next lasts
        // 120 minutes.
        return new JSONObject().put("id", id).put("stateCode", state).put("number", number).put("name", name)
                .put("callSign", "W" + name.toUpperCase()).put("sources", list)
                .put("guide", new JSONObject()
                        .put("now", new JSONObject().put("title", "Evening News").put("description", "Local news.")
                                .put("startOffsetMinutes", -20).put("endOffsetMinutes", 10))
                        .put("next", new JSONObject().put("title", "Late Movie").put("description", "A film.")
                                .put("startOffsetMinutes", 10).put("endOffsetMinutes", 130)));
    }

    public static JSONObject source(String deviceId, String channelId) throws Exception {
        return new JSONObject().put("deviceId", deviceId).put("channelId", channelId);
    }

    /** Starts the stand-in with the data, with no session cookie left from an earlier test. */
    public static SoldeTorStandInServer startServer(JSONObject data) throws Exception {
        SoldeTorApiClient.clearInMemorySessionCookies();
        return SoldeTorStandInServer.start(data);
    }

    /** Robolectric's network lacks NET_CAPABILITY_INTERNET; a phone on Wi-Fi has it. */
    public static void giveUsableNetwork() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A fresh capabilities object with only the internet capability added, attached to
        // whatever network is currently active.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    /** Runs the main looper, its clock keeping pace with real time, until the condition holds. */
    public static void waitUntil(String what, BooleanSupplier condition, long timeoutMs) {
        // The deadline uses wall-clock time. The condition is checked before each step, so a
        // condition that already holds returns at once without running the looper.
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            try {
                // The sleep gives background threads real time, for example for an HTTP call.
                // idleFor then advances the looper's clock by the same 10 ms, so posted callbacks
                // and delayed messages run.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** Starts the screen that the activity asked for, as Android would. */
    public static <T extends Activity> T openNext(Activity from, Class<T> expected) {
        // getNextStartedActivity consumes the intent, so each started screen can be opened only
        // once. The flows below use peekNextStartedActivity when they only need to wait.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("no screen opened from " + from.getClass().getSimpleName(), intent != null);
        assertTrue("opened " + intent.getComponent(), expected.getName().equals(intent.getComponent().getClassName()));
        // setup runs create, start and resume, so the screen's onResume code has already run
        // before the activity is returned.
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Types the sign-in form on a fresh launch of LoginActivity and taps the login button. */
    public static LoginActivity signIn(String serverUrl, String user, String password, boolean staySignedIn) {
        // setText replaces whatever the form shows after setup, so the typed values are the ones
        // submitted.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.serverUrlEditText)).setText(serverUrl);
        ((TextView) login.findViewById(R.id.usernameEditText)).setText(user);
        ((TextView) login.findViewById(R.id.passwordEditText)).setText(password);
        ((android.widget.CheckBox) login.findViewById(R.id.staySignedInCheckBox)).setChecked(staySignedIn);
        // Returns right after the click. Callers wait for the next started activity themselves.
        login.findViewById(R.id.loginButton).performClick();
        return login;
    }

    /** Every text that the screen shows, one per line. */
    public static String screenText(Activity activity) {
        StringBuilder out = new StringBuilder();
        collectText(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collectText(View view, StringBuilder out) {
        // A view that is not visible is skipped along with all its children, even a child that is
        // itself marked visible.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // The walk is depth-first in child order, so the lines follow the order of the view
            // tree.
            for (int i = 0; i < group.getChildCount(); i++) collectText(group.getChildAt(i), out);
        }
    }

    /** Signs in and waits for the Browse screen with its states loaded. */
    public static BrowseStateActivity signInToBrowse(SoldeTorStandInServer server) {
        LoginActivity login = signIn(server.baseUrl(), USER, PASSWORD, false);
        // peek leaves the intent in place, so openNext can still take it on the next line.
        waitUntil("sign-in", () -> shadowOf(login).peekNextStartedActivity() != null, 20_000);
        BrowseStateActivity browse = openNext(login, BrowseStateActivity.class);
        waitUntil("states", () -> ((ViewGroup) browse.findViewById(R.id.browseStateListContainer)).getChildCount() > 0, 20_000);
        return browse;
    }

    /** Signs in, taps the state at stateIndex and the channel at channelIndex: the player in canonical mode. */
    public static PlayerActivity openCanonicalPlayer(SoldeTorStandInServer server, int stateIndex, int channelIndex) {
        BrowseStateActivity browse = signInToBrowse(server);
        ((ViewGroup) browse.findViewById(R.id.browseStateListContainer)).getChildAt(stateIndex).performClick();
        BrowseChannelActivity channels = openNext(browse, BrowseChannelActivity.class);
        ViewGroup list = channels.findViewById(R.id.browseChannelListContainer);
        // Waits for more than channelIndex rows, so getChildAt(channelIndex) below exists. For
        // example, index 0 needs one row.
        waitUntil("channels", () -> list.getChildCount() > channelIndex, 20_000);
        list.getChildAt(channelIndex).performClick();
        return openNext(channels, PlayerActivity.class);
    }

    /** Signs in, opens My Devices, the device at deviceIndex and its channel at channelIndex: the player in device mode. */
    public static PlayerActivity openDevicePlayer(SoldeTorStandInServer server, int deviceIndex, int channelIndex) {
        BrowseStateActivity browse = signInToBrowse(server);
        browse.findViewById(R.id.navDevicesButton).performClick();
        DeviceListActivity devices = openNext(browse, DeviceListActivity.class);
        ViewGroup deviceList = devices.findViewById(R.id.deviceListContainer);
        // As in the canonical flow, each list is waited on before a row is tapped, because its
        // rows appear only after its load finishes.
        waitUntil("devices", () -> deviceList.getChildCount() > deviceIndex, 20_000);
        deviceList.getChildAt(deviceIndex).performClick();
        ChannelListActivity channels = openNext(devices, ChannelListActivity.class);
        ViewGroup channelList = channels.findViewById(R.id.channelListContainer);
        waitUntil("device channels", () -> channelList.getChildCount() > channelIndex, 20_000);
        channelList.getChildAt(channelIndex).performClick();
        return openNext(channels, PlayerActivity.class);
    }

    /** The player's overlay line. */
    public static String overlay(PlayerActivity player) {
        return ((TextView) player.findViewById(R.id.playerOverlayTextView)).getText().toString();
    }

    /** The player's diagnostics panel. */
    public static String diagnostics(PlayerActivity player) {
        return ((TextView) player.findViewById(R.id.diagnosticsTextView)).getText().toString();
    }
}
