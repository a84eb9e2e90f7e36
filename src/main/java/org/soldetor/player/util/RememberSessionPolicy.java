/*
 * Makes plain string and flag checks, with no Android state. shouldAttemptRestore allows a restore
 * only when mock mode is off and the token is not blank. isTerminalRestoreFailure classifies an
 * error message by its lowercase prefix and keywords.
 */
package org.soldetor.player.util;

import java.util.Locale;

/**
 * Decides when a saved remember token is used, and which restore failures mean the token itself is
 * no longer good (so it is dropped) as opposed to a failure worth retrying later.
 */
public final class RememberSessionPolicy {
    private RememberSessionPolicy() {
    }

    public static boolean shouldAttemptRestore(boolean mockMode, String rememberToken) {
        return !mockMode && rememberToken != null && !rememberToken.trim().isEmpty();
    }

    /**
     * True for the server's verdict on the token: HTTP 401 or 403, or its invalid, expired or
     * revoked token error. Transport failures (unreachable server, time-outs, HTTP 5xx) are not
     * terminal.
     */
    public static boolean isTerminalRestoreFailure(String message) {
        String normalized = message == null ? "" : message.trim().toLowerCase(Locale.US);
        if (normalized.startsWith("http 401") || normalized.startsWith("http 403")) {
            return true;
        }
        // Example: "HTTP 400 token expired" and "Server error: invalid token" are terminal. "HTTP
        // 400 bad request", "HTTP 500 timeout" and a null message are not.
        return (normalized.startsWith("http 4") || normalized.startsWith("server error"))
                && normalized.contains("token")
                && (normalized.contains("invalid") || normalized.contains("expired")
                || normalized.contains("revoked"));
    }
}
