/*
 * Wires the four bottom-navigation buttons in the calling activity's layout so each one launches
 * its screen, and restyles them so only the button for the given tab looks selected. Each screen
 * calls bind after setContentView. open declines to relaunch the screen that is already showing,
 * and otherwise brings an existing instance to the front instead of stacking a new copy. styleTab
 * builds a fresh rounded background on every call, so repeated binds do not pile up state.
 */
package org.soldetor.player.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.widget.Button;

import org.soldetor.player.R;

public final class AppNavigation {
    /**
     * NONE matches no button, so passing it draws all four tabs as unselected.
     */
    public enum Tab {
        BROWSE,
        FAVORITES,
        DEVICES,
        SETTINGS,
        NONE
    }

    private AppNavigation() {
    }

    public static void bind(final Activity activity, Tab activeTab) {
        Button browse = activity.findViewById(R.id.navBrowseButton);
        Button favorites = activity.findViewById(R.id.navFavoritesButton);
        Button devices = activity.findViewById(R.id.navDevicesButton);
        Button settings = activity.findViewById(R.id.navSettingsButton);
        // findViewById returns null for an id the current layout lacks; if any of the four is
        // missing, nothing is wired or styled, so a partial bar is left untouched.
        if (browse == null || favorites == null || devices == null || settings == null) {
            return;
        }

        browse.setOnClickListener(v -> open(activity, BrowseStateActivity.class));
        favorites.setOnClickListener(v -> open(activity, FavoritesActivity.class));
        devices.setOnClickListener(v -> open(activity, DeviceListActivity.class));
        settings.setOnClickListener(v -> open(activity, SettingsActivity.class));

        styleTab(activity, browse, activeTab == Tab.BROWSE, "Browse");
        styleTab(activity, favorites, activeTab == Tab.FAVORITES, "Favorites");
        styleTab(activity, devices, activeTab == Tab.DEVICES, "My Devices");
        styleTab(activity, settings, activeTab == Tab.SETTINGS, "Settings");
    }

  /**
   * Clearing the background tint, state-list animator and elevation lets the plain
   * GradientDrawable colour show without a tint, shadow or press lift. The ", selected" suffix
   * tells screen readers which tab is active.
   */
  private static void styleTab(Activity activity, Button button, boolean active, String title) {
    button.setEnabled(true);
    button.setSelected(active);
    button.setAlpha(1.0f);
    button.setBackgroundTintList(null);
    button.setStateListAnimator(null);
    button.setElevation(0f);

    GradientDrawable background = new GradientDrawable();
    background.setCornerRadius(dp(activity, 10));
    if (active) {
        background.setColor(activity.getColor(R.color.lts_dark));
        button.setTextColor(Color.WHITE);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setContentDescription(title + ", selected");
    } else {
        background.setColor(Color.TRANSPARENT);
        button.setTextColor(activity.getColor(R.color.lts_dark));
        button.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
        button.setContentDescription(title);
    }
    button.setBackground(background);
}

/**
 * Converts dp to pixels and rounds, e.g. 10 dp at density 2.75 gives 27.5, which rounds to 28 px.
 */
private static int dp(Activity activity, int value) {
    return Math.round(value * activity.getResources().getDisplayMetrics().density);
}

    private static void open(Activity activity, Class<? extends Activity> destination) {
        // Only an exact class match counts, so the Browse tab on BrowseChannelActivity still opens
        // BrowseStateActivity.
        if (activity.getClass().equals(destination)) {
            return;
        }
        Intent intent = new Intent(activity, destination);
        // With CLEAR_TOP plus SINGLE_TOP, if the destination is already in the task, the
        // activities above it are finished and that instance receives onNewIntent instead of being
        // recreated.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }
}
