/*
 * Robolectric tests for the My Devices list, a device's channel list and the player started from
 * it, run both against a local SoldeTorStandInServer and in mock mode fed by MockSoldeTorData.
 * Server-backed tests sign in, move through the Devices tab and compare each list row's text with
 * the expected labels; stopServer shuts down whatever server a test started. The mock test never
 * contacts a server: it enters through the login screen's mock button and checks that every
 * stream-start button on the player is refused, both in the overlay and in the diagnostics text.
 */
package org.soldetor.player.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.soldetor.player.AppTestSupport.*;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.soldetor.player.R;
import org.soldetor.player.data.MockSoldeTorData;
import org.soldetor.player.model.Device;
import org.soldetor.player.model.DeviceChannel;
import org.soldetor.standin.SoldeTorStandInServer;

/**
 * My Devices and a device's channels, from the stand-in server and from mock data, and the mock
 * channel's player refusing every stream start.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceActivitiesTest {
    /**
     * Set by each server-backed test; the mock-mode test leaves it null.
     */
    private SoldeTorStandInServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    @Test
    public void devicesListTheAccountsDevicesAndFallBackToMockDevices() throws Exception {
        JSONObject data = baseData();
        // Device 2 is offline, has an empty uuid and lists no channels; device 3 belongs to
        // another owner.
        data.getJSONArray("devices").put(device("2", "offline", false).put("uuid", ""))
                .put(device("3", "online", false, channel("31", "3.1", "Other", "live")).put("owner", "someone-else"));
        server = startServer(data);
        giveUsableNetwork();
        BrowseStateActivity browse = signInToBrowse(server);
        browse.findViewById(R.id.navDevicesButton).performClick();
        DeviceListActivity devices = openNext(browse, DeviceListActivity.class);
        ViewGroup list = devices.findViewById(R.id.deviceListContainer);
        waitUntil("devices", () -> list.getChildCount() > 0, 20_000);
        // Device 3 is missing, so only the account's own devices are listed. Device 2 shows no
        // uuid line because its uuid is empty, and shows channels=unknown because it lists no
        // channels.
        assertEquals(List.of("Tuner 1\nonline\nchannels=2\nuuid=device-uuid-1", "Tuner 2\noffline\nchannels=unknown"), labels(list));
        assertTrue(text(devices, R.id.deviceStatusTextView).startsWith("API device list loaded."));
        assertTrue(devices.findViewById(R.id.navDevicesButton).isSelected());

        server.forgetSessions();
        devices.findViewById(R.id.refreshDevicesButton).performClick();
        waitUntil("device error", () -> text(devices, R.id.deviceStatusTextView).startsWith("API device load failed.\nHTTP 401"), 20_000);
        // A failed load clears the list instead of keeping the old rows.
        assertEquals(0, list.getChildCount());

        // The mock button fills the list locally from MockSoldeTorData, with no server involved.
        devices.findViewById(R.id.useMockDevicesButton).performClick();
        List<String> mockLabels = new ArrayList<>();
        for (Device device : MockSoldeTorData.devices()) mockLabels.add(device.displayLabel());
        assertEquals(mockLabels, labels(list));
        assertTrue(text(devices, R.id.deviceStatusTextView).contains("mock_mode=true"));
        // In mock mode Refresh does not call the server; it only reports that mock mode is on and
        // keeps the same rows.
        devices.findViewById(R.id.refreshDevicesButton).performClick();
        assertTrue(text(devices, R.id.deviceStatusTextView).startsWith("Mock mode is enabled."));
        assertEquals(mockLabels, labels(list));
    }

    @Test
    public void deviceChannelsComeFromTheServerAndOpenThePlayerInDeviceMode() throws Exception {
        server = startServer(baseData());
        giveUsableNetwork();
        BrowseStateActivity browse = signInToBrowse(server);
        browse.findViewById(R.id.navDevicesButton).performClick();
        DeviceListActivity devices = openNext(browse, DeviceListActivity.class);
        ViewGroup deviceList = devices.findViewById(R.id.deviceListContainer);
        // baseData holds exactly one device, Tuner 1.
        waitUntil("devices", () -> deviceList.getChildCount() == 1, 20_000);
        deviceList.getChildAt(0).performClick();
        ChannelListActivity channels = openNext(devices, ChannelListActivity.class);
        assertEquals("Tuner 1 Channels", text(channels, R.id.channelListTitleTextView));
        assertTrue(channels.findViewById(R.id.navDevicesButton).isSelected());
        ViewGroup list = channels.findViewById(R.id.channelListContainer);
        waitUntil("device channels", () -> list.getChildCount() == 2, 20_000);
        // Rows follow the device's channel order, each with its channel uuid.
        assertEquals(List.of("2.1 Live Two\nuuid=channel-uuid-11", "2.2 Sample Two\nuuid=channel-uuid-12"), labels(list));

        list.getChildAt(1).performClick();
        Intent intent = shadowOf(channels).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        String prefix = "org.soldetor.player.";
        Set<String> keys = Set.of("DEVICE_ID", "DEVICE_UUID", "DEVICE_NAME", "CHANNEL_ID", "DEVICE_CHANNEL_UUID",
                "CHANNEL_NUMBER", "CHANNEL_NAME", "TVH_CHANNEL_UUID", "CHANNEL_IS_MOCK");
        Set<String> sent = intent.getExtras().keySet();
        // Comparing sizes and then checking every key proves the intent carries exactly these nine
        // prefixed extras and no others.
        assertEquals(keys.size(), sent.size());
        for (String key : keys) assertTrue(key, sent.contains(prefix + key));
        // The player is built straight from the captured intent, so its diagnostics reflect only
        // what the extras carried.
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        String diagnostics = diagnostics(player);
        for (String line : new String[] {"canonical_playback_mode=false", "device_id=1", "device_uuid=device-uuid-1",
                "device_name=Tuner 1", "device_channel_id=12", "device_channel_uuid=channel-uuid-12",
                "channel=2.2 Sample Two", "tvh_channel_uuid=tvh-12", "channel_is_mock=false"}) {
            // The newlines around each line force whole-line matches, so device_id=1 cannot be
            // satisfied by a longer value such as device_id=12.
            assertTrue(line, diagnostics.contains("\n" + line + "\n"));
        }
    }

    @Test
    public void mockModeListsMockDevicesAndChannelsAndTheMockPlayerRefusesEveryStreamStart() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.serverUrlEditText)).setText("https://127.0.0.1:9");
        // The mock button opens HomeActivity without signing in.
        login.findViewById(R.id.mockButton).performClick();
        HomeActivity home = openNext(login, HomeActivity.class);
        home.findViewById(R.id.navDevicesButton).performClick();
        DeviceListActivity devices = openNext(home, DeviceListActivity.class);
        // The Devices screen picks up mock mode from the choice made at login.
        assertTrue(text(devices, R.id.deviceStatusTextView).endsWith("\nmock_mode=true"));
        ViewGroup deviceList = devices.findViewById(R.id.deviceListContainer);
        Device mockDevice = MockSoldeTorData.devices().get(0);
        assertEquals(mockDevice.displayLabel(), labels(deviceList).get(0));

        deviceList.getChildAt(0).performClick();
        ChannelListActivity channels = openNext(devices, ChannelListActivity.class);
        List<String> mockChannels = new ArrayList<>();
        for (DeviceChannel channel : MockSoldeTorData.channels(mockDevice.id)) mockChannels.add(channel.displayLabel());
        ViewGroup list = channels.findViewById(R.id.channelListContainer);
        assertEquals(mockChannels, labels(list));
        // In mock mode the status names the device whose mock channels are shown.
        assertTrue(text(channels, R.id.channelStatusTextView).startsWith("Mock channels for " + mockDevice.name + "."));

        list.getChildAt(0).performClick();
        PlayerActivity player = openNext(channels, PlayerActivity.class);
        DeviceChannel channel = MockSoldeTorData.channels(mockDevice.id).get(0);
        String label = channel.number + " " + channel.name;
        // Each button is paired by index with its row in refusals: the overlay prefix and the
        // diagnostics line it must produce.
        int[] buttons = {R.id.initWebRtcButton, R.id.directDataChannelProofButton, R.id.directDataChannelSampleButton};
        String[][] refusals = {
                {"Mock channel cannot start real stream — ", "controlled_stream_start_blocked=mock_channel"},
                {"Mock channel cannot start direct DataChannel proof — ", "direct_datachannel_start_blocked=mock_channel"},
                {"Mock channel cannot start direct DataChannel sample proof — ",
                        "direct_datachannel_sample_start_blocked=mock_channel"},
        };
        for (int i = 0; i < buttons.length; i++) {
            player.findViewById(buttons[i]).performClick();
            // The overlay shows the refusal followed by the channel's number and name.
            assertEquals(refusals[i][0] + label, text(player, R.id.playerOverlayTextView));
            assertTrue(refusals[i][1], diagnostics(player).contains("\n" + refusals[i][1] + "\n"));
        }
        assertTrue(diagnostics(player).contains("\nchannel_is_mock=true\n"));
        // No stream_session_ line appears at all, so none of the refused starts opened a session.
        assertFalse(diagnostics(player).contains("stream_session_"));
    }

    private static List<String> labels(ViewGroup list) {
        List<String> labels = new ArrayList<>();
        // Each row in the device and channel lists is a single TextView, so its text is the whole
        // label.
        for (int i = 0; i < list.getChildCount(); i++) labels.add(((TextView) list.getChildAt(i)).getText().toString());
        return labels;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
