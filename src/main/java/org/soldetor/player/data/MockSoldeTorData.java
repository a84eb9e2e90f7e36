/*
 * Builds Device and DeviceChannel lists from two fixed tables joined on the device id in their
 * first column. devices() derives each device's channel count by running channels() for it, so the
 * counts always match the table: 3 for mock-device-1 and 2 for mock-device-2. Every call returns
 * new lists, so callers may change them freely.
 */
package org.soldetor.player.data;

import java.util.ArrayList;
import java.util.List;

import org.soldetor.player.model.Device;
import org.soldetor.player.model.DeviceChannel;

/**
 * Devices and channels shown in mock mode. Nothing here reaches a server; ChannelListActivity marks
 * these channels as mock, so the player refuses to start a stream for them.
 */
public final class MockSoldeTorData {
    private static final String[][] DEVICES = {
            // id, uuid, name, status
            {"mock-device-1", "mock-device-uuid-0001", "Mock Living Room Tuner", "online"},
            {"mock-device-2", "mock-device-uuid-0002", "Mock Cabin Tuner", "offline"},
    };
    private static final String[][] CHANNELS = {
            // device id, channel id, number, name
            {"mock-device-1", "mock-channel-1-1", "2.1", "Mock News"},
            {"mock-device-1", "mock-channel-1-2", "11.1", "Mock Sports"},
            {"mock-device-1", "mock-channel-1-3", "13.1", "Mock Movies"},
            {"mock-device-2", "mock-channel-2-1", "4.1", "Mock Weather"},
            {"mock-device-2", "mock-channel-2-2", "9.1", "Mock Classics"},
    };

    private MockSoldeTorData() {
    }

    public static List<Device> devices() {
        List<Device> devices = new ArrayList<>();
        for (String[] device : DEVICES) {
            devices.add(new Device(device[0], device[1], device[2], device[3], channels(device[0]).size()));
        }
        return devices;
    }

    /** An unknown device id gives an empty list. */
    public static List<DeviceChannel> channels(String deviceId) {
        List<DeviceChannel> channels = new ArrayList<>();
        for (String[] channel : CHANNELS) {
            // equals is called on the table value, so a null deviceId matches nothing.
            if (channel[0].equals(deviceId)) {
                // The uuid and tvh fields are derived from the channel id, e.g. "mock-channel-1-1"
                // yields "mock-channel-1-1-uuid" and "mock-tvh-mock-channel-1-1".
                channels.add(new DeviceChannel(channel[1], channel[1] + "-uuid", channel[2], channel[3],
                        "mock-tvh-" + channel[1]));
            }
        }
        return channels;
    }
}
