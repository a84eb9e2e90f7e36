/*
 * Robolectric tests that sign in against a local SoldeTorStandInServer and drive the browse,
 * favorites, navigation and settings screens, checking both what the views show and what the
 * server holds afterwards. Each test starts its own server in the shared server field, and
 * stopServer tears it down after every test. Screens are read through viewText, which flattens a
 * view tree into the lines of its visible text, so expected strings list exactly what a user would
 * see. Server state is checked directly through answer, which turns an asynchronous
 * SoldeTorApiClient callback into a plain return value by polling until either callback fires.
 */
package org.soldetor.player.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.soldetor.player.AppTestSupport.*;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.soldetor.player.R;
import org.soldetor.player.api.ApiCallback;
import org.soldetor.player.api.SoldeTorApiClient;
import org.soldetor.player.model.CanonicalChannel;
import org.soldetor.player.util.AppPrefs;
import org.soldetor.player.util.SecureTokenStore;
import org.soldetor.standin.SoldeTorStandInServer;

/**
 * Browse states, browse channels, favorites, the bottom navigation and Settings, each run from
 * sign-in against the stand-in server; then the rules under them: favorite key matching, the
 * favorites enrichment merge and guide time parsing.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseActivitiesTest {
    /**
     * Set by each test that needs a server and left null by the guide-time test, which builds
     * cards without any network.
     */
    private SoldeTorStandInServer server;

    @After
    public void stopServer() {
        // The null check keeps teardown from failing for tests that never started a server or
        // failed before starting it.
        if (server != null) server.stop();
    }

    @Test
    public void browseStatesShowsCardsWithFlagOrCodeAndCountsRefreshesAndOpensAState() throws Exception {
        // The data object stays in a local variable because the running server answers from it, so
        // a later edit here changes what Refresh returns.
        JSONObject data = browseData();
        server = startServer(data);
        giveUsableNetwork();
        BrowseStateActivity browse = signInToBrowse(server);
        ViewGroup list = browse.findViewById(R.id.browseStateListContainer);
        assertEquals("Select a state.", text(browse, R.id.browseStateStatusTextView));
        // Cards appear in the order of the states array, not sorted by name.
        assertEquals(4, list.getChildCount());
        // Maryland has a flag drawable, so its code text is hidden and only the name shows; md-11
        // has no source, which makes it 1 of 2.
        assertEquals("Maryland\n1 of 2 channels available\n›\n", viewText(list.getChildAt(0)));
        // Virginia has no flag, so its code shows as text and the flag view is gone; when every
        // channel is available the count drops the "of" form.
        assertEquals("VA\nVirginia\n2 channels available\n›\n", viewText(list.getChildAt(1)));
        // A count of one uses the singular "channel".
        assertEquals("DE\nDelaware\n1 channel available\n›\n", viewText(list.getChildAt(2)));
        // Texas has no canonical channels, so it gets the empty-count wording but still gets a
        // card.
        assertEquals("TX\nTexas\nNo channels currently listed\n›\n", viewText(list.getChildAt(3)));
        // A card's first child is its header group, and the header's second child is the flag
        // image.
        ImageView marylandFlag = (ImageView) ((ViewGroup) ((ViewGroup) list.getChildAt(0)).getChildAt(0)).getChildAt(1);
        assertEquals(View.VISIBLE, marylandFlag.getVisibility());
        assertEquals(R.drawable.flag_md, shadowOf(marylandFlag.getDrawable()).getCreatedFromResId());
        ImageView virginiaFlag = (ImageView) ((ViewGroup) ((ViewGroup) list.getChildAt(1)).getChildAt(0)).getChildAt(1);
        assertEquals(View.GONE, virginiaFlag.getVisibility());

        // The stand-in reads the test's own objects, so device 2 going offline shows after Refresh.
        data.getJSONArray("devices").getJSONObject(1).put("status", "offline");
        browse.findViewById(R.id.refreshBrowseStatesButton).performClick();
        // Refresh is asynchronous, so the test waits for Virginia's text to change: with device 2
        // offline, both of its sources go down and it reads 0 of 2.
        waitUntil("refreshed states", () -> list.getChildCount() == 4
                && viewText(list.getChildAt(1)).contains("0 of 2 channels available"), 20_000);
        // Maryland's one available channel comes from device 1, so the outage on device 2 leaves
        // it unchanged.
        assertTrue(viewText(list.getChildAt(0)).contains("1 of 2 channels available"));

        list.getChildAt(0).performClick();
        BrowseChannelActivity channels = openNext(browse, BrowseChannelActivity.class);
        // The title is built from the state name taken from the tapped card.
        assertEquals("Maryland Channels", text(channels, R.id.browseChannelTitleTextView));
        ViewGroup channelList = channels.findViewById(R.id.browseChannelListContainer);
        waitUntil("Maryland channels", () -> channelList.getChildCount() == 2, 20_000);
    }

    @Test
    public void browseStatesWithNoneOfferedAndOnAServerError() throws Exception {
        // Empty states and channels give the account nothing to browse, which leads to the
        // empty-list message.
        server = startServer(baseData().put("states", new JSONArray()).put("canonicalChannels", new JSONArray()));
        giveUsableNetwork();
        LoginActivity login = signIn(server.baseUrl(), USER, PASSWORD, false);
        waitUntil("sign-in", () -> shadowOf(login).peekNextStartedActivity() != null, 20_000);
        BrowseStateActivity browse = openNext(login, BrowseStateActivity.class);
        waitUntil("empty states", () -> text(browse, R.id.browseStateStatusTextView)
                .equals("No shared-channel states are currently available to this account."), 20_000);

        // Once the server forgets its sessions, the app's session marker is rejected, and the next
        // call fails with HTTP 401.
        server.forgetSessions();
        browse.findViewById(R.id.refreshBrowseStatesButton).performClick();
        // This is checked right after the click, before any answer can arrive, so it proves the
        // button is disabled while a load is in flight.
        assertFalse(browse.findViewById(R.id.refreshBrowseStatesButton).isEnabled());
        waitUntil("state error", () -> text(browse, R.id.browseStateStatusTextView)
                .startsWith("Could not load states.\nHTTP 401"), 20_000);
        assertTrue(browse.findViewById(R.id.refreshBrowseStatesButton).isEnabled());
        // A failed load leaves no stale cards behind.
        assertEquals(0, ((ViewGroup) browse.findViewById(R.id.browseStateListContainer)).getChildCount());
    }

    @Test
    public void browseChannelsShowsLogoGuideAvailabilityTogglesFavoritesAndOpensThePlayer() throws Exception {
        // The account starts with md-2 as a favorite, so its star begins filled.
        server = startServer(browseData().put("favorites", new JSONObject().put(USER, new JSONArray().put("md-2"))));
        giveUsableNetwork();
        BrowseStateActivity browse = signInToBrowse(server);
        ((ViewGroup) browse.findViewById(R.id.browseStateListContainer)).getChildAt(0).performClick();
        BrowseChannelActivity channels = openNext(browse, BrowseChannelActivity.class);
        ViewGroup list = channels.findViewById(R.id.browseChannelListContainer);
        waitUntil("channels", () -> list.getChildCount() == 2, 20_000);
        // The status counts available channels against all of the state's channels: md-2 has a
        // source, md-11 has none.
        assertEquals("1 of 2 channels available. Tap a channel to watch.", text(channels, R.id.browseChannelStatusTextView));
        // Channel cards follow the order of the canonicalChannels data, so md-2 comes before
        // md-11.
        ViewGroup two = (ViewGroup) list.getChildAt(0);
        ViewGroup eleven = (ViewGroup) list.getChildAt(1);
        ImageView logo = (ImageView) ((ViewGroup) two.getChildAt(0)).getChildAt(1);
        // The logo loads from logoPath in the background, so the image only becomes visible after
        // the fetch completes.
        waitUntil("logo", () -> logo.getVisibility() == View.VISIBLE, 20_000);
        assertNotNull(logo.getDrawable());
        // Times are matched loosely because this test leaves the default zone and locale alone;
        // exact formatting is checked in the guide-time test.
        String time = "\\d{1,2}:\\d{2} \\S+";
        // The card for 2.1 has a visible logo and so no number line; the card for 11.1 has no logo
        // and shows its number instead, plus an unavailable line. A filled star marks a favorite
        // and an empty star a channel that is not.
        assertTrue(viewText(two), viewText(two).matches("2\\.1 Two\nWTWO\nNOW  Evening News  •  until " + time
                + "\nNEXT  Late Movie  •  " + time + "\n★\n"));
        assertTrue(viewText(eleven), viewText(eleven).matches("11\\.1\n11\\.1 Eleven\nWELEVEN\nNOW  Evening News  •  until "
                + time + "\nNEXT  Late Movie  •  " + time + "\nCurrently unavailable\n☆\n"));

        // A card's third child is its star button.
        Button star = (Button) two.getChildAt(2);
        star.performClick();
        waitUntil("removed", () -> text(channels, R.id.browseChannelStatusTextView).equals("2.1 Two removed from Favorites."), 20_000);
        assertEquals("☆", star.getText().toString());
        // favoriteIds asks the server directly, which proves the toggle was saved on the server
        // and not only drawn on screen.
        assertEquals("", favoriteIds());
        star.performClick();
        waitUntil("added", () -> text(channels, R.id.browseChannelStatusTextView).equals("2.1 Two added to Favorites."), 20_000);
        assertEquals("★", star.getText().toString());
        assertEquals("md-2", favoriteIds());

        // Tapping an unavailable channel only sets a message, and no player is started.
        eleven.performClick();
        assertEquals("11.1 Eleven is currently unavailable.", text(channels, R.id.browseChannelStatusTextView));
        assertNull(shadowOf(channels).getNextStartedActivity());
        two.performClick();
        // getNextStartedActivity consumes the intent, so the earlier assertNull does not hide this
        // one.
        Intent intent = shadowOf(channels).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("md-2", intent.getStringExtra("org.soldetor.player.CANONICAL_CHANNEL_ID"));
        assertEquals("MD", intent.getStringExtra("org.soldetor.player.CANONICAL_STATE_CODE"));
        assertEquals("2.1", intent.getStringExtra("org.soldetor.player.CANONICAL_CHANNEL_NUMBER"));
        assertEquals("Two", intent.getStringExtra("org.soldetor.player.CANONICAL_CHANNEL_NAME"));
        // The plain channel number and name extras repeat the canonical ones for the player.
        assertEquals("2.1", intent.getStringExtra("org.soldetor.player.CHANNEL_NUMBER"));
        assertEquals("Two", intent.getStringExtra("org.soldetor.player.CHANNEL_NAME"));
        // The default passed here is true, so a false result proves the extra was set to false
        // rather than left out.
        assertFalse(intent.getBooleanExtra("org.soldetor.player.CHANNEL_IS_MOCK", true));

        server.forgetSessions();
        // With the session gone, the toggle request fails.
        star.performClick();
        waitUntil("favorite error", () -> text(channels, R.id.browseChannelStatusTextView)
                .startsWith("Could not update favorite.\nHTTP 401"), 20_000);
        // On failure the star keeps its saved state and is re-enabled, so the user can try again.
        assertEquals("★", star.getText().toString());
        assertTrue(star.isEnabled());
    }

    @Test
    public void favoritesListsTheAccountsChannelsAndTheStarRemovesThemUntilNoneAreLeft() throws Exception {
        // Two favorites in different states, both with sources on online devices.
        server = startServer(browseData().put("favorites", new JSONObject().put(USER, new JSONArray().put("md-2").put("va-5"))));
        giveUsableNetwork();
        BrowseStateActivity browse = signInToBrowse(server);
        browse.findViewById(R.id.navFavoritesButton).performClick();
        FavoritesActivity favorites = openNext(browse, FavoritesActivity.class);
        ViewGroup list = favorites.findViewById(R.id.favoritesListContainer);
        waitUntil("favorites", () -> list.getChildCount() == 2, 20_000);
        // The status reports how many favorites there are and how many of them are available.
        assertEquals("2 favorites, 2 available. Tap a channel to watch.", text(favorites, R.id.favoritesStatusTextView));
        assertTrue(viewText(list.getChildAt(0)).contains("2.1 Two\n"));
        assertTrue(viewText(list.getChildAt(1)).contains("5.1 Five\n"));

        // Tapping the Virginia favorite opens the player with that channel's own id and state
        // code.
        list.getChildAt(1).performClick();
        Intent intent = shadowOf(favorites).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("va-5", intent.getStringExtra("org.soldetor.player.CANONICAL_CHANNEL_ID"));
        assertEquals("VA", intent.getStringExtra("org.soldetor.player.CANONICAL_STATE_CODE"));

        ((ViewGroup) list.getChildAt(0)).getChildAt(2).performClick();
        waitUntil("one favorite", () -> text(favorites, R.id.favoritesStatusTextView).startsWith("1 favorite,"), 20_000);
        assertEquals(1, list.getChildCount());
        assertTrue(viewText(list.getChildAt(0)).contains("5.1 Five\n"));
        assertEquals("va-5", favoriteIds());
        ((ViewGroup) list.getChildAt(0)).getChildAt(2).performClick();
        // Removing the last favorite replaces the list with the empty-state hint.
        waitUntil("no favorites", () -> text(favorites, R.id.favoritesStatusTextView)
                .equals("No favorites yet. In Browse, tap the star beside a channel to add it here."), 20_000);
        assertEquals(0, list.getChildCount());
        assertEquals("", favoriteIds());
    }

    @Test
    public void bottomNavigationOpensEachTabStylesTheActiveOneAndIgnoresTheCurrentTab() throws Exception {
        server = startServer(baseData());
        giveUsableNetwork();
        Activity screen = signInToBrowse(server);
        assertActiveTab(screen, R.id.navBrowseButton);
        // Starting from Browse, each step moves to a different tab, and the last step returns to
        // Browse, so every tab is both opened and left.
        int[] tabs = {R.id.navFavoritesButton, R.id.navDevicesButton, R.id.navSettingsButton, R.id.navBrowseButton};
        List<Class<? extends Activity>> screens = List.of(
                FavoritesActivity.class, DeviceListActivity.class, SettingsActivity.class, BrowseStateActivity.class);
        for (int i = 0; i < tabs.length; i++) {
            screen.findViewById(tabs[i]).performClick();
            // peek leaves the intent in place so that openNext can still use it.
            Intent intent = shadowOf(screen).peekNextStartedActivity();
            // Tabs are opened with FLAG_ACTIVITY_CLEAR_TOP, which reuses an existing screen
            // instead of piling up copies of it.
            assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
            screen = openNext(screen, screens.get(i));
            assertActiveTab(screen, tabs[i]);
            // Tapping the tab that is already active must start nothing.
            screen.findViewById(tabs[i]).performClick();
            assertNull(shadowOf(screen).getNextStartedActivity());
        }
    }

    @Test
    public void settingsShowsTheAccountAndSignOutClearsSessionTokenAndMockMode() throws Exception {
        server = startServer(baseData());
        giveUsableNetwork();
        // Unlike the other sign-ins, this one passes true, and Settings then reports "Stay signed
        // in: on" with an expiry.
        LoginActivity login = signIn(server.baseUrl(), USER, PASSWORD, true);
        waitUntil("sign-in", () -> shadowOf(login).peekNextStartedActivity() != null, 20_000);
        BrowseStateActivity browse = openNext(login, BrowseStateActivity.class);
        browse.findViewById(R.id.navDevicesButton).performClick();
        DeviceListActivity devices = openNext(browse, DeviceListActivity.class);
        // Turning mock mode on here is what Settings later reports as "Mock mode: on".
        devices.findViewById(R.id.useMockDevicesButton).performClick();
        devices.findViewById(R.id.navSettingsButton).performClick();
        SettingsActivity settings = openNext(devices, SettingsActivity.class);
        String info = text(settings, R.id.settingsInfoTextView);
        assertTrue(info, info.matches("Server: " + server.baseUrl() + "\nSigned in as: Test Viewer \\(tester\\)\n"
                + "Mock mode: on\nStay signed in: on \\(until 20\\d\\d-.+\\)"));

        Context app = RuntimeEnvironment.getApplication();
        // The marker is saved before sign-out so the same session can be tried against the server
        // afterwards.
        String marker = AppPrefs.getSessionMarker(app);
        assertTrue(answer((ApiCallback<Object> callback) -> new SoldeTorApiClient(server.baseUrl(), marker)
                .fetchBrowseStates(cast(callback))) instanceof List);
        settings.findViewById(R.id.signOutButton).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertTrue(settings.isFinishing());
        // Sign-out clears the session marker, mock mode, the stay-signed-in choice, its expiry and
        // the stored remember token.
        assertFalse(AppPrefs.hasSessionMarker(app));
        assertFalse(AppPrefs.isMockMode(app));
        assertFalse(AppPrefs.isStaySignedIn(app));
        assertEquals("", AppPrefs.getRememberExpiresAt(app));
        assertEquals("", SecureTokenStore.loadRememberToken(app));
        Object after = answer((ApiCallback<Object> callback) -> new SoldeTorApiClient(server.baseUrl(), marker)
                .fetchBrowseStates(cast(callback)));
        // The old marker is now rejected, so sign-out also ended the session on the server and not
        // only on the device.
        assertTrue(String.valueOf(after), String.valueOf(after).startsWith("HTTP 401"));
    }

    @Test
    public void favoriteKeysIgnoreStateCodeCaseAndFavoritesTakeTheirStatesLastBrowseEntry() throws Exception {
        // md-2 is listed twice: the favorites answer carries the first entry, Maryland's browse list both.
        server = startServer(baseData()
                .put("states", new JSONArray().put(state("MD", "Maryland")).put(state("VA", "Virginia")))
                .put("canonicalChannels", new JSONArray()
                        .put(canonical("md-2", "md", "2.1", "Two Old"))
                        .put(canonical("va-5", "VA", "5.1", "Five", source("1", "12")))
                        .put(canonical("md-2", "md", "2.1", "Two", source("1", "11")))
                        .put(canonical("zz-9", "ZZ", "9.1", "Zed", source("1", "11"))))
                .put("favorites", new JSONObject().put(USER, new JSONArray().put("va-5").put("md-2").put("zz-9"))));
        giveUsableNetwork();
        BrowseStateActivity browse = signInToBrowse(server);
        ((ViewGroup) browse.findViewById(R.id.browseStateListContainer)).getChildAt(0).performClick();
        BrowseChannelActivity channels = openNext(browse, BrowseChannelActivity.class);
        ViewGroup channelList = channels.findViewById(R.id.browseChannelListContainer);
        waitUntil("channels", () -> channelList.getChildCount() == 2, 20_000);
        // md-2 was stored with the lowercase code "md", yet its card in Maryland still shows a
        // filled star, so favorites match state codes without regard to case.
        assertEquals("★", ((Button) ((ViewGroup) channelList.getChildAt(1)).getChildAt(2)).getText().toString());

        channels.findViewById(R.id.navFavoritesButton).performClick();
        FavoritesActivity favorites = openNext(channels, FavoritesActivity.class);
        ViewGroup list = favorites.findViewById(R.id.favoritesListContainer);
        // zz-9 belongs to a state the server does not offer, yet it still appears among the
        // favorites.
        waitUntil("favorites", () -> list.getChildCount() == 3, 20_000);
        // All three are available: md-2 takes its last browse entry, which has a source, not the
        // first entry, which has none.
        assertEquals("3 favorites, 3 available. Tap a channel to watch.", text(favorites, R.id.favoritesStatusTextView));
        // Favorites keep the order of the account's list, and each card without a logo shows its
        // number first.
        assertTrue(viewText(list.getChildAt(0)).startsWith("5.1\n5.1 Five\n"));
        // The name "Two" comes from the later entry, not "Two Old" from the first.
        assertTrue(viewText(list.getChildAt(1)).startsWith("2.1\n2.1 Two\n"));
        assertTrue(viewText(list.getChildAt(2)).startsWith("9.1\n9.1 Zed\n"));
    }

    @Test
    public void guideTimesParseIsoDatabaseAndZonelessFormsAndDropTheSuffixOtherwise() {
        // The default zone and locale are saved here and restored in the finally block, so
        // changing them cannot leak into other tests.
        TimeZone zone = TimeZone.getDefault();
        Locale locale = Locale.getDefault();
        // Fixing Eastern time and US formatting makes the times exact: 23:30 UTC in winter is 6:30
        // PM at UTC-5, and 04:05 UTC in summer is 12:05 AM at UTC-4.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        Locale.setDefault(Locale.US);
        try {
            // Forms with a Z, a space separator, fractional seconds and no zone all read as UTC
            // and give the same 6:30 PM. A time with no date, or text that does not parse, drops
            // the "until" part entirely.
            String[][] cases = {
                    {"2024-01-15T23:30:00Z", "NOW  News  •  until 6:30 PM"},
                    {"2024-01-15 23:30:00", "NOW  News  •  until 6:30 PM"},
                    {"2024-01-15 23:30:00.000000", "NOW  News  •  until 6:30 PM"},
                    {"2024-01-15T23:30:00.5", "NOW  News  •  until 6:30 PM"},
                    {"2024-07-04T04:05:00Z", "NOW  News  •  until 12:05 AM"},
                    {"23:30:00", "NOW  News"},
                    {"soon", "NOW  News"},
                    {"", "NOW  News"},
            };
            for (String[] guideCase : cases) {
                // The fourth argument is the time shown after "until"; the third, used for NEXT
                // below, is shown as that program's start.
                CanonicalChannel.Program now = new CanonicalChannel.Program("News", "", "", guideCase[0]);
                // The input is used as the failure message, so a failing case names itself.
                assertEquals(guideCase[0], guideCase[1] + "\n", guideLines(now, null));
            }
            CanonicalChannel.Program next = new CanonicalChannel.Program("Film", "", "2024-07-04 16:05:00", "");
            // A NOW program with an empty title falls back to "Program information unavailable";
            // the zoneless NEXT time at 16:05 UTC in summer becomes 12:05 PM.
            assertEquals("Program information unavailable\nNEXT  Film  •  12:05 PM\n",
                    guideLines(new CanonicalChannel.Program("", "", "", ""), next));
        } finally {
            TimeZone.setDefault(zone);
            Locale.setDefault(locale);
        }
    }

    /** Maryland: one available channel with a logo, one with no source; Virginia two, Delaware one, Texas none. */
    private static JSONObject browseData() throws Exception {
        // Device 2 is added online with three live channels, one for each Virginia and Delaware
        // source below.
        JSONObject data = baseData();
        data.getJSONArray("devices").put(device("2", "online", false, channel("21", "5.1", "Five", "live"),
                channel("22", "7.1", "Seven", "live"), channel("23", "12.1", "Twelve", "live")));
        return data
                .put("states", new JSONArray().put(state("MD", "Maryland")).put(state("VA", "Virginia"))
                        .put(state("DE", "Delaware")).put(state("TX", "Texas")))
                .put("canonicalChannels", new JSONArray()
                        .put(canonical("md-2", "MD", "2.1", "Two", source("1", "11")).put("logoPath", "/media/logos/md-2.png"))
                        .put(canonical("md-11", "MD", "11.1", "Eleven"))
                        .put(canonical("va-5", "VA", "5.1", "Five", source("2", "21")))
                        .put(canonical("va-7", "VA", "7.1", "Seven", source("2", "22")))
                        .put(canonical("de-12", "DE", "12.1", "Twelve", source("2", "23"))));
    }

    private static JSONObject state(String code, String name) throws Exception {
        return new JSONObject().put("code", code).put("name", name);
    }

    /** The guide lines of a card built for a channel with these programs. */
    private static String guideLines(CanonicalChannel.Program now, CanonicalChannel.Program next) {
        CanonicalChannel channel = new CanonicalChannel("x-1", "MD", "", "", "", 1, false,
                new CanonicalChannel.GuideInfo(now, next), null);
        // The card's second child holds the guide lines.
        ViewGroup card = new CanonicalChannelCardView(RuntimeEnvironment.getApplication(), channel, "");
        return viewText(card.getChildAt(1));
    }

    /** The ids of the account's favorites on the server, comma separated. */
    private String favoriteIds() {
        // This uses the app's current session marker, so it fails once the server has forgotten
        // its sessions.
        Object value = answer((ApiCallback<Object> callback) -> new SoldeTorApiClient(server.baseUrl(),
                AppPrefs.getSessionMarker(RuntimeEnvironment.getApplication())).fetchFavorites(cast(callback)));
        assertTrue(String.valueOf(value), value instanceof List);
        List<String> ids = new ArrayList<>();
        for (Object channel : (List<?>) value) ids.add(((CanonicalChannel) channel).canonicalChannelId);
        return String.join(",", ids);
    }

    /** The value of a client call, or its error text. */
    private static Object answer(Consumer<ApiCallback<Object>> request) {
        // A one-element array lets the anonymous callback store a result in a variable the method
        // can read.
        Object[] result = new Object[1];
        request.accept(new ApiCallback<Object>() {
            @Override
            public void onSuccess(Object value) {
                result[0] = value;
            }

            @Override
            public void onError(String message) {
                // Errors are stored in the same slot as String messages, so callers tell the two
                // outcomes apart by type: List on success, text on error.
                result[0] = message;
            }
        });
        // Either callback ends the wait; if neither fires in time, waitUntil is left to end the
        // test.
        waitUntil("server answer", () -> result[0] != null, 20_000);
        return result[0];
    }

    @SuppressWarnings("unchecked")
    private static <T> ApiCallback<T> cast(ApiCallback<Object> callback) {
        return (ApiCallback<T>) callback;
    }

    private static void assertActiveTab(Activity screen, int activeTab) {
        for (int tab : new int[] {R.id.navBrowseButton, R.id.navFavoritesButton, R.id.navDevicesButton, R.id.navSettingsButton}) {
            Button button = screen.findViewById(tab);
            // Only the active tab may be selected, and the button text serves as the failure
            // message.
            assertEquals(button.getText().toString(), tab == activeTab, button.isSelected());
            // The accessible label must end in ", selected" exactly when the button is the active
            // tab.
            assertEquals(tab == activeTab, button.getContentDescription().toString().endsWith(", selected"));
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The texts of the visible views under this one, one per line. */
    private static String viewText(View view) {
        // Hidden views drop out together with everything under them, which is how hidden flags,
        // logos and code texts vanish from the expected strings.
        if (view.getVisibility() != View.VISIBLE) return "";
        // Empty TextViews add no line, so blank fields leave no blank lines; children are then
        // visited depth first in layout order.
        String own = view instanceof TextView && ((TextView) view).length() > 0 ? ((TextView) view).getText() + "\n" : "";
        if (!(view instanceof ViewGroup)) return own;
        StringBuilder out = new StringBuilder(own);
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(viewText(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }
}
