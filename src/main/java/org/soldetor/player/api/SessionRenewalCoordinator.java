/*
 * Holds the application context and, when the API client meets a 401, turns the remember token
 * kept in SecureTokenStore into a fresh session cookie through resumeBlocking. configure must run
 * before any renewal: until then renewSession finds no context, treats the token as absent and
 * reports failure.
 */
package org.soldetor.player.api;

import android.content.Context;
import android.util.Log;

import org.soldetor.player.util.SecureTokenStore;

/**
 * Renews a PHP session that the server no longer knows, using the stored remember token. A client
 * asks for this once per call after an HTTP 401 and then repeats the call; without a stored token
 * nothing is renewed and the 401 reaches the screen.
 */
public final class SessionRenewalCoordinator {
    private static final String TAG = "SoldeTorAuth";
    private static Context appContext;

    private SessionRenewalCoordinator() {
    }

    public static synchronized void configure(Context context) {
        // A null context leaves any earlier context in place.
        if (context != null) {
            appContext = context.getApplicationContext();
        }
    }

    /**
     * Runs on a worker thread. Renewals are serialized, so concurrent 401s resume one after
     * another instead of racing on the cookie jar. The token itself is never logged.
     */
    static synchronized boolean renewSession(SoldeTorApiClient client) {
        String token = appContext == null ? "" : SecureTokenStore.loadRememberToken(appContext);
        if (token.isEmpty()) {
            Log.i(TAG, "session_renewal_skipped token_present=false");
            return false;
        }
        try {
            // Any ApiException here, including a 401 from the resume call itself, returns false,
            // so the caller rethrows its original error.
            client.resumeBlocking(token);
            Log.i(TAG, "session_renewal_success");
            return true;
        } catch (SoldeTorApiClient.ApiException error) {
            Log.w(TAG, "session_renewal_failure http_code=" + error.httpCode);
            return false;
        }
    }
}
