/*
 * Value object built from the browse and favorites replies. Every constructor cleans its input, so
 * the helper methods can test with isEmpty alone; primaryName, displayLabel and stationDetail
 * combine name, call sign and number into display strings, preferring the name and falling back to
 * the call sign.
 */
package org.soldetor.player.model;

/**
 * One channel of a state's browse list, independent of which device carries it. Strings are
 * trimmed and never null; the guide and logo parts are never null either.
 */
public final class CanonicalChannel {
    public final String canonicalChannelId;
    public final String stateCode;
    public final String channelNumber;
    /**
     * Not public; read through primaryName, which falls back to the call sign.
     */
    private final String name;
    private final String callSign;
    public final int availableSourceCount;
    public final boolean favorite;
    public final GuideInfo guide;
    public final LogoInfo logo;

    public CanonicalChannel(String canonicalChannelId, String stateCode, String channelNumber, String name,
                            String callSign, int availableSourceCount, boolean favorite, GuideInfo guide,
                            LogoInfo logo) {
        this.canonicalChannelId = clean(canonicalChannelId);
        this.stateCode = clean(stateCode);
        this.channelNumber = clean(channelNumber);
        this.name = clean(name);
        this.callSign = clean(callSign);
        // Negative counts clamp to 0, e.g. -1 becomes 0 and isAvailable returns false.
        this.availableSourceCount = Math.max(0, availableSourceCount);
        this.favorite = favorite;
        this.guide = guide == null ? new GuideInfo(null, null) : guide;
        this.logo = logo == null ? new LogoInfo("") : logo;
    }

    /** The station name, or the call sign when the name is blank. */
    public String primaryName() {
        return !name.isEmpty() ? name : callSign;
    }

    /** For example "2.1 WBAL"; either part alone when the other is blank. */
    public String displayLabel() {
        String primary = primaryName();
        if (channelNumber.isEmpty()) return primary;
        // Traces: number "" gives the primary name alone; primary "" with number "2.1" gives
        // "2.1"; both blank gives "".
        return primary.isEmpty() ? channelNumber : channelNumber + " " + primary;
    }

    /** The call sign when it adds something to the name, else "". */
    public String stationDetail() {
        // Compared case-insensitively, so name "news" with call sign "NEWS" gives "". When the
        // name is blank the primary name is the call sign itself, so this also gives "".
        return callSign.equalsIgnoreCase(primaryName()) ? "" : callSign;
    }

    public boolean isAvailable() {
        return availableSourceCount > 0;
    }

    public static final class GuideInfo {
        /** Null when the guide has no such program. */
        public final Program now;
        public final Program next;

        public GuideInfo(Program now, Program next) {
            this.now = now;
            this.next = next;
        }

        public boolean hasNow() {
            // A program with a blank title counts as absent.
            return now != null && !now.title.isEmpty();
        }

        public boolean hasNext() {
            return next != null && !next.title.isEmpty();
        }
    }

    public static final class Program {
        public final String title;
        public final String description;
        /** UTC ISO-8601 instants as the server sends them. */
        public final String startUtc;
        public final String endUtc;

        public Program(String title, String description, String startUtc, String endUtc) {
            this.title = clean(title);
            this.description = clean(description);
            this.startUtc = clean(startUtc);
            this.endUtc = clean(endUtc);
        }
    }

    public static final class LogoInfo {
        /** A server path such as "/media/logos/wbal.png", or an absolute URL. */
        public final String publicPath;

        public LogoInfo(String publicPath) {
            this.publicPath = clean(publicPath);
        }

        public boolean hasUsableImage() {
            return !publicPath.isEmpty();
        }
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}
