/*
 * Holds a browse entry's code, name and two channel counts. Construction trims the text and turns
 * null into empty, and clamps negative counts to zero. The entry then builds a label from the
 * name, or from the code when there is no name.
 */
package org.soldetor.player.model;

public final class BrowseState {
    public final String code;
    public final String name;
    public final int channelCount;
    public final int availableChannelCount;

    public BrowseState(String code, String name, int channelCount, int availableChannelCount) {
        this.code = clean(code);
        this.name = clean(name);
        this.channelCount = Math.max(0, channelCount);
        this.availableChannelCount = Math.max(0, availableChannelCount);
    }

    public String displayName() {
        return !name.isEmpty() ? name : code;
    }

    public String displayLabel() {
        // Uses the total count when no channels are available, so name "News" with 0 available and
        // 12 total gives "News (12)".
        int shownCount = availableChannelCount > 0 ? availableChannelCount : channelCount;
        if (shownCount <= 0) {
            return displayName();
        }
        return displayName() + " (" + shownCount + ")";
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}
