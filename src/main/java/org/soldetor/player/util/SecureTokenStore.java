/*
 * Stores, reads and removes a single remember token under one key. All three methods open the same
 * private file through the application context. Tokens are trimmed both when saved and when
 * loaded, so callers get clean values.
 */
package org.soldetor.player.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the stay-signed-in remember token in its own app-private preferences file, apart from the
 * other settings. Writes use commit(), so a save reports true only once the token is on disk.
 */
public final class SecureTokenStore {
    private static final String FILE = "soldetor_secure_tokens";
    private static final String KEY_REMEMBER_TOKEN = "remember_token";

    private SecureTokenStore() {
    }

    /** A blank token is refused and reported as not saved. */
    public static boolean saveRememberToken(Context context, String token) {
        String clean = token == null ? "" : token.trim();
        if (clean.isEmpty()) {
            return false;
        }
        // commit returns false when the write fails, and the caller sees that as not saved.
        return prefs(context).edit().putString(KEY_REMEMBER_TOKEN, clean).commit();
    }

    /** Returns "" when no token is stored. */
    public static String loadRememberToken(Context context) {
        String token = prefs(context).getString(KEY_REMEMBER_TOKEN, "");
        return token == null ? "" : token.trim();
    }

    public static void clearRememberToken(Context context) {
        // Removal also uses commit, so the token is gone from disk before this returns, ahead of
        // sign-out starting the login screen.
        prefs(context).edit().remove(KEY_REMEMBER_TOKEN).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }
}
