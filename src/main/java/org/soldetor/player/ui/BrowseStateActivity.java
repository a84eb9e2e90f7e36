/*
 * Lists the states that have shared channels for the signed-in account, one card per state.
 * Tapping a card opens BrowseChannelActivity with the state's code and display name. loadStates
 * runs from onCreate and from the refresh button. It checks for a real session, disables refresh,
 * fetches the states, then rebuilds the list in the callback.
 */
package org.soldetor.player.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import org.soldetor.player.R;
import org.soldetor.player.api.ApiCallback;
import org.soldetor.player.api.SoldeTorApiClient;
import org.soldetor.player.model.BrowseState;
import org.soldetor.player.util.AppPrefs;

public class BrowseStateActivity extends Activity {
    /**
     * BrowseChannelActivity reads these extras in its onCreate.
     */
    public static final String EXTRA_STATE_CODE = "org.soldetor.player.BROWSE_STATE_CODE";
    public static final String EXTRA_STATE_NAME = "org.soldetor.player.BROWSE_STATE_NAME";

    private TextView browseStateStatusTextView;
    private LinearLayout browseStateListContainer;
    private Button refreshBrowseStatesButton;
    private Button backFromBrowseStatesButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browse_state);
        SystemBarInsets.applyToContent(this);

        browseStateStatusTextView = findViewById(R.id.browseStateStatusTextView);
        browseStateListContainer = findViewById(R.id.browseStateListContainer);
        refreshBrowseStatesButton = findViewById(R.id.refreshBrowseStatesButton);
        backFromBrowseStatesButton = findViewById(R.id.backFromBrowseStatesButton);

        refreshBrowseStatesButton.setOnClickListener(v -> loadStates());
        backFromBrowseStatesButton.setOnClickListener(v -> finish());
        AppNavigation.bind(this, AppNavigation.Tab.BROWSE);
        loadStates();
    }

    private void loadStates() {
        // Without a stored session, or in mock mode, it clears the list and makes no request.
        if (!AppPrefs.hasSessionMarker(this) || AppPrefs.isMockMode(this)) {
            browseStateStatusTextView.setText("A real SoldeTor login is required to browse shared channels.");
            browseStateListContainer.removeAllViews();
            return;
        }

        browseStateStatusTextView.setText("Loading available states...");
        browseStateListContainer.removeAllViews();
        // Refresh stays disabled until a callback re-enables it.
        setControlsEnabled(false);

        SoldeTorApiClient client = new SoldeTorApiClient(
                AppPrefs.getServerUrl(this),
                AppPrefs.getSessionMarker(this)
        );

        client.fetchBrowseStates(new ApiCallback<List<BrowseState>>() {
            @Override
            public void onSuccess(List<BrowseState> value) {
                // Both outcomes start from re-enabled controls and an empty list, so a refresh
                // never duplicates cards.
                setControlsEnabled(true);
                browseStateListContainer.removeAllViews();

                if (value == null || value.isEmpty()) {
                    browseStateStatusTextView.setText("No shared-channel states are currently available to this account.");
                    return;
                }

                browseStateStatusTextView.setText("Select a state.");
                for (BrowseState state : value) {
                    BrowseStateCardView stateCard = new BrowseStateCardView(
                            BrowseStateActivity.this,
                            state
                    );
                    // Each lambda captures its own loop state, so every card opens the state it
                    // shows.
                    stateCard.setOnClickListener(v -> openState(state));

                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );
                    // Leaves a 10 dp gap below each card.
                    params.setMargins(0, 0, 0, dp(10));
                    browseStateListContainer.addView(stateCard, params);
                }
            }

            @Override
            public void onError(String message) {
                setControlsEnabled(true);
                browseStateListContainer.removeAllViews();
                browseStateStatusTextView.setText("Could not load states.\n" + message);
            }
        });
    }

    private void openState(BrowseState state) {
        Intent intent = new Intent(this, BrowseChannelActivity.class);
        // Passes the raw code; BrowseChannelActivity trims and upper-cases it.
        intent.putExtra(EXTRA_STATE_CODE, state.code);
        intent.putExtra(EXTRA_STATE_NAME, state.displayName());
        startActivity(intent);
    }

    private void setControlsEnabled(boolean enabled) {
        refreshBrowseStatesButton.setEnabled(enabled);
        backFromBrowseStatesButton.setEnabled(true);
    }

    /**
     * Converts dp to whole pixels for card margins.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
