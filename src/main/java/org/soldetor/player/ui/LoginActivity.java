/*
 * Signs a user in to a SoldeTor server, restores a saved stay-signed-in session, or switches the
 * app to mock mode, then opens the next screen and finishes itself. On creation it fills the form
 * from stored preferences and, when the policy allows, exchanges a securely stored remember token
 * for a session before the user types anything. A password login saves the API session. When stay
 * signed in is checked, it also requests a remember token, stores it, reads it back to verify it
 * and records its expiry. The password field is cleared after every server response and never
 * written to preferences.
 */
package org.soldetor.player.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.soldetor.player.R;
import org.soldetor.player.api.ApiCallback;
import org.soldetor.player.api.SoldeTorApiClient;
import org.soldetor.player.api.LoginResult;
import org.soldetor.player.api.RememberTokenResult;
import org.soldetor.player.api.SessionRenewalCoordinator;
import org.soldetor.player.util.AppPrefs;
import org.soldetor.player.util.RememberSessionPolicy;
import org.soldetor.player.util.SecureTokenStore;

public class LoginActivity extends Activity {
    /**
     * Lifetime requested for a remember token; the success message in enableRememberSession spells
     * out the same 31 days, so the two go together.
     */
    private static final int REMEMBER_DAYS = 31;
    /**
     * Auth log lines record flags and outcomes only; no token or password value is written.
     */
    private static final String AUTH_LOG_TAG = "SoldeTorAuth";

    private EditText serverUrlEditText;
    private EditText usernameEditText;
    private EditText passwordEditText;
    private CheckBox staySignedInCheckBox;
    private TextView loginStatusTextView;
    private Button loginButton;
    private Button mockButton;
    /**
     * True while a remember-token restore is in flight; loginToApi and continueWithMockData return
     * at once while it is set, and both restore callbacks reset it.
     */
    private boolean restoringSession = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called first, ahead of any client the restore at the end of onCreate may create.
        SessionRenewalCoordinator.configure(this);
        setContentView(R.layout.activity_login);

        serverUrlEditText = findViewById(R.id.serverUrlEditText);
        usernameEditText = findViewById(R.id.usernameEditText);
        passwordEditText = findViewById(R.id.passwordEditText);
        staySignedInCheckBox = findViewById(R.id.staySignedInCheckBox);
        loginStatusTextView = findViewById(R.id.loginStatusTextView);
        loginButton = findViewById(R.id.loginButton);
        mockButton = findViewById(R.id.mockButton);

        serverUrlEditText.setText(AppPrefs.getServerUrl(this));
        usernameEditText.setText(AppPrefs.getUsername(this));
        staySignedInCheckBox.setChecked(AppPrefs.isStaySignedIn(this));

