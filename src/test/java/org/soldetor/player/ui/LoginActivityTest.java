package org.soldetor.player.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.soldetor.player.AppTestSupport.*;

import android.app.Application;
import android.widget.CheckBox;
import android.widget.TextView;

import java.time.Duration;
import java.time.Instant;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.soldetor.player.R;
import org.soldetor.player.api.SoldeTorApiClient;
import org.soldetor.player.util.AppPrefs;
import org.soldetor.player.util.SecureTokenStore;
import org.soldetor.standin.SoldeTorStandInServer;

/**
 * Sign in, stay signed in (token, restore, rejected and unreachable restores), session renewal and
 * mock mode, each run from LoginActivity against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SoldeTorStandInServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    @Test
    public void signInRefusesBadInputAndWrongPasswordThenOpensBrowseWithSessionSaved() throws Exception {
        server = startServer(baseData());
        String url = server.baseUrl();
        assertEquals("Server URL is required.", status(signIn(" ", USER, PASSWORD, false)));
        assertEquals("SoldeTor API login requires an HTTPS server URL.",
                status(signIn(url.replace("https://", "http://"), USER, PASSWORD, false)));
        assertEquals("Username is required.", status(signIn(url, " ", PASSWORD, false)));
        assertEquals("Password is required. It will not be stored.", status(signIn(url, USER, "", false)));

        LoginActivity wrong = signIn(url, USER, "not-the-password", false);
        waitUntil("refusal", () -> status(wrong).startsWith("API login failed."), 20_000);
        assertTrue(status(wrong), status(wrong).contains("HTTP 401: Invalid username or password."));
        assertEquals("", ((TextView) wrong.findViewById(R.id.passwordEditText)).getText().toString());
        assertNull(shadowOf(wrong).getNextStartedActivity());

        AppPrefs.setMockMode(app, true);
        LoginActivity login = signIn(url + "///", USER, PASSWORD, false);
        waitUntil("sign-in", () -> shadowOf(login).peekNextStartedActivity() != null, 20_000);
        BrowseStateActivity browse = openNext(login, BrowseStateActivity.class);
        waitUntil("states", () -> screenText(browse).contains("Maryland"), 20_000);
        assertEquals(url, AppPrefs.getServerUrl(app));
        assertEquals("Test Viewer", AppPrefs.getUserDisplayName(app));
        assertFalse(AppPrefs.isMockMode(app));
    }

    @Test
    public void staySignedInStoresTheTokenAndTheNextLaunchRestoresWithoutPassword() throws Exception {
        server = startServer(baseData());
        LoginActivity login = signIn(server.baseUrl(), USER, PASSWORD, true);
        waitUntil("sign-in", () -> shadowOf(login).peekNextStartedActivity() != null, 20_000);
        assertTrue(status(login), status(login).startsWith("Signed in. Stay signed in enabled for up to 31 days."));
        String token = SecureTokenStore.loadRememberToken(app);
        String expiresAt = AppPrefs.getRememberExpiresAt(app);
        long hoursLeft = Duration.between(Instant.now(), Instant.parse(expiresAt)).toHours();
        assertTrue(expiresAt, hoursLeft >= 31 * 24 - 1 && hoursLeft <= 31 * 24);
        assertFalse(token.isEmpty());
        assertTrue(AppPrefs.isStaySignedIn(app));

        // A new process: no cookie in memory, and the server has let its sessions go.
        SoldeTorApiClient.clearInMemorySessionCookies();
        server.forgetSessions();
        LoginActivity next = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitUntil("restore", () -> shadowOf(next).peekNextStartedActivity() != null, 20_000);
        assertEquals("Session restored. Opening Browse Channels...", status(next));
        BrowseStateActivity browse = openNext(next, BrowseStateActivity.class);
        waitUntil("states", () -> screenText(browse).contains("Maryland"), 20_000);
        assertEquals(token, SecureTokenStore.loadRememberToken(app));
        assertEquals(expiresAt, AppPrefs.getRememberExpiresAt(app));
    }

    @Test
    public void rejectedTokenIsDroppedWhileAnUnreachableServerKeepsIt() throws Exception {
        JSONObject data = baseData().put("rememberTokens", new JSONArray()
                .put(new JSONObject().put("token", "expired-token").put("username", USER).put("expiresInDays", -1))
                .put(new JSONObject().put("token", "good-token").put("username", USER)));
        server = startServer(data);
        AppPrefs.saveLoginPlaceholders(app, server.baseUrl(), USER);
        AppPrefs.saveRememberMetadata(app, true, "2000-01-01T00:00:00Z");
        SecureTokenStore.saveRememberToken(app, "expired-token");
        LoginActivity rejected = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitUntil("rejection", () -> status(rejected).startsWith("Saved sign-in expired or was revoked."), 20_000);
        assertTrue(status(rejected), status(rejected).contains("HTTP 401: Remember token has expired."));
        assertFalse(((CheckBox) rejected.findViewById(R.id.staySignedInCheckBox)).isChecked());
        assertEquals("", SecureTokenStore.loadRememberToken(app));
        assertEquals("", AppPrefs.getRememberExpiresAt(app));
        assertNull(shadowOf(rejected).getNextStartedActivity());

        SecureTokenStore.saveRememberToken(app, "good-token");
        server.stop();
        LoginActivity unreachable = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitUntil("failure", () -> status(unreachable).contains("could not restore the saved session right now"), 20_000);
        assertTrue(status(unreachable), status(unreachable).contains("Network error"));
        assertTrue(((CheckBox) unreachable.findViewById(R.id.staySignedInCheckBox)).isChecked());
        assertTrue(AppPrefs.isStaySignedIn(app));
        assertEquals("good-token", SecureTokenStore.loadRememberToken(app));
        assertNull(shadowOf(unreachable).getNextStartedActivity());
    }

    @Test
    public void forgottenSessionIsRenewedWithTheStoredTokenAndWithoutOneThe401ReachesTheScreen() throws Exception {
        server = startServer(baseData());
        BrowseStateActivity plain = signInToBrowse(server);
        server.forgetSessions();
        plain.findViewById(R.id.refreshBrowseStatesButton).performClick();
        waitUntil("refresh", () -> plain.findViewById(R.id.refreshBrowseStatesButton).isEnabled(), 20_000);
        assertEquals("Could not load states.\nHTTP 401: Not signed in, or the session expired. Sign in again.",
                ((TextView) plain.findViewById(R.id.browseStateStatusTextView)).getText().toString());

        LoginActivity login = signIn(server.baseUrl(), USER, PASSWORD, true);
        waitUntil("sign-in", () -> shadowOf(login).peekNextStartedActivity() != null, 20_000);
        BrowseStateActivity browse = openNext(login, BrowseStateActivity.class);
        waitUntil("states", () -> screenText(browse).contains("Maryland"), 20_000);
        server.forgetSessions();
        browse.findViewById(R.id.refreshBrowseStatesButton).performClick();
        waitUntil("refresh", () -> browse.findViewById(R.id.refreshBrowseStatesButton).isEnabled(), 20_000);
        assertEquals("Select a state.", ((TextView) browse.findViewById(R.id.browseStateStatusTextView)).getText().toString());
        assertTrue(screenText(browse).contains("Maryland"));
    }

    @Test
    public void mockClearsTheKeptTokenSetsMockModeAndOpensHome() throws Exception {
        server = startServer(baseData());
        LoginActivity first = signIn(server.baseUrl(), USER, PASSWORD, true);
        waitUntil("sign-in", () -> shadowOf(first).peekNextStartedActivity() != null, 20_000);
        assertFalse(SecureTokenStore.loadRememberToken(app).isEmpty());
        server.stop();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitUntil("restore attempt", () -> login.findViewById(R.id.mockButton).isEnabled(), 20_000);

        TextView url = login.findViewById(R.id.serverUrlEditText);
        String serverUrl = url.getText().toString();
        url.setText("");
        login.findViewById(R.id.mockButton).performClick();
        assertEquals("Server URL is required, even in mock mode.", status(login));
        url.setText(serverUrl);
        login.findViewById(R.id.mockButton).performClick();

        HomeActivity home = openNext(login, HomeActivity.class);
        assertTrue(screenText(home), screenText(home).contains("Mock mode is on. No server request is made."));
        assertEquals("Browse", home.findViewById(R.id.navBrowseButton).getContentDescription());
        assertEquals("Settings", home.findViewById(R.id.navSettingsButton).getContentDescription());
        assertTrue(AppPrefs.isMockMode(app));
        assertEquals("", SecureTokenStore.loadRememberToken(app));
        assertFalse(AppPrefs.isStaySignedIn(app));
        assertEquals("", AppPrefs.getRememberExpiresAt(app));
    }

    private static String status(LoginActivity login) {
        return ((TextView) login.findViewById(R.id.loginStatusTextView)).getText().toString();
    }
}
