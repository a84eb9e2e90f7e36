/*
 * Builds, entirely in code, a horizontal card for one channel: a rounded logo tile, a weighted
 * text column with name, station detail, now/next guide rows and an unavailability note, and a
 * star toggle button. The constructor assembles every child in order, then calls setFavorite to
 * set the star and loadLogo to start an asynchronous download. The download runs on a shared
 * OkHttp client. On success the decoded bitmap is posted back to the view and replaces the numeric
 * fallback text; on any failure the fallback stays. Callers attach card and star click handlers
 * through the two listener setters, and may later change the star with setFavorite and
 * setFavoriteEnabled.
 */
package org.soldetor.player.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.soldetor.player.model.CanonicalChannel;

public final class CanonicalChannelCardView extends LinearLayout {
    /**
     * One client held statically and shared by every card, so all logo downloads go through the
     * same OkHttp connection pool and dispatcher instead of each card building its own.
     */
    private static final OkHttpClient LOGO_CLIENT = new OkHttpClient();

    /**
     * Kept so setFavorite can rebuild the star's spoken description from the channel label each
     * time it is called.
     */
    private final CanonicalChannel channel;
    private final ImageView logoImageView;
    private final Button favoriteButton;
    /**
     * Shows the channel number in the tile until a logo bitmap arrives; the posted UI update in
     * loadLogo hides it when the image is shown.
     */
    private final TextView logoFallbackTextView;

    public CanonicalChannelCardView(
            Context context,
            CanonicalChannel channel,
            String serverUrl
    ) {
        super(context);

        // Rejected up front because almost every later step reads the channel; serverUrl, by
        // contrast, may be null and only stops relative logo paths from loading.
        if (channel == null) {
            throw new IllegalArgumentException("channel is required");
        }

        this.channel = channel;

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // All sizes go through dp, so they scale with screen density; at density 2.0 this padding
        // is 20, 18, 16 and 18 pixels.
        setPadding(dp(10), dp(9), dp(8), dp(9));
        setClickable(true);
        setFocusable(true);

        GradientDrawable cardBackground = new GradientDrawable();
        cardBackground.setColor(COLOR_CARD);
        cardBackground.setCornerRadius(dp(12));
        cardBackground.setStroke(dp(1), COLOR_BORDER);
        setBackground(cardBackground);
        setElevation(dp(1));

        FrameLayout logoContainer = new FrameLayout(context);
        GradientDrawable logoTileBackground = new GradientDrawable();
        logoTileBackground.setColor(COLOR_TILE_BACKGROUND);
        logoTileBackground.setCornerRadius(dp(10));
        logoTileBackground.setStroke(dp(1), COLOR_TILE_BORDER);
logoContainer.setBackground(logoTileBackground);

        LayoutParams logoContainerParams = new LayoutParams(dp(60), dp(60));
        logoContainerParams.setMargins(0, 0, dp(12), 0);

        logoFallbackTextView = new TextView(context);
        logoFallbackTextView.setGravity(Gravity.CENTER);
        logoFallbackTextView.setText(channel.channelNumber);
        logoFallbackTextView.setTextColor(COLOR_SECONDARY);
        logoFallbackTextView.setTextSize(14.0f);
        logoFallbackTextView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        logoFallbackTextView.setBackgroundColor(Color.TRANSPARENT);

        FrameLayout.LayoutParams fallbackParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        // The fallback text is added first and the image second, so in the FrameLayout the image
        // draws above it; the image starts GONE, so only the number shows until a logo loads.
        logoContainer.addView(logoFallbackTextView, fallbackParams);

        logoImageView = new ImageView(context);
        logoImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logoImageView.setBackgroundColor(Color.TRANSPARENT);
logoImageView.setPadding(dp(5), dp(5), dp(5), dp(5));
        logoImageView.setVisibility(GONE);

        String stationName = channel.primaryName();
        // An empty primary name still yields a usable spoken label instead of " logo".
        logoImageView.setContentDescription(stationName.isEmpty()
                ? "Channel logo"
                : stationName + " logo");

        FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        logoContainer.addView(logoImageView, imageParams);
        addView(logoContainer, logoContainerParams);

        LinearLayout informationLayout = new LinearLayout(context);
        informationLayout.setOrientation(VERTICAL);
        informationLayout.setGravity(Gravity.CENTER_VERTICAL);

        // Zero width with weight 1 makes this column take whatever width the 60dp tile and 48dp
        // star leave, so long titles are bounded by the row instead of pushing the star off
        // screen.
        LayoutParams informationParams = new LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1.0f
        );

