/*
 * Wraps one app-private SharedPreferences file in typed getters and setters. Every string passes
 * through clean, so reads are trimmed and never null, and empty means unset. hasSessionMarker and
 * the screens' isEmpty checks rely on that. Writes use apply, so memory is updated at once and the
 * disk is written later. The session group, the login prefill and the remember metadata are each
 * written in a single edit, so their keys change together.
 */
package org.soldetor.player.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's saved settings: server, user, session marker, mock mode, stay-signed-in and the
 * remember token's expiry. The password and the remember token are never stored here.
 */
public final class AppPrefs {
    private static final String FILE = "soldetor_app_prefs";
    private static final String KEY_SERVER_URL = "server_url";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_DISPLAY_NAME = "user_display_name";
    private static final String KEY_SESSION_MARKER = "session_marker";
    private static final String KEY_MOCK_MODE = "mock_mode";
    private static final String KEY_STAY_SIGNED_IN = "stay_signed_in";
    private static final String KEY_REMEMBER_EXPIRES_AT = "remember_expires_at";

    private AppPrefs() {
    }

    public static String getServerUrl(Context context) {
        return string(context, KEY_SERVER_URL);
    }

    public static String getUsername(Context context) {
        return string(context, KEY_USERNAME);
    }

    /** Falls back to the username when no display name was saved. */
    public static String getUserDisplayName(Context context) {
        String displayName = string(context, KEY_DISPLAY_NAME);
        // An empty or whitespace-only display name falls back to the username. A non-empty one is
        // returned even when it equals the username.
        return displayName.isEmpty() ? getUsername(context) : displayName;
    }

    public static boolean isStaySignedIn(Context context) {
        return prefs(context).getBoolean(KEY_STAY_SIGNED_IN, false);
    }

    public static void setStaySignedIn(Context context, boolean staySignedIn) {
        prefs(context).edit().putBoolean(KEY_STAY_SIGNED_IN, staySignedIn).apply();
    }

    public static boolean isMockMode(Context context) {
        return prefs(context).getBoolean(KEY_MOCK_MODE, false);
    }

    public static void setMockMode(Context context, boolean mockMode) {
        prefs(context).edit().putBoolean(KEY_MOCK_MODE, mockMode).apply();
    }

    public static void saveRememberMetadata(Context context, boolean enabled, String expiresAt) {
        prefs(context).edit()
                .putBoolean(KEY_STAY_SIGNED_IN, enabled)
                .putString(KEY_REMEMBER_EXPIRES_AT, expiresAt == null ? "" : expiresAt.trim())
                .apply();
    }

    public static String getRememberExpiresAt(Context context) {
        return string(context, KEY_REMEMBER_EXPIRES_AT);
    }

    public static void clearRememberMetadata(Context context) {
        prefs(context).edit()
                .putBoolean(KEY_STAY_SIGNED_IN, false)
                .remove(KEY_REMEMBER_EXPIRES_AT)
                .apply();
    }

    /** Saving a real session also ends mock mode. */
    public static void saveApiSession(Context context, String serverUrl, String username, String sessionMarker,
                                      String displayName) {
        prefs(context).edit()
                .putString(KEY_SERVER_URL, clean(serverUrl))
                .putString(KEY_USERNAME, clean(username))
                .putString(KEY_SESSION_MARKER, clean(sessionMarker))
                .putString(KEY_DISPLAY_NAME, clean(displayName))
                .putBoolean(KEY_MOCK_MODE, false)
                .apply();
    }

    /** Drops the session; the server URL and username stay to prefill the login form. */
    public static void clearApiSession(Context context) {
        // Leaves stay-signed-in and the remember expiry as they are. Sign-out clears those
        // separately through clearRememberMetadata.
        prefs(context).edit()
                .remove(KEY_SESSION_MARKER)
                .remove(KEY_DISPLAY_NAME)
                .apply();
    }

    /**
     * Writes only the form fields and no session marker, so hasSessionMarker stays false and mock
     * mode is unchanged.
     */
    public static void saveLoginPlaceholders(Context context, String serverUrl, String username) {
        prefs(context).edit()
                .putString(KEY_SERVER_URL, clean(serverUrl))
                .putString(KEY_USERNAME, clean(username))
                .apply();
    }

    public static boolean hasSessionMarker(Context context) {
        // A whitespace-only marker counts as absent, because string trims it before the check.
        return !getSessionMarker(context).isEmpty();
    }

    public static String getSessionMarker(Context context) {
        return string(context, KEY_SESSION_MARKER);
    }

    private static SharedPreferences prefs(Context context) {
        // Every call goes through the application context, so all screens read and write the same
        // file whichever Activity is passed.
        return context.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    private static String string(Context context, String key) {
        return clean(prefs(context).getString(key, ""));
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}
