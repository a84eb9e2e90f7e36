/*
 * Writes the saved account values and flags into one text view, and handles sign-out. onResume
 * calls renderSettings, so each return to the tab shows the current preferences. signOut clears
 * the saved state in a fixed order, then restarts the task at the login screen and finishes this
 * screen.
 */
package org.soldetor.player.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.TextView;

import org.soldetor.player.R;
import org.soldetor.player.api.SoldeTorApiClient;
import org.soldetor.player.util.AppPrefs;
import org.soldetor.player.util.SecureTokenStore;

/**
 * Settings tab: shows the saved server, the signed-in user and the mock and stay-signed-in flags,
 * and signs out.
 */
public class SettingsActivity extends Activity {
    private TextView settingsInfoTextView;
    private Button signOutButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        SystemBarInsets.applyToContent(this);

        settingsInfoTextView = findViewById(R.id.settingsInfoTextView);
        signOutButton = findViewById(R.id.signOutButton);

        signOutButton.setOnClickListener(view -> signOut());

        AppNavigation.bind(this, AppNavigation.Tab.SETTINGS);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The nav bar reuses an existing instance, so the values are read again on every resume.
        renderSettings();
    }

    private void renderSettings() {
        String username = AppPrefs.getUsername(this);
        String displayName = AppPrefs.getUserDisplayName(this);
        String user;
        // getUserDisplayName falls back to the username, so an unset display name makes the two
        // equal and only the username is shown. For example, "Test Viewer" with "tester" gives
        // "Test Viewer (tester)", and both empty gives "(none)".
        if (TextUtils.isEmpty(displayName) || displayName.equals(username)) {
            user = TextUtils.isEmpty(username) ? "(none)" : username;
        } else {
            user = displayName + (TextUtils.isEmpty(username) ? "" : " (" + username + ")");
        }
        boolean staySignedIn = AppPrefs.isStaySignedIn(this);
        String expiresAt = AppPrefs.getRememberExpiresAt(this);

        settingsInfoTextView.setText(
                "Server: " + AppPrefs.getServerUrl(this) + "\n"
                        + "Signed in as: " + user + "\n"
                        + "Mock mode: " + (AppPrefs.isMockMode(this) ? "on" : "off") + "\n"
                        + "Stay signed in: " + (staySignedIn ? "on" : "off")
                        + (staySignedIn && !TextUtils.isEmpty(expiresAt) ? " (until " + expiresAt + ")" : "")
        );
    }

    /**
     * Drops the session, the remember token and its metadata, mock mode and the in-memory
     * cookies, so the next launch starts at a clean login.
     */
    private void signOut() {
        AppPrefs.clearApiSession(this);
        SecureTokenStore.clearRememberToken(this);
        AppPrefs.clearRememberMetadata(this);
        AppPrefs.setStaySignedIn(this, false);
        AppPrefs.setMockMode(this, false);
        // The client's in-memory cookies are not touched by the preference calls above, so they
        // are cleared here separately.
        SoldeTorApiClient.clearInMemorySessionCookies();

        Intent intent = new Intent(this, LoginActivity.class);
        // CLEAR_TASK together with NEW_TASK empties the back stack, so pressing Back on the login
        // screen cannot return to a signed-in screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