        TextView titleTextView = createTextView(context, 17, COLOR_PRIMARY, true);
        titleTextView.setText(channel.displayLabel());
        titleTextView.setMaxLines(1);
        informationLayout.addView(titleTextView);

        String stationDetail = channel.stationDetail();

        // The station row is left out entirely when there is no detail, so no empty row takes
        // vertical space.
        if (!stationDetail.isEmpty()) {
            TextView stationTextView = createTextView(context, 12, COLOR_SECONDARY, false);
            stationTextView.setText(stationDetail);
            stationTextView.setMaxLines(1);

            LayoutParams stationParams = new LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
stationParams.topMargin = dp(1);
            informationLayout.addView(stationTextView, stationParams);
        }

        addGuideInformation(context, informationLayout);

        if (!channel.isAvailable()) {
            TextView unavailableTextView = createTextView(
                    context,
                    12,
                    COLOR_UNAVAILABLE,
                    true
            );
            unavailableTextView.setText("Currently unavailable");

            LayoutParams unavailableParams = new LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
unavailableParams.topMargin = dp(3);
            informationLayout.addView(unavailableTextView, unavailableParams);

            // Dims the whole card, including the star and the logo, not only the text.
            setAlpha(0.76f);
        }

        addView(informationLayout, informationParams);

        favoriteButton = new Button(context);
        favoriteButton.setAllCaps(false);
// Both the TextView-level and the View-level minimum sizes are zeroed so that neither can enlarge
// the star past the 48dp square set below.
favoriteButton.setMinWidth(0);
favoriteButton.setMinimumWidth(0);
favoriteButton.setMinHeight(0);
favoriteButton.setMinimumHeight(0);
favoriteButton.setTextSize(25.0f);
favoriteButton.setGravity(Gravity.CENTER);
favoriteButton.setPadding(dp(6), 0, dp(6), 0);
favoriteButton.setBackgroundColor(Color.TRANSPARENT);

        LayoutParams favoriteParams = new LayoutParams(dp(48), dp(48));
        favoriteParams.setMargins(dp(6), 0, 0, 0);
        addView(favoriteButton, favoriteParams);