        loginButton.setOnClickListener(view -> loginToApi());
        mockButton.setOnClickListener(view -> continueWithMockData());
        // The preference follows the checkbox directly, so each later setChecked in this class
        // that changes its state also writes the flag through this listener.
        staySignedInCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> AppPrefs.setStaySignedIn(this, isChecked));
        // Runs last, so the views and listeners it disables or updates already exist.
        tryRestoreRememberedSession();
    }

    private void tryRestoreRememberedSession() {
        boolean mockMode = AppPrefs.isMockMode(this);
        boolean staySignedInFlag = AppPrefs.isStaySignedIn(this);
        String rememberToken = SecureTokenStore.loadRememberToken(this);
        boolean tokenPresent = !TextUtils.isEmpty(rememberToken);
        // The policy is given only mock mode and the token; the stay flag is logged but not
        // consulted, so a stored token with the flag off still goes ahead.
        if (!RememberSessionPolicy.shouldAttemptRestore(mockMode, rememberToken)) {
            Log.i(AUTH_LOG_TAG, "remember_restore_skipped mock_mode=" + mockMode
                    + " token_present=" + tokenPresent
                    + " stay_flag=" + staySignedInFlag);
            return;
        }
        Log.i(AUTH_LOG_TAG, "remember_restore_start token_present=true stay_flag=" + staySignedInFlag);
        // A stored token with the flag off turns stay signed in back on and keeps the stored
        // expiry; setChecked also writes the flag through the listener.
        if (!AppPrefs.isStaySignedIn(this)) {
            AppPrefs.saveRememberMetadata(this, true, AppPrefs.getRememberExpiresAt(this));
            staySignedInCheckBox.setChecked(true);
        }
        restoringSession = true;
        setLoginEnabled(false);
        staySignedInCheckBox.setEnabled(false);
        loginStatusTextView.setText("Restoring your SoldeTor session securely. Password is not stored.");
        final String serverUrl = cleanServerUrl(AppPrefs.getServerUrl(this));
        // The client is given no session marker; only the remember token is passed to the request,
        // against the stored URL with trailing slashes removed.
        final SoldeTorApiClient client = new SoldeTorApiClient(serverUrl, "");
        client.resumeRememberSession(rememberToken, new ApiCallback<RememberTokenResult>() {
            @Override
            public void onSuccess(RememberTokenResult result) {
                // Empty fields from the server fall back: the username to the stored one, and the
                // display name to that username.
                String username = TextUtils.isEmpty(result.username) ? AppPrefs.getUsername(LoginActivity.this) : result.username;
                String displayName = TextUtils.isEmpty(result.displayName) ? username : result.displayName;
                AppPrefs.saveApiSession(LoginActivity.this, serverUrl, username, "php_session_cookie", displayName);
                AppPrefs.saveRememberMetadata(LoginActivity.this, true, result.expiresAt);
                restoringSession = false;
                Log.i(AUTH_LOG_TAG, "remember_restore_success");
                loginStatusTextView.setText("Session restored. Opening Browse Channels...");
                openMain(false);
            }

            @Override
            public void onError(String message) {
                // Every failure clears the saved API session and in-memory cookies. Only a failure
                // the policy calls terminal also deletes the token and remember metadata, so a
                // transient failure keeps them for a retry on a later launch.
                AppPrefs.clearApiSession(LoginActivity.this);
                SoldeTorApiClient.clearInMemorySessionCookies();
                boolean terminal = RememberSessionPolicy.isTerminalRestoreFailure(message);
                Log.w(AUTH_LOG_TAG, "remember_restore_failure terminal=" + terminal);
                if (terminal) {
                    SecureTokenStore.clearRememberToken(LoginActivity.this);
                    AppPrefs.clearRememberMetadata(LoginActivity.this);
                }
                restoringSession = false;
                // The checkbox mirrors whether the token was kept, and the listener writes the
                // same value to the stay flag.
                staySignedInCheckBox.setChecked(!terminal);
                staySignedInCheckBox.setEnabled(true);
                setLoginEnabled(true);
                if (terminal) {
                    loginStatusTextView.setText("Saved sign-in expired or was revoked. Please sign in again.\n\n"
                            + message + "\n\nYour password was not stored.");
                } else {
                    loginStatusTextView.setText("SoldeTor could not restore the saved session right now. "
                            + "Your secure stay-signed-in token was kept so the app can retry later.\n\n"
                            + message + "\n\nYou can retry by reopening the app or sign in normally. "
                            + "Your password was not stored.");
                }
            }
        });
    }

    private void loginToApi() {
        // Ignored during a restore so a manual login cannot overlap it.
        if (restoringSession) return;
        final String serverUrl = cleanServerUrl(text(serverUrlEditText));
        final String username = text(usernameEditText);
        // Unlike the other fields, the password is not trimmed, so leading or trailing spaces are
        // sent as typed.
        final String password = passwordEditText.getText() == null ? "" : passwordEditText.getText().toString();
        final boolean staySignedIn = staySignedInCheckBox.isChecked();

        if (TextUtils.isEmpty(serverUrl)) {
            loginStatusTextView.setText("Server URL is required.");
            return;
        }
        if (!serverUrl.startsWith("https://")) {
            loginStatusTextView.setText("SoldeTor API login requires an HTTPS server URL.");
            return;
        }
        if (TextUtils.isEmpty(username)) {
            loginStatusTextView.setText("Username is required.");
            return;
        }
        if (TextUtils.isEmpty(password)) {
            loginStatusTextView.setText("Password is required. It will not be stored.");
            return;
        }

        // The choice is stored before the request, so it persists whether or not the login
        // succeeds.
        AppPrefs.setStaySignedIn(this, staySignedIn);
        setLoginEnabled(false);
        staySignedInCheckBox.setEnabled(false);
        loginStatusTextView.setText("Signing in securely... Password will not be stored.");
        SoldeTorApiClient client = new SoldeTorApiClient(serverUrl, "");
        client.login(username, password, new ApiCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                passwordEditText.setText("");
                // The session is saved from the server's result, not the typed values, together
                // with the new session marker.
                AppPrefs.saveApiSession(LoginActivity.this, result.serverUrl, result.username, result.sessionMarker, result.userDisplayName);
                // Without stay signed in, any earlier token and remember metadata are removed so
                // no older saved sign-in outlives this choice.
                if (!staySignedIn) {
                    SecureTokenStore.clearRememberToken(LoginActivity.this);
                    AppPrefs.clearRememberMetadata(LoginActivity.this);
                    AppPrefs.setStaySignedIn(LoginActivity.this, false);
                    finishLogin("Signed in for this app session. Password cleared.");
                } else {
                    enableRememberSession(result);
                }
            }

            @Override
            public void onError(String message) {
                passwordEditText.setText("");
                // A failed login clears any stored session so the app is not left with a stale
                // marker.
                AppPrefs.clearApiSession(LoginActivity.this);
                loginStatusTextView.setText("API login failed.\n" + message + "\n\nPassword cleared. No stream started.");
                staySignedInCheckBox.setEnabled(true);
                setLoginEnabled(true);
            }
        });
    }

    private void enableRememberSession(LoginResult loginResult) {
        // The token request is authorised with the session marker just returned by the login.
        SoldeTorApiClient client = new SoldeTorApiClient(loginResult.serverUrl, loginResult.sessionMarker);
        client.createRememberToken(REMEMBER_DAYS, new ApiCallback<RememberTokenResult>() {
            @Override
            public void onSuccess(RememberTokenResult result) {
                boolean saved = SecureTokenStore.saveRememberToken(LoginActivity.this, result.rememberToken);
                // Read the token back to confirm secure storage actually persisted it.
                String storedToken = saved ? SecureTokenStore.loadRememberToken(LoginActivity.this) : "";
                // Verification compares the stored value with the trimmed returned token; a failed
                // save skips the read-back entirely.
                boolean verified = saved
                        && !TextUtils.isEmpty(storedToken)
                        && storedToken.equals(result.rememberToken.trim());
                Log.i(AUTH_LOG_TAG, "remember_token_persist_verified=" + verified);
                // An unverified token is treated as no token. The sign-in itself stands, but the
                // stay flag and checkbox are turned off.
                if (!verified) {
                    SecureTokenStore.clearRememberToken(LoginActivity.this);
                    AppPrefs.clearRememberMetadata(LoginActivity.this);
                    AppPrefs.setStaySignedIn(LoginActivity.this, false);
                    staySignedInCheckBox.setChecked(false);
                    finishLogin("Signed in, but Android secure storage could not verify the stay-signed-in token. "
                            + "You will need to sign in again after the app process ends.");
                    return;
                }
                // The expiry recorded is the one the server returned, not one computed from
                // REMEMBER_DAYS.
                AppPrefs.saveRememberMetadata(LoginActivity.this, true, result.expiresAt);
                finishLogin("Signed in. Stay signed in enabled for up to 31 days. Password cleared.");
            }

            @Override
            public void onError(String message) {
                // Same cleanup as an unverified token; the login session saved earlier remains in
                // place.
                SecureTokenStore.clearRememberToken(LoginActivity.this);
                AppPrefs.clearRememberMetadata(LoginActivity.this);
                AppPrefs.setStaySignedIn(LoginActivity.this, false);
                staySignedInCheckBox.setChecked(false);
                finishLogin("Signed in, but Stay signed in could not be enabled. This app session is still active.\n" + message);
            }
        });
    }

    /**
     * Controls are re-enabled before openMain, which then finishes this activity.
     */
    private void finishLogin(String status) {
        loginStatusTextView.setText(status);
        staySignedInCheckBox.setEnabled(true);
        setLoginEnabled(true);
        openMain(false);
    }

    /**
     * Mock mode needs a server URL but not HTTPS. It deletes the remember token, its metadata and
     * the in-memory cookies so that no real session stays active alongside it, then saves
     * placeholder credentials and sets the mock flag.
     */
    private void continueWithMockData() {
        if (restoringSession) return;
        String serverUrl = cleanServerUrl(text(serverUrlEditText));
        String username = text(usernameEditText);
        if (TextUtils.isEmpty(serverUrl)) {
            loginStatusTextView.setText("Server URL is required, even in mock mode.");
            return;
        }
        SecureTokenStore.clearRememberToken(this);
        AppPrefs.clearRememberMetadata(this);
        SoldeTorApiClient.clearInMemorySessionCookies();
        AppPrefs.saveLoginPlaceholders(this, serverUrl, username);
        AppPrefs.setMockMode(this, true);
        passwordEditText.setText("");
        loginStatusTextView.setText("Mock mode enabled. Password cleared. No server request was made.");
        openMain(true);
    }

    private void openMain(boolean mockMode) {
        // Mock sessions open HomeActivity and real ones BrowseStateActivity. CLEAR_TOP with
        // SINGLE_TOP reuses an existing instance in the task and drops the activities above it,
        // and finish removes the login screen from the back stack.
        Intent intent = new Intent(this, mockMode ? HomeActivity.class : BrowseStateActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * The checkbox is not covered here; each caller enables or disables it separately.
     */
    private void setLoginEnabled(boolean enabled) {
        loginButton.setEnabled(enabled);
        mockButton.setEnabled(enabled);
        serverUrlEditText.setEnabled(enabled);
        usernameEditText.setEnabled(enabled);
        passwordEditText.setEnabled(enabled);
    }

    private static String text(EditText editText) {
        return editText.getText() == null ? "" : editText.getText().toString().trim();
    }

    private static String cleanServerUrl(String value) {
        String clean = value == null ? "" : value.trim();
        while (clean.endsWith("/")) clean = clean.substring(0, clean.length() - 1);
        return clean;
    }
}
