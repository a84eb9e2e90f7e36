/*
 * Shows the channels of one state picked on the state screen, marks which ones are favorites, and
 * lets the user toggle a favorite or open the player for an available channel. onCreate reads the
 * state code and name extras. loadChannels checks for a real session and a state, then fetches the
 * channel list. loadFavoriteStateAndRender next fetches favorites, and only after that does
 * renderChannels build one card per channel. favoriteKeys is the state shared by render,
 * isFavorite and toggleFavorite.
 */
package org.soldetor.player.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.soldetor.player.R;
import org.soldetor.player.api.ApiCallback;
import org.soldetor.player.api.SoldeTorApiClient;
import org.soldetor.player.model.CanonicalChannel;
import org.soldetor.player.util.AppPrefs;

public class BrowseChannelActivity extends Activity {
    /**
     * Keys for the extras that openPlayer puts on the player intent.
     */
    public static final String EXTRA_CANONICAL_CHANNEL_ID = "org.soldetor.player.CANONICAL_CHANNEL_ID";
    public static final String EXTRA_STATE_CODE = "org.soldetor.player.CANONICAL_STATE_CODE";
    public static final String EXTRA_CHANNEL_NUMBER = "org.soldetor.player.CANONICAL_CHANNEL_NUMBER";
    public static final String EXTRA_CHANNEL_NAME = "org.soldetor.player.CANONICAL_CHANNEL_NAME";

    private TextView browseChannelTitleTextView;
    private TextView browseChannelStatusTextView;
    private LinearLayout browseChannelListContainer;
    private Button refreshBrowseChannelsButton;
    private Button backFromBrowseChannelsButton;

