/*
 * Holds one tuner channel as returned by the devices API or built from mock data;
 * ChannelListActivity passes its fields to the player as intent extras.
 */
package org.soldetor.player.model;

/**
 * One channel that a device's tuner offers. Strings are trimmed and never null.
 */
public final class DeviceChannel {
    public final String id;
    public final String uuid;
    public final String number;
    public final String name;
    public final String tvhChannelUuid;

    public DeviceChannel(String id, String uuid, String number, String name, String tvhChannelUuid) {
        this.id = clean(id);
        this.uuid = clean(uuid);
        this.number = clean(number);
        this.name = clean(name);
        this.tvhChannelUuid = clean(tvhChannelUuid);
    }

    public String displayLabel() {
        // trim drops the joining space when either part is blank, e.g. number "2.1" with name ""
        // gives "2.1".
        String label = (number + " " + name).trim();
        // The uuid line appears only when the uuid is non-blank, as in Device.displayLabel.
        return uuid.isEmpty() ? label : label + "\nuuid=" + uuid;
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}