        // Runs only after favoriteButton exists, since setFavorite writes to it; loadLogo comes
        // last, after every view it touches has been created.
        setFavorite(channel.favorite);
        loadLogo(serverUrl, channel);
    }

    public void setOnChannelClickListener(OnClickListener listener) {
        setOnClickListener(listener);
    }

    public void setOnFavoriteClickListener(OnClickListener listener) {
        favoriteButton.setOnClickListener(listener);
    }

    /**
     * Glyph, color and spoken label are updated together; for a channel labelled "News", true
     * gives "Remove News from Favorites" and false gives "Add News to Favorites".
     */
    public void setFavorite(boolean favorite) {
        favoriteButton.setText(favorite ? "★" : "☆");
        favoriteButton.setTextColor(favorite ? COLOR_FAVORITE : COLOR_SECONDARY);

        String label = channel.displayLabel();
        favoriteButton.setContentDescription(
                (favorite ? "Remove " : "Add ")
                        + label
                        + (favorite ? " from Favorites" : " to Favorites")
        );
    }

    /**
     * Disabling also fades the star to 45 percent opacity as a visual cue; enabling restores full
     * opacity.
     */
    public void setFavoriteEnabled(boolean enabled) {
        favoriteButton.setEnabled(enabled);
        favoriteButton.setAlpha(enabled ? 1.0f : 0.45f);
    }

    /**
     * Adds one or two guide rows. The first is a NOW row, or a muted "Program information
     * unavailable" row when there is no guide or no current program. A NEXT row follows only when
     * a next program exists. A missing or unparseable time just drops the time suffix, so a
     * current program shows as "NOW  title  •  until 9:30 PM" or, without a time, as "NOW  title".
     */
    private void addGuideInformation(Context context, LinearLayout informationLayout) {
        CanonicalChannel.GuideInfo guide = channel.guide;

        if (guide != null && guide.hasNow()) {
            String nowText = "NOW  " + guide.now.title;
            String nowEndTime = formatSingleTime(guide.now.endUtc);
            if (!nowEndTime.isEmpty()) {
                nowText = nowText + "  •  until " + nowEndTime;
            }

            TextView nowTextView =
                    createTextView(context, 13, COLOR_PRIMARY, false);
            nowTextView.setText(nowText);
            nowTextView.setMaxLines(1);
nowTextView.setEllipsize(TextUtils.TruncateAt.END);


            LayoutParams nowParams = new LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
nowParams.topMargin = dp(4);
            informationLayout.addView(nowTextView, nowParams);
            } else {
            TextView unavailableGuideTextView =
                    createTextView(context, 12, COLOR_MUTED, false);
            unavailableGuideTextView.setText("Program information unavailable");
            unavailableGuideTextView.setMaxLines(1);

            LayoutParams guideParams = new LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
guideParams.topMargin = dp(4);
            informationLayout.addView(unavailableGuideTextView, guideParams);
            }
        // Checked independently of the NOW branch, so a NEXT row can appear even beneath the
        // unavailable-guide message.
        if (guide != null && guide.hasNext()) {
            String nextText = "NEXT  " + guide.next.title;
            String nextStartTime = formatSingleTime(guide.next.startUtc);
            if (!nextStartTime.isEmpty()) {
                nextText = nextText + "  •  " + nextStartTime;
            }

            TextView nextTextView =
                    createTextView(context, 12, COLOR_SECONDARY, false);
            nextTextView.setText(nextText);
            nextTextView.setMaxLines(1);
            nextTextView.setEllipsize(TextUtils.TruncateAt.END);

            LayoutParams nextParams = new LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
nextParams.topMargin = dp(2);
            informationLayout.addView(nextTextView, nextParams);
            }
    }

    /**
     * Size is in sp, the TextView default unit, so it follows the user's font scale; only bold
     * changes the typeface, otherwise the theme default is kept.
     */
    private TextView createTextView(
            Context context,
            int textSizeSp,
            int textColor,
            boolean bold
    ) {
        TextView textView = new TextView(context);
        textView.setTextSize(textSizeSp);
        textView.setTextColor(textColor);
        if (bold) {
            textView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        }
        return textView;
    }

    private void loadLogo(String serverUrl, CanonicalChannel channel) {
        // With no logo or no usable image the method returns before any request, leaving the
        // numeric fallback in place.
        if (channel.logo == null || !channel.logo.hasUsableImage()) {
            return;
        }

        final String logoUrl = buildAssetUrl(serverUrl, channel.logo.publicPath);
        // Empty means the path was blank, or relative with no server URL; either way no request is
        // made.
        if (logoUrl.isEmpty()) {
            return;
        }

        Request request;
        // OkHttp's builder throws IllegalArgumentException for a URL it cannot parse, so a
        // malformed address is treated like a missing logo.
        try {
            request = new Request.Builder()
                    .url(logoUrl)
                    .get()
                    .build();
        } catch (IllegalArgumentException ignored) {
            return;
        }

        // The tag records which URL this view is waiting for. The posted update below applies a
        // bitmap only if the tag still equals that URL, so a result is dropped if anything changes
        // the tag in between.
        logoImageView.setTag(logoUrl);

        LOGO_CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException error) {
                // Keep the numeric fallback visible.
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // try-with-resources closes the response on every path, including the early
                // returns, which releases the connection back to the shared client.
                try (Response closeableResponse = response) {
                    if (!closeableResponse.isSuccessful()
                            || closeableResponse.body() == null) {
                        return;
                    }

                    // Reads the whole body into memory; decodeByteArray returns null for bytes
                    // that are not a decodable image, which is handled just below.
                    byte[] bytes = closeableResponse.body().bytes();
                    Bitmap bitmap = BitmapFactory.decodeByteArray(
                            bytes,
                            0,
                            bytes.length
                    );

                    if (bitmap == null) {
                        return;
                    }

                    // onResponse runs on an OkHttp worker thread, so the view changes are posted
                    // to the view's UI thread.
                    logoImageView.post(() -> {
                        Object tag = logoImageView.getTag();
                        if (!logoUrl.equals(tag)) {
                            return;
                        }

                        // Shows the image and hides the fallback in the same step, so the tile
                        // never displays both or neither.
                        logoImageView.setImageBitmap(bitmap);
                        logoImageView.setVisibility(VISIBLE);
                        logoFallbackTextView.setVisibility(GONE);
                    });
                }
            }
        });
    }

    /**
     * Resolves a logo path to a full URL. Absolute http or https paths are used as is, and blank
     * paths give "". For a relative path, trailing slashes are stripped from the server and a
     * slash is prefixed to the path if it lacks one. For server "S//" and path "img/a.png" the
     * result is "S/img/a.png". A relative path with a null or blank server gives "".
     */
    private static String buildAssetUrl(String serverUrl, String publicPath) {
        String normalizedPath = publicPath == null
                ? ""
                : publicPath.trim();

        if (normalizedPath.isEmpty()) {
            return "";
        }

        if (normalizedPath.startsWith("https://")
                || normalizedPath.startsWith("http://")) {
            return normalizedPath;
        }

        String normalizedServerUrl = serverUrl == null
                ? ""
                : serverUrl.trim();

        if (normalizedServerUrl.isEmpty()) {
            return "";
        }

        while (normalizedServerUrl.endsWith("/")) {
            normalizedServerUrl = normalizedServerUrl.substring(
                    0,
                    normalizedServerUrl.length() - 1
            );
        }

        if (!normalizedPath.startsWith("/")) {
            normalizedPath = "/" + normalizedPath;
        }

        return normalizedServerUrl + normalizedPath;
    }

    /**
     * Returns "" for a missing or unparseable time, which callers use to omit the time suffix.
     * Otherwise it formats hour, minutes and AM/PM marker in the device's default locale and time
     * zone.
     */
    private static String formatSingleTime(String utcValue) {
        ZonedDateTime value = parseUtc(utcValue);
        if (value == null) {
            return "";
        }

        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(
                "h:mm a",
                Locale.getDefault()
        );
        return formatter.format(value);
    }

    private static String formatTimeRange(String startUtc, String endUtc) {
        ZonedDateTime start = parseUtc(startUtc);
        ZonedDateTime end = parseUtc(endUtc);
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(
                "h:mm a",
                Locale.getDefault()
        );

        if (start != null && end != null) {
            return formatter.format(start) + " – " + formatter.format(end);
        }

        if (start != null) {
            return formatter.format(start);
        }

        if (end != null) {
            return formatter.format(end);
        }

        return "";
    }

    /**
     * Returns the time in the device's zone, or null. It first tries an ISO-8601 instant as
     * understood by Instant.parse. For text of at least 19 characters it then tries the first 19
     * characters as "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd'T'HH:mm:ss", read as UTC.
     */
    private static ZonedDateTime parseUtc(String value) {
        if (value == null) {
            return null;
        }

        String text = value.trim();
        if (text.isEmpty()) {
            return null;
        }

        try {
            return Instant.parse(text).atZone(ZoneId.systemDefault());
        } catch (DateTimeParseException ignored) {
            // Fall through.
        }

        // Only the first 19 characters are kept, so a fractional part or anything after the
        // seconds is ignored and the clock time is read as UTC; shorter text cannot fill either
        // pattern and yields null.
        if (text.length() >= 19) {
            String clipped = text.substring(0, 19);

            DateTimeFormatter databaseFormatter =
                    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US);

            try {
                LocalDateTime utcLocalDateTime = LocalDateTime.parse(
                        clipped,
                        databaseFormatter
                );
                return utcLocalDateTime
                        .atZone(ZoneOffset.UTC)
                        .withZoneSameInstant(ZoneId.systemDefault());
            } catch (DateTimeParseException ignored) {
                DateTimeFormatter isoWithoutZoneFormatter =
                        DateTimeFormatter.ofPattern(
                                "yyyy-MM-dd'T'HH:mm:ss",
                                Locale.US
                        );

                try {
                    LocalDateTime utcLocalDateTime = LocalDateTime.parse(
                            clipped,
                            isoWithoutZoneFormatter
                    );
                    return utcLocalDateTime
                            .atZone(ZoneOffset.UTC)
                            .withZoneSameInstant(ZoneId.systemDefault());
                } catch (DateTimeParseException ignoredAgain) {
                    return null;
                }
            }
        }

        return null;
    }

    /**
     * Converts density-independent pixels to whole pixels; with density 1.5, dp(9) is 13.5 and
     * rounds to 14, and dp(12) is exactly 18.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Static constants are initialized when the class loads, so they are ready before any
     * constructor uses them even though they are declared last.
     */
    private static final int COLOR_CARD = Color.WHITE;
    private static final int COLOR_BORDER = Color.rgb(216, 222, 232);
    private static final int COLOR_PRIMARY = Color.rgb(30, 42, 56);
    private static final int COLOR_SECONDARY = Color.rgb(84, 98, 112);
    private static final int COLOR_MUTED = Color.rgb(105, 117, 130);
    private static final int COLOR_TILE_BACKGROUND = Color.rgb(213, 220, 230);
    private static final int COLOR_TILE_BORDER = Color.rgb(203, 213, 225);
    private static final int COLOR_UNAVAILABLE = Color.rgb(154, 48, 48);
    private static final int COLOR_FAVORITE = Color.rgb(190, 128, 0);
}
