/*
 * Adds the system bar insets to a layout root's own padding. applyToContent captures the root's
 * padding once and installs a listener. The listener recomputes the padding from that base each
 * time insets are dispatched. It then requests a dispatch, so the padding is applied even when
 * insets were already delivered before the listener existed.
 */
package org.soldetor.player.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pads a screen's content clear of the status and navigation bars. The padding from the layout is
 * kept and the bar insets are added on top of it.
 */
public final class SystemBarInsets {
    private SystemBarInsets() {
    }

    /**
     * Call after setContentView. It pads the first child of android.R.id.content, which is the
     * root of the layout that was set.
     */
    public static void applyToContent(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // With no layout set there is nothing to pad, so the method returns without installing a
        // listener.
        if (content == null || content.getChildCount() == 0) {
            return;
        }
        View root = content.getChildAt(0);
        // The base padding is read once here. Reading it inside the listener would add the insets
        // again on every pass.
        final int baseLeft = root.getPaddingLeft();
        final int baseTop = root.getPaddingTop();
        final int baseRight = root.getPaddingRight();
        final int baseBottom = root.getPaddingBottom();
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            // Example: a top padding of 16 and a 24 px status bar give a top padding of 40. A
            // later dispatch with a top inset of 0 gives 16 again, not 40.
            view.setPadding(
                    baseLeft + insets.getSystemWindowInsetLeft(),
                    baseTop + insets.getSystemWindowInsetTop(),
                    baseRight + insets.getSystemWindowInsetRight(),
                    baseBottom + insets.getSystemWindowInsetBottom());
            // Consumed here, so no view inside the content pads for the bars a second time.
            return insets.consumeSystemWindowInsets();
        });
        root.requestApplyInsets();
    }
}
