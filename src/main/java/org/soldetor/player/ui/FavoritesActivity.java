/*
 * Shows the signed-in account's favorite channels as a list of cards, and reloads them each time
 * the screen resumes or the refresh button is tapped. A load first fetches the favorites. It then
 * takes the distinct state codes among them one request at a time, and replaces each favorite with
 * the matching browse-channel record from its state before rendering. The client created for a
 * load is passed down the whole chain, so card actions reuse it. Removing a favorite calls the
 * server and, on success, starts a fresh load.
 */
package org.soldetor.player.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.soldetor.player.R;
import org.soldetor.player.api.ApiCallback;
import org.soldetor.player.api.SoldeTorApiClient;
import org.soldetor.player.model.CanonicalChannel;
import org.soldetor.player.util.AppPrefs;

public class FavoritesActivity extends Activity {
    /**
     * These views are looked up once in onCreate; every load path writes its outcome into the
     * status text and rebuilds the container from empty.
     */
    private TextView favoritesStatusTextView;
    private LinearLayout favoritesListContainer;
    private Button refreshFavoritesButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorites);
        SystemBarInsets.applyToContent(this);

        favoritesStatusTextView = findViewById(R.id.favoritesStatusTextView);
        favoritesListContainer = findViewById(R.id.favoritesListContainer);
        refreshFavoritesButton = findViewById(R.id.refreshFavoritesButton);
        // A started load disables this button, and the empty, error and render paths each
        // re-enable it, so a second tap cannot overlap a running load.
        refreshFavoritesButton.setOnClickListener(view -> loadFavorites());

        AppNavigation.bind(this, AppNavigation.Tab.FAVORITES);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading here rather than in onCreate means that returning to this screen refetches the
        // list.
        loadFavorites();
    }

    private void loadFavorites() {
        // Mock mode or a missing session marker ends the load before any request is made; the
        // button is left as it was, since it is only disabled below this check.
        if (!AppPrefs.hasSessionMarker(this) || AppPrefs.isMockMode(this)) {
            favoritesStatusTextView.setText("A real SoldeTor login is required to use account Favorites.");
            favoritesListContainer.removeAllViews();
            return;
        }

        favoritesStatusTextView.setText("Loading Favorites...");
        favoritesListContainer.removeAllViews();
        refreshFavoritesButton.setEnabled(false);
        // A new client is built per load from the stored server URL and session marker, and it is
        // handed on to enrichment, rendering and removal so they all use the same session.
        final SoldeTorApiClient client = new SoldeTorApiClient(
                AppPrefs.getServerUrl(this),
                AppPrefs.getSessionMarker(this));
        client.fetchFavorites(new ApiCallback<List<CanonicalChannel>>() {
            @Override
            public void onSuccess(List<CanonicalChannel> channels) {
                // A null or empty result shows the empty message at once and skips enrichment
                // entirely.
                if (channels == null || channels.isEmpty()) {
                    refreshFavoritesButton.setEnabled(true);
                    favoritesListContainer.removeAllViews();
                    favoritesStatusTextView.setText("No favorites yet. In Browse, tap the star beside a channel to add it here.");
                    return;
                }
                enrichFavorites(client, channels);
            }

            @Override
            public void onError(String message) {
                refreshFavoritesButton.setEnabled(true);
                favoritesListContainer.removeAllViews();
                favoritesStatusTextView.setText("Could not load Favorites.\n" + message);
            }
        });
    }

    private void enrichFavorites(final SoldeTorApiClient client, final List<CanonicalChannel> favorites) {
        // The state codes come back trimmed, upper-cased, non-empty and in first-seen order.
        // displayChannels is a copy that stays aligned index by index with favorites, so merges
        // can replace entries by position while the original list keeps the state codes used for
        // matching.
        final List<String> stateCodes = uniqueStateCodes(favorites);
        final List<CanonicalChannel> displayChannels = new ArrayList<CanonicalChannel>(favorites);
        // With no usable state code there is nothing to look up, so the favorites are rendered as
        // fetched.
        if (stateCodes.isEmpty()) {
            renderFavorites(client, displayChannels);
            return;
        }
        enrichFavoritesForState(client, favorites, displayChannels, stateCodes, 0);
    }

    // Fetches browse data one state at a time; failures skip to the next state.
    private void enrichFavoritesForState(final SoldeTorApiClient client,
                                         final List<CanonicalChannel> originalFavorites,
                                         final List<CanonicalChannel> displayChannels,
                                         final List<String> stateCodes,
                                         final int stateIndex) {
        // Each callback below recurses with stateIndex + 1, so requests run strictly one after
        // another. Once the index passes the last code, the list is rendered with whatever merges
        // succeeded. Example: codes X and Y give a fetch for X, then a fetch for Y, then one
        // render.
        if (stateIndex >= stateCodes.size()) {
            renderFavorites(client, displayChannels);
            return;
        }
        final String stateCode = stateCodes.get(stateIndex);
        client.fetchBrowseChannels(stateCode, new ApiCallback<List<CanonicalChannel>>() {
            @Override
            public void onSuccess(List<CanonicalChannel> browseChannels) {
                // A null or empty browse result merges nothing but still advances, the same as an
                // error.
                if (browseChannels != null && !browseChannels.isEmpty()) {
                    mergeEnrichedChannels(originalFavorites, displayChannels, browseChannels, stateCode);
                }
                enrichFavoritesForState(client, originalFavorites, displayChannels, stateCodes, stateIndex + 1);
            }

            @Override
            public void onError(String message) {
                enrichFavoritesForState(client, originalFavorites, displayChannels, stateCodes, stateIndex + 1);
            }
        });
    }

    private void mergeEnrichedChannels(List<CanonicalChannel> originalFavorites,
                                       List<CanonicalChannel> displayChannels,
                                       List<CanonicalChannel> browseChannels,
                                       String stateCode) {
        // Browse channels are indexed by id, skipping nulls and empty ids; when an id appears
        // twice, the later channel wins.
        Map<String, CanonicalChannel> byId = new HashMap<String, CanonicalChannel>();
        for (CanonicalChannel browseChannel : browseChannels) {
            if (browseChannel != null && !browseChannel.canonicalChannelId.isEmpty()) {
                byId.put(browseChannel.canonicalChannelId, browseChannel);
            }
        }
        for (int index = 0; index < originalFavorites.size(); index++) {
            CanonicalChannel favorite = originalFavorites.get(index);
            // Only favorites whose state matches this request are considered, compared after
            // trimming and upper-casing. A favorite with state " ca" therefore matches request
            // code "CA", and a same-id channel from another state is never used.
            if (favorite == null || !sameState(favorite.stateCode, stateCode)) {
                continue;
            }
            CanonicalChannel enriched = byId.get(favorite.canonicalChannelId);
            if (enriched != null) {
                // The favorite is replaced at its own index, so the display list keeps the
                // original order and length; favorites with no match stay as fetched.
                displayChannels.set(index, enriched);
            }
        }
    }

    private void renderFavorites(final SoldeTorApiClient client, final List<CanonicalChannel> favorites) {
        refreshFavoritesButton.setEnabled(true);
        favoritesListContainer.removeAllViews();

        if (favorites == null || favorites.isEmpty()) {
            favoritesStatusTextView.setText("No favorites yet. In Browse, tap the star beside a channel to add it here.");
            return;
        }

        int available = 0;
        for (CanonicalChannel channel : favorites) {
            if (channel != null && channel.isAvailable()) {
                available++;
            }
        }
        // Example: three favorites with two available read "3 favorites, 2 available. Tap a
        // channel to watch."; exactly one favorite drops the trailing s.
        favoritesStatusTextView.setText(favorites.size() + " favorite"
                + (favorites.size() == 1 ? "" : "s") + ", " + available
                + " available. Tap a channel to watch.");

        String serverUrl = AppPrefs.getServerUrl(this);
        for (final CanonicalChannel favorite : favorites) {
            if (favorite == null) {
                continue;
            }
            // Every card starts with its star set, since everything listed is a favorite; the star
            // handler below only removes.
            final CanonicalChannelCardView view = new CanonicalChannelCardView(this, favorite, serverUrl);
            view.setFavorite(true);
            view.setOnChannelClickListener(clicked -> {
                // Availability is checked on the card's channel at tap time; an unavailable
                // channel only updates the status line.
                if (favorite.isAvailable()) {
                    openPlayer(favorite);
                } else {
                    favoritesStatusTextView.setText(favorite.displayLabel() + " is currently unavailable.");
                }
            });
            view.setOnFavoriteClickListener(clicked -> removeFavorite(client, favorite, view));

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Bottom margin of 8dp separates the cards, converted to pixels for this display.
            params.setMargins(0, 0, 0, dp(8));
            favoritesListContainer.addView(view, params);
        }
    }

    private void removeFavorite(final SoldeTorApiClient client,
                                final CanonicalChannel channel,
                                final CanonicalChannelCardView card) {
        // The star is disabled while the request runs, so repeated taps cannot send a second
        // removal.
        card.setFavoriteEnabled(false);
        favoritesStatusTextView.setText("Removing " + channel.displayLabel() + " from Favorites...");
        client.setFavorite(channel.canonicalChannelId, channel.stateCode, false,
                new ApiCallback<SoldeTorApiClient.FavoriteMutationResult>() {
            @Override
            public void onSuccess(SoldeTorApiClient.FavoriteMutationResult result) {
                // On success the whole list is reloaded, so the count, availability and enrichment
                // are all rebuilt from the server.
                loadFavorites();
            }

            @Override
            public void onError(String message) {
                // On failure the star is set back on and re-enabled, leaving the card as it was
                // before the tap.
                card.setFavorite(true);
                card.setFavoriteEnabled(true);
                favoritesStatusTextView.setText("Could not remove favorite.\n" + message);
            }
        });
    }

    private List<String> uniqueStateCodes(List<CanonicalChannel> favorites) {
        List<String> codes = new ArrayList<String>();
        for (CanonicalChannel channel : favorites) {
            if (channel == null) {
                continue;
            }
            // A null state code becomes empty and is skipped, so such favorites are never part of
            // any browse request.
            String code = channel.stateCode == null ? "" : channel.stateCode.trim().toUpperCase(Locale.US);
            if (!code.isEmpty() && !codes.contains(code)) {
                codes.add(code);
            }
        }
        return codes;
    }

    /**
     * Null, empty and blank codes all normalise to "" and so compare as equal to each other.
     */
    private boolean sameState(String first, String second) {
        String left = first == null ? "" : first.trim().toUpperCase(Locale.US);
        String right = second == null ? "" : second.trim().toUpperCase(Locale.US);
        return left.equals(right);
    }

    private void openPlayer(CanonicalChannel channel) {
        Intent intent = new Intent(this, PlayerActivity.class);
        // Number and primary name go under both the canonical and the plain keys, and the mock
        // flag is false, because this screen only lists favorites for a real login.
        intent.putExtra("org.soldetor.player.CANONICAL_CHANNEL_ID", channel.canonicalChannelId);
        intent.putExtra("org.soldetor.player.CANONICAL_STATE_CODE", channel.stateCode);
        intent.putExtra("org.soldetor.player.CANONICAL_CHANNEL_NUMBER", channel.channelNumber);
        intent.putExtra("org.soldetor.player.CANONICAL_CHANNEL_NAME", channel.primaryName());
        intent.putExtra("org.soldetor.player.CHANNEL_NUMBER", channel.channelNumber);
        intent.putExtra("org.soldetor.player.CHANNEL_NAME", channel.primaryName());
        intent.putExtra("org.soldetor.player.CHANNEL_IS_MOCK", false);
        startActivity(intent);
    }

    private int dp(int value) {
        // Converts dp to pixels with rounding; for example, 8 at density 2.75 gives 22.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
