/*
 * Lists devices as buttons and opens the channel screen for the one tapped. onCreate wires the
 * Refresh and Mock buttons and calls loadDevices. loadDevices either renders built-in mock devices
 * or asks the SoldeTor API for the list through an asynchronous callback. Mock data and a
 * non-empty API result both end in renderDevices, which replaces the buttons and records whether
 * the list is mock. openChannels then passes that flag on together with the device's id, uuid and
 * name.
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
import org.soldetor.player.model.Device;
import org.soldetor.player.util.AppPrefs;

public class DeviceListActivity extends Activity {

    /**
     * Intent extra keys written by openChannels; public so the receiving activity can read them by
     * the same names.
     */
    public static final String EXTRA_DEVICE_ID =
            "org.soldetor.player.DEVICE_ID";

    public static final String EXTRA_DEVICE_UUID =
            "org.soldetor.player.DEVICE_UUID";

    public static final String EXTRA_DEVICE_NAME =
            "org.soldetor.player.DEVICE_NAME";

    public static final String EXTRA_DEVICE_IS_MOCK =
            "org.soldetor.player.DEVICE_IS_MOCK";

    private LinearLayout deviceListContainer;
    private TextView deviceStatusTextView;
    private Button refreshDevicesButton;
    private Button useMockDevicesButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);

        deviceListContainer = findViewById(R.id.deviceListContainer);
        deviceStatusTextView = findViewById(R.id.deviceStatusTextView);
        refreshDevicesButton = findViewById(R.id.refreshDevicesButton);
        useMockDevicesButton = findViewById(R.id.useMockDevicesButton);

        refreshDevicesButton.setOnClickListener(view -> loadDevices());

        // The choice is saved in preferences, and loadDevices checks that flag first, so later
        // refreshes keep showing mock devices too.
        useMockDevicesButton.setOnClickListener(view -> {
            AppPrefs.setMockMode(this, true);
            renderMockDevices("Mock mode selected manually. No server request was made.");
        });

        AppNavigation.bind(this, AppNavigation.Tab.DEVICES);

        loadDevices();
    }

    private void loadDevices() {
        // Mock data is used when mock mode is on or no session marker is stored. The message tells
        // the two cases apart, since with a marker present the only remaining reason is mock mode.
        if (AppPrefs.isMockMode(this) || !AppPrefs.hasSessionMarker(this)) {
            renderMockDevices(
                    AppPrefs.hasSessionMarker(this)
                            ? "Mock mode is enabled."
                            : "No SoldeTor session marker is available. Showing mock devices."
            );
            return;
        }

        String serverUrl = AppPrefs.getServerUrl(this);
        String user = AppPrefs.getUserDisplayName(this);

        deviceStatusTextView.setText(
                "Loading devices from SoldeTor API...\n"
                        + "server=" + serverUrl + "\n"
                        + "user=" + user + "\n"
                        + "stream_started=false"
        );

        // Both buttons stay disabled until either callback runs, so no second request or switch to
        // mock can start while this one is pending; the old buttons are cleared immediately.
        setControlsEnabled(false);
        deviceListContainer.removeAllViews();

        SoldeTorApiClient client = new SoldeTorApiClient(
                serverUrl,
                AppPrefs.getSessionMarker(this)
        );

        client.fetchDevices(new ApiCallback<List<Device>>() {
            @Override
            public void onSuccess(List<Device> devices) {
                setControlsEnabled(true);

                // A null or empty list is reported in the status text instead of being rendered,
                // leaving the container empty.
                if (devices == null || devices.isEmpty()) {
                    deviceStatusTextView.setText(
                            "API device call succeeded, but no devices were returned. "
                                    + "No stream started."
                    );
                    deviceListContainer.removeAllViews();
                    return;
                }

                renderDevices(
                        devices,
                        "API device list loaded. No stream/session was started.",
                        false
                );
            }

            @Override
            public void onError(String message) {
                // Controls are re-enabled here as well as on success; otherwise a failed request
                // would leave Refresh and Mock unusable.
                setControlsEnabled(true);

                deviceStatusTextView.setText(
                        "API device load failed.\n"
                                + message
                                + "\n\n"
                                + "Press Mock to continue UI testing. No stream started."
                );
                deviceListContainer.removeAllViews();
            }
        });
    }

    private void renderMockDevices(String reason) {
        List<Device> devices = MockSoldeTorData.devices();

        renderDevices(
                devices,
                reason
                        + "\n"
                        + "Phase 21.3A-R1 mock devices only. "
                        + "No stream/session API call is made.",
                true
        );
    }

    /**
     * Clears the container before adding, so repeated refreshes replace the buttons rather than
     * appending; the mock flag is shown in the status and captured by every button's click
     * handler.
     */
    private void renderDevices(List<Device> devices, String status, boolean mock) {
        String serverUrl = AppPrefs.getServerUrl(this);

        deviceStatusTextView.setText(
                status
                        + "\nserver=" + serverUrl
                        + "\nmock_mode=" + mock
        );

        deviceListContainer.removeAllViews();

        for (Device device : devices) {
            Button button = new Button(this);
            button.setAllCaps(false);
            button.setText(device.displayLabel());

            // Each lambda captures its own device, so every button opens the device it shows.
            button.setOnClickListener(view -> openChannels(device, mock));

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            params.setMargins(0, 0, 0, dp(10));

            deviceListContainer.addView(button, params);
        }
    }

    /**
     * Passes the mock flag the list was rendered with, not the current preference.
     */
    private void openChannels(Device device, boolean mock) {
        Intent intent = new Intent(this, ChannelListActivity.class);
        intent.putExtra(EXTRA_DEVICE_ID, device.id);
        intent.putExtra(EXTRA_DEVICE_UUID, device.uuid);
        intent.putExtra(EXTRA_DEVICE_NAME, device.name);
        intent.putExtra(EXTRA_DEVICE_IS_MOCK, mock);
        startActivity(intent);
    }

    private void setControlsEnabled(boolean enabled) {
        refreshDevicesButton.setEnabled(enabled);
        useMockDevicesButton.setEnabled(enabled);
    }

    /**
     * Same conversion as in the card view: at density 2.0 the 10dp gap between buttons becomes 20
     * pixels.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
