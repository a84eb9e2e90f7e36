/*
 * Builds, all in the constructor, one clickable horizontal card for a state: a framed flag image,
 * or a text badge of the state code when no flag drawable exists, then the state name over a
 * channel-count line, then a chevron. Nothing changes after construction. Static helpers choose
 * the flag resource, the count wording and the badge text.
 */
package org.soldetor.player.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import org.soldetor.player.R;
import org.soldetor.player.model.BrowseState;

public final class BrowseStateCardView extends LinearLayout {
    private static final int COLOR_CARD = Color.WHITE;
    private static final int COLOR_BORDER = Color.rgb(216, 222, 232);
    private static final int COLOR_PRIMARY = Color.rgb(30, 42, 56);
    private static final int COLOR_SECONDARY = Color.rgb(84, 98, 112);
    private static final int COLOR_FLAG_FALLBACK = Color.rgb(238, 242, 247);

    public BrowseStateCardView(Context context, BrowseState state) {
        super(context);
        // A null state is rejected, since every child view reads from it.
        if (state == null) {
            throw new IllegalArgumentException("state is required");
        }

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(dp(12), dp(10), dp(12), dp(10));
        setMinimumHeight(dp(76));
        setClickable(true);
        setFocusable(true);

        GradientDrawable card = new GradientDrawable();
        card.setColor(COLOR_CARD);
        card.setCornerRadius(dp(12));
        card.setStroke(dp(1), COLOR_BORDER);
        setBackground(card);
        setElevation(dp(1));

        FrameLayout flagFrame = new FrameLayout(context);
        GradientDrawable flagBorder = new GradientDrawable();
        flagBorder.setColor(COLOR_FLAG_FALLBACK);
        flagBorder.setCornerRadius(dp(8));
        flagBorder.setStroke(dp(1), COLOR_BORDER);
        flagFrame.setBackground(flagBorder);
        // Clipping to the outline keeps the flag image inside the frame's rounded corners.
        flagFrame.setClipToOutline(true);

        LinearLayout.LayoutParams flagParams = new LinearLayout.LayoutParams(dp(72), dp(48));
        flagParams.setMargins(0, 0, dp(14), 0);

        // The fallback badge and the flag image both fill the frame, and the drawable check below
        // hides one of them.
        TextView fallback = new TextView(context);
        fallback.setGravity(Gravity.CENTER);
        fallback.setText(stateCode(state));
        fallback.setTextColor(COLOR_SECONDARY);
        fallback.setTextSize(16);
        fallback.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        flagFrame.addView(fallback, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        ImageView flag = new ImageView(context);
        flag.setScaleType(ImageView.ScaleType.CENTER_CROP);
        flag.setContentDescription(state.displayName() + " flag");

        // A result of 0 means no flag, so the image is hidden and the badge shows.
        int drawableId = flagDrawableForState(state.code);
        if (drawableId != 0) {
            flag.setImageResource(drawableId);
            fallback.setVisibility(GONE);
        } else {
            flag.setVisibility(GONE);
        }
        flagFrame.addView(flag, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        addView(flagFrame, flagParams);

        LinearLayout labels = new LinearLayout(context);
        labels.setOrientation(VERTICAL);
        labels.setGravity(Gravity.CENTER_VERTICAL);
        // Zero width with weight 1 gives the label column all the width left after the flag and
        // the chevron.
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1
        );

        TextView stateName = new TextView(context);
        stateName.setText(state.displayName());
        stateName.setTextSize(18);
        stateName.setTextColor(COLOR_PRIMARY);
        stateName.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        stateName.setMaxLines(1);
        labels.addView(stateName);

        TextView channelCount = new TextView(context);
        channelCount.setText(buildCountText(state));
        channelCount.setTextSize(13);
        channelCount.setTextColor(COLOR_SECONDARY);
        LinearLayout.LayoutParams countParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        countParams.topMargin = dp(2);
        labels.addView(channelCount, countParams);
        addView(labels, labelParams);

        TextView chevron = new TextView(context);
        chevron.setText("›");
        chevron.setTextSize(28);
        chevron.setTextColor(COLOR_SECONDARY);
        chevron.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams chevronParams = new LinearLayout.LayoutParams(
                dp(36),
                dp(48)
        );
        chevronParams.setMargins(dp(8), 0, 0, 0);
        addView(chevron, chevronParams);

        // Joins the name and the count so a screen reader announces the card as one phrase.
        setContentDescription(state.displayName() + ", " + buildCountText(state));
    }

    /**
     * For example: a count of 0 or less gives "No channels currently listed", 1 of 1 gives "1
     * channel available", 4 of 4 gives "4 channels available", and 2 of 5 gives "2 of 5 channels
     * available".
     */
    private static String buildCountText(BrowseState state) {
        if (state.channelCount <= 0) {
            return "No channels currently listed";
        }
        if (state.availableChannelCount == state.channelCount) {
            return state.channelCount
                    + (state.channelCount == 1 ? " channel available" : " channels available");
        }
        return state.availableChannelCount
                + " of "
                + state.channelCount
                + " channels available";
    }

    private static int flagDrawableForState(String stateCode) {
        // Normalises the code, e.g. " md" becomes "MD". Only "MD" maps to a drawable; every other
        // code returns 0.
        String code = stateCode == null ? "" : stateCode.trim().toUpperCase(Locale.US);
        if ("MD".equals(code)) {
            return R.drawable.flag_md;
        }
        return 0;
    }

    /**
     * Uses the trimmed, upper-cased code. If that is empty, it takes the display name's first two
     * letters, e.g. "Ohio" gives "OH"; a shorter name is used whole.
     */
    private static String stateCode(BrowseState state) {
        String code = state.code == null ? "" : state.code.trim().toUpperCase(Locale.US);
        if (!code.isEmpty()) {
            return code;
        }
        String name = state.displayName();
        return name.length() >= 2
                ? name.substring(0, 2).toUpperCase(Locale.US)
                : name.toUpperCase(Locale.US);
    }

    /**
     * Converts dp to whole pixels for padding, sizes and margins.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