    private String stateCode;
    private String stateName;
    /**
     * Holds keys built by favoriteKey. It is rebuilt from scratch on each favorites fetch and
     * changed one key at a time by each successful toggle.
     */
    private final Set<String> favoriteKeys = new HashSet<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browse_channel);
        SystemBarInsets.applyToContent(this);

        browseChannelTitleTextView = findViewById(R.id.browseChannelTitleTextView);
        browseChannelStatusTextView = findViewById(R.id.browseChannelStatusTextView);
        browseChannelListContainer = findViewById(R.id.browseChannelListContainer);
        refreshBrowseChannelsButton = findViewById(R.id.refreshBrowseChannelsButton);
        backFromBrowseChannelsButton = findViewById(R.id.backFromBrowseChannelsButton);

        // The code is trimmed and upper-cased, so " md " becomes "MD". A missing extra gives "",
        // which loadChannels reports as no state selected.
        stateCode = safe(getIntent().getStringExtra(BrowseStateActivity.EXTRA_STATE_CODE)).toUpperCase(Locale.US);
        stateName = safe(getIntent().getStringExtra(BrowseStateActivity.EXTRA_STATE_NAME));
        // Without a name, the title and status messages use the code instead.
        if (stateName.isEmpty()) {
            stateName = stateCode;
        }

        browseChannelTitleTextView.setText(stateName + " Channels");
        refreshBrowseChannelsButton.setOnClickListener(v -> loadChannels());
        backFromBrowseChannelsButton.setOnClickListener(v -> finish());
        AppNavigation.bind(this, AppNavigation.Tab.BROWSE);

        loadChannels();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads only when cards are already shown. While the first load from onCreate is still
        // pending the container is empty, so that load is not started twice.
        if (browseChannelListContainer != null && browseChannelListContainer.getChildCount() > 0) {
            loadChannels();
        }
    }

    private void loadChannels() {
        // Needs a stored session and non-mock mode. Otherwise it clears the list and returns
        // before any client is built.
        if (!AppPrefs.hasSessionMarker(this) || AppPrefs.isMockMode(this)) {
            browseChannelStatusTextView.setText("A real SoldeTor login is required to browse shared channels.");
            browseChannelListContainer.removeAllViews();
            return;
        }

        if (stateCode.isEmpty()) {
            browseChannelStatusTextView.setText("No state was selected.");
            browseChannelListContainer.removeAllViews();
            return;
        }

        browseChannelStatusTextView.setText("Loading " + stateName + " channels...");
        browseChannelListContainer.removeAllViews();
        // Refresh stays disabled until a callback re-enables it, so taps cannot start overlapping
        // loads.
        setControlsEnabled(false);

        // This client is reused for the favorites fetch and for every toggle made from the cards.
        SoldeTorApiClient client = new SoldeTorApiClient(
                AppPrefs.getServerUrl(this),
                AppPrefs.getSessionMarker(this)
        );

        client.fetchBrowseChannels(stateCode, new ApiCallback<List<CanonicalChannel>>() {
            @Override
            public void onSuccess(List<CanonicalChannel> value) {
                // A null or empty list never reaches renderChannels, so controls are re-enabled
                // here and stale favorite keys are dropped.
                if (value == null || value.isEmpty()) {
                    setControlsEnabled(true);
                    favoriteKeys.clear();
                    browseChannelListContainer.removeAllViews();
                    browseChannelStatusTextView.setText("No channels are available in " + stateName + ".");
                    return;
                }

                // Favorites are fetched only after the channel list arrives, so the cards are
                // drawn with their favorite state already known. Refresh stays disabled until
                // then.
                loadFavoriteStateAndRender(client, value);
            }

            @Override
            public void onError(String message) {
                setControlsEnabled(true);
                browseChannelListContainer.removeAllViews();
                browseChannelStatusTextView.setText("Could not load channels.\n" + message);
            }
        });
    }

    private void loadFavoriteStateAndRender(
            SoldeTorApiClient client,
            List<CanonicalChannel> channels
    ) {
        client.fetchFavorites(new ApiCallback<List<CanonicalChannel>>() {
            @Override
            public void onSuccess(List<CanonicalChannel> value) {
                // Clearing first makes favorites removed elsewhere disappear from this screen.
                favoriteKeys.clear();
                if (value != null) {
                    for (CanonicalChannel favorite : value) {
                        favoriteKeys.add(favoriteKey(favorite.canonicalChannelId, favorite.stateCode));
                    }
                }

                // An empty warning adds nothing to the status line.
                renderChannels(client, channels, "");
            }

            @Override
            public void onError(String message) {
                // Still show the channels, all marked as not favorite.
                favoriteKeys.clear();
                // The warning starts with a space so it reads as a separate sentence after the
                // count text.
                renderChannels(client, channels, " Favorite status could not be loaded.");
            }
        });
    }

    private void renderChannels(
            SoldeTorApiClient client,
            List<CanonicalChannel> channels,
            String warning
    ) {
        setControlsEnabled(true);
        int availableCount = 0;
        for (CanonicalChannel channel : channels) {
            if (channel.isAvailable()) {
                availableCount++;
            }
        }

        // For example, 5 channels with 3 available gives "3 of 5 channels available. Tap a channel
        // to watch." followed by any warning.
        browseChannelStatusTextView.setText(
                availableCount
                        + " of "
                        + channels.size()
                        + " channels available. Tap a channel to watch."
                        + (warning == null ? "" : warning)
        );

        browseChannelListContainer.removeAllViews();
        String serverUrl = AppPrefs.getServerUrl(this);

        for (CanonicalChannel channel : channels) {
            CanonicalChannelCardView card = new CanonicalChannelCardView(
                    this,
                    channel,
                    serverUrl
            );
            card.setFavorite(isFavorite(channel));

            // Unavailable channels stay listed and tappable but only show a status message.
            card.setOnChannelClickListener(view -> {
                if (channel.isAvailable()) {
                    openPlayer(channel);
                } else {
                    browseChannelStatusTextView.setText(
                            channel.displayLabel() + " is currently unavailable."
                    );
                }
            });
            card.setOnFavoriteClickListener(view ->
                    toggleFavorite(client, channel, card)
            );

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            // Leaves an 8 dp gap below each card.
            params.setMargins(0, 0, 0, dp(8));
            browseChannelListContainer.addView(card, params);
        }
    }

    private void toggleFavorite(
            SoldeTorApiClient client,
            CanonicalChannel channel,
            CanonicalChannelCardView card
    ) {
        // The requested state is the opposite of the last confirmed state in favoriteKeys, not of
        // what the card shows. The star is disabled during the request to block double toggles.
        boolean previousFavoriteState = isFavorite(channel);
        boolean nextFavoriteState = !previousFavoriteState;

        card.setFavoriteEnabled(false);
        browseChannelStatusTextView.setText(
                nextFavoriteState
                        ? "Adding " + channel.displayLabel() + " to Favorites..."
                        : "Removing " + channel.displayLabel() + " from Favorites..."
        );

        client.setFavorite(
                channel.canonicalChannelId,
                stateCode,
                nextFavoriteState,
                new ApiCallback<SoldeTorApiClient.FavoriteMutationResult>() {
                    @Override
                    public void onSuccess(SoldeTorApiClient.FavoriteMutationResult value) {
                        // Follows the server's value.favorite rather than the requested state, so
                        // the set and the card match what the server reports.
                        String key = favoriteKey(channel.canonicalChannelId, stateCode);
                        if (value.favorite) {
                            favoriteKeys.add(key);
                        } else {
                            favoriteKeys.remove(key);
                        }

                        card.setFavorite(value.favorite);
                        card.setFavoriteEnabled(true);
                        browseChannelStatusTextView.setText(
                                value.favorite
                                        ? channel.displayLabel() + " added to Favorites."
                                        : channel.displayLabel() + " removed from Favorites."
                        );
                    }

                    @Override
                    public void onError(String message) {
                        // favoriteKeys was not changed before the request, so only the card needs
                        // reverting.
                        card.setFavorite(previousFavoriteState);
                        card.setFavoriteEnabled(true);
                        browseChannelStatusTextView.setText(
                                "Could not update favorite.\n" + message
                        );
                    }
                }
        );
    }

    private boolean isFavorite(CanonicalChannel channel) {
        // Keys use this screen's stateCode, while fetched favorites are keyed by each favorite's
        // own stateCode, so a match needs both to agree after normalisation.
        return favoriteKeys.contains(favoriteKey(channel.canonicalChannelId, stateCode));
    }

    private String buildLabel(CanonicalChannel channel) {
        if (!channel.isAvailable()) {
            return channel.displayLabel() + " — Unavailable";
        }
        String count = channel.availableSourceCount == 1 ? "source" : "sources";
        return channel.displayLabel() + " — Available (" + channel.availableSourceCount + " " + count + ")";
    }

    private void openPlayer(CanonicalChannel channel) {
        // Channel details go under this class's own keys and again under the plain channel number
        // and name keys, with the mock flag set to false.
        Intent intent = new Intent(this, PlayerActivity.class);
        intent.putExtra(EXTRA_CANONICAL_CHANNEL_ID, channel.canonicalChannelId);
        intent.putExtra(EXTRA_STATE_CODE, stateCode);
        intent.putExtra(EXTRA_CHANNEL_NUMBER, channel.channelNumber);
        intent.putExtra(EXTRA_CHANNEL_NAME, channel.primaryName());

        intent.putExtra("org.soldetor.player.CHANNEL_NUMBER", channel.channelNumber);
        intent.putExtra("org.soldetor.player.CHANNEL_NAME", channel.primaryName());
        intent.putExtra("org.soldetor.player.CHANNEL_IS_MOCK", false);
        startActivity(intent);
    }

    private void setControlsEnabled(boolean enabled) {
        refreshBrowseChannelsButton.setEnabled(enabled);
        backFromBrowseChannelsButton.setEnabled(true);
    }

    /**
     * Case-folds both parts so lookups ignore case, e.g. id "Abc" and state "md" give "abc|MD".
     */
    private static String favoriteKey(String canonicalChannelId, String stateCode) {
        return safe(canonicalChannelId).toLowerCase(Locale.US)
                + "|"
                + safe(stateCode).toUpperCase(Locale.US);
    }

    /**
     * Maps null to "" and trims, so callers can call string methods on the result without a null
     * check.
     */
    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Converts dp to whole pixels for layout margins.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
