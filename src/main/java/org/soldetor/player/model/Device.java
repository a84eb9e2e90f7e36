/*
 * Carries a device's id, uuid, name, status and channel count, with null strings replaced by empty
 * ones, and renders them as a multi-line label.
 */
package org.soldetor.player.model;

public final class Device {
    public final String id;
    public final String uuid;
    public final String name;
    public final String status;
    public final int channelCount;

    public Device(String id, String name, String status, int channelCount) {
        this(id, "", name, status, channelCount);
    }

    public Device(String id, String uuid, String name, String status, int channelCount) {
        this.id = id == null ? "" : id;
        this.uuid = uuid == null ? "" : uuid;
        this.name = name == null ? "" : name;
        this.status = status == null ? "" : status;
        this.channelCount = channelCount;
    }

    public String displayLabel() {
        String count = channelCount > 0 ? ("channels=" + channelCount) : "channels=unknown";
        // The uuid line is added only when the uuid has non-blank text, so devices built with the
        // four-argument constructor get exactly three lines.
        String uuidText = (uuid == null || uuid.trim().isEmpty()) ? "" : "\nuuid=" + uuid;
        return name + "\n" + status + "\n" + count + uuidText ;
    }
}
