/*
 * Screen reached from DeviceListActivity with a device's id, uuid, name and mock flag as extras.
 * onCreate reads and trims those extras, then loadChannels fills the list either synchronously
 * from MockSoldeTorData or asynchronously through SoldeTorApiClient.fetchDeviceChannels, whose
 * callback runs on the main thread and can touch views directly. renderChannels turns each channel
 * into a button, and a tap calls openPlayer, which forwards the device extras plus the channel's
 * fields to PlayerActivity.
 */
package org.soldetor.player.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import org.soldetor.player.R;
import org.soldetor.player.api.ApiCallback;
import org.soldetor.player.api.SoldeTorApiClient;
import org.soldetor.player.data.MockSoldeTorData;
import org.soldetor.player.model.DeviceChannel;
import org.soldetor.player.util.AppPrefs;

/**
 * Lists the channels of the device picked in DeviceListActivity, from the API or from mock data,
 * and opens the player in device mode for the tapped channel.
 */
public class ChannelListActivity extends Activity {

    /**
     * Channel extras read by PlayerActivity. The device extras reuse DeviceListActivity's keys,
     * which PlayerActivity reads under the same names.
     */
    public static final String EXTRA_CHANNEL_ID =
            "org.soldetor.player.CHANNEL_ID";

    public static final String EXTRA_DEVICE_CHANNEL_UUID =
            "org.soldetor.player.DEVICE_CHANNEL_UUID";

    public static final String EXTRA_CHANNEL_NUMBER =
            "org.soldetor.player.CHANNEL_NUMBER";

    public static final String EXTRA_CHANNEL_NAME =
            "org.soldetor.player.CHANNEL_NAME";

    public static final String EXTRA_TVH_CHANNEL_UUID =
            "org.soldetor.player.TVH_CHANNEL_UUID";

    /**
     * Carries the mock flag of the whole list the channel came from, not a per-channel value.
     */
    public static final String EXTRA_CHANNEL_IS_MOCK =
            "org.soldetor.player.CHANNEL_IS_MOCK";

    private TextView channelListTitleTextView;
    private TextView channelStatusTextView;
    private LinearLayout channelListContainer;
    private Button backFromChannelsButton;

    /**
     * Trimmed copies of the intent extras, "" when absent; set once in onCreate and reused by
     * every load and by openPlayer.
     */
    private String deviceId;
    private String deviceUuid;
    private String deviceName;
    /**
     * False when the extra is missing, so a device without the flag is loaded from the API.
     */
    private boolean deviceIsMock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_list);
        SystemBarInsets.applyToContent(this);

        channelListTitleTextView = findViewById(R.id.channelListTitleTextView);
        channelStatusTextView = findViewById(R.id.channelStatusTextView);
        channelListContainer = findViewById(R.id.channelListContainer);
        backFromChannelsButton = findViewById(R.id.backFromChannelsButton);

        deviceId = safe(getIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ID));
        deviceUuid = safe(getIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_UUID));
        deviceName = safe(getIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_NAME));
        deviceIsMock = getIntent().getBooleanExtra(DeviceListActivity.EXTRA_DEVICE_IS_MOCK, false);

        // A blank name shows "Device Channels".
        channelListTitleTextView.setText((deviceName.isEmpty() ? "Device" : deviceName) + " Channels");
        backFromChannelsButton.setOnClickListener(view -> finish());

        AppNavigation.bind(this, AppNavigation.Tab.DEVICES);

        loadChannels();
    }

    private void loadChannels() {
        // Cleared before either source, so no old buttons stay visible while the API call is
        // pending.
        channelListContainer.removeAllViews();

        // The device's own flag decides the source, so a mock device never reaches the server.
        if (deviceIsMock) {
            renderChannels(
                    MockSoldeTorData.channels(deviceId),
                    "Mock channels for " + deviceName + ". No server request was made.",
                    true
            );
            return;
        }

        String serverUrl = AppPrefs.getServerUrl(this);
        channelStatusTextView.setText(
                "Loading channels from SoldeTor API...\n"
                        + "server=" + serverUrl + "\n"
                        + "device=" + deviceName + "\n"
                        + "stream_started=false"
        );

        // A new client per load, built from the stored server URL and session marker; with an
        // empty marker the client never tries session renewal on a 401.
        SoldeTorApiClient client = new SoldeTorApiClient(
                serverUrl,
                AppPrefs.getSessionMarker(this)
        );

        client.fetchDeviceChannels(deviceId, new ApiCallback<List<DeviceChannel>>() {
            @Override
            public void onSuccess(List<DeviceChannel> channels) {
                // Null and empty both show the empty message and clear the container;
                // renderChannels is not called.
                if (channels == null || channels.isEmpty()) {
                    channelStatusTextView.setText(
                            "API channel call succeeded, but no channels were returned for "
                                    + deviceName + ". No stream started."
                    );
                    channelListContainer.removeAllViews();
                    return;
                }

                renderChannels(
                        channels,
                        "API channel list loaded. No stream/session was started.",
                        false
                );
            }

            @Override
            public void onError(String message) {
                // The message is the client's single line, e.g. "HTTP 401: ..." or "Network error:
                // ...", shown between the fixed headline and footer.
                channelStatusTextView.setText("API channel load failed.\n" + message + "\n\nNo stream started.");
                channelListContainer.removeAllViews();
            }
        });
    }

    /**
     * Cleared first so a repeated load does not stack duplicate buttons. The mock flag is captured
     * by each button's click handler.
     */
    private void renderChannels(List<DeviceChannel> channels, String status, boolean mock) {
        channelListContainer.removeAllViews();

        channelStatusTextView.setText(
                status
                        + "\ndevice=" + deviceName
                        + "\nmock_mode=" + mock
        );

        for (DeviceChannel channel : channels) {
            Button button = new Button(this);
            // Keeps the label's own casing; displayLabel may add a second line with the uuid.
            button.setAllCaps(false);
            button.setText(channel.displayLabel());

            button.setOnClickListener(view -> openPlayer(channel, mock));

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            // 10 dp below each button, converted to pixels by dp().
            params.setMargins(0, 0, 0, dp(10));

            channelListContainer.addView(button, params);
        }
    }

    /**
     * Opens the player in device mode: no canonical channel id is sent, so PlayerActivity uses
     * this device and channel as the source.
     */
    private void openPlayer(DeviceChannel channel, boolean mock) {
        Intent intent = new Intent(this, PlayerActivity.class);
        // The device extras are the trimmed values from onCreate, not the raw incoming extras.
        intent.putExtra(DeviceListActivity.EXTRA_DEVICE_ID, deviceId);
        intent.putExtra(DeviceListActivity.EXTRA_DEVICE_UUID, deviceUuid);
        intent.putExtra(DeviceListActivity.EXTRA_DEVICE_NAME, deviceName);
        intent.putExtra(EXTRA_CHANNEL_ID, channel.id);
        intent.putExtra(EXTRA_DEVICE_CHANNEL_UUID, channel.uuid);
        intent.putExtra(EXTRA_CHANNEL_NUMBER, channel.number);
        intent.putExtra(EXTRA_CHANNEL_NAME, channel.name);
        intent.putExtra(EXTRA_TVH_CHANNEL_UUID, channel.tvhChannelUuid);
        intent.putExtra(EXTRA_CHANNEL_IS_MOCK, mock);
        startActivity(intent);
    }

    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }

    private int dp(int value) {
        // Rounds density-scaled pixels, e.g. 10 dp at density 1.5 gives 15 px, and at 2.625 gives
        // 26 (26.25 rounded).
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
