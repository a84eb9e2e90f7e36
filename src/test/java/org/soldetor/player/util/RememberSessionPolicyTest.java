/*
 * Checks RememberSessionPolicy's two static rules directly, with no server. The first decides
 * whether a stored token is worth trying at all. The second decides which error texts mean the
 * token itself was refused, as opposed to a passing network or server fault.
 */
package org.soldetor.player.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules that stay signed in rests on: when a saved token is tried, and which restore failures,
 * as SoldeTorApiClient words them, drop the token.
 */
@RunWith(RobolectricTestRunner.class)
public class RememberSessionPolicyTest {
    @Test
    public void restoreIsTriedOnlyOutsideMockModeWithANonBlankToken() {
        // Mock mode never restores, and null or whitespace-only tokens count as missing.
        assertTrue(RememberSessionPolicy.shouldAttemptRestore(false, "token"));
        assertFalse(RememberSessionPolicy.shouldAttemptRestore(true, "token"));
        assertFalse(RememberSessionPolicy.shouldAttemptRestore(false, null));
        assertFalse(RememberSessionPolicy.shouldAttemptRestore(false, "  "));
    }

    @Test
    public void onlyTheServersVerdictOnTheTokenIsTerminal() {
        // Terminal cases are 401 and 403 with or without text, a 400 naming an expired token, and
        // a server error calling the remember token invalid.
        assertTrue(RememberSessionPolicy.isTerminalRestoreFailure("HTTP 401: Remember token was revoked."));
        assertTrue(RememberSessionPolicy.isTerminalRestoreFailure("HTTP 401"));
        assertTrue(RememberSessionPolicy.isTerminalRestoreFailure("HTTP 403: Forbidden"));
        assertTrue(RememberSessionPolicy.isTerminalRestoreFailure("HTTP 400: Remember token has expired."));
        assertTrue(RememberSessionPolicy.isTerminalRestoreFailure("Server error: remember token is invalid"));

        assertFalse(RememberSessionPolicy.isTerminalRestoreFailure("Network error: Failed to connect to /127.0.0.1:1"));
        assertFalse(RememberSessionPolicy.isTerminalRestoreFailure("Network error: timeout"));
        // Naming "invalid" is not enough: a 500 about a token store, a 503, an unknown endpoint,
        // an unparsable reply and null all keep the token.
        assertFalse(RememberSessionPolicy.isTerminalRestoreFailure("HTTP 500: Internal error: token store invalid"));
        assertFalse(RememberSessionPolicy.isTerminalRestoreFailure("HTTP 503: Service Unavailable"));
        assertFalse(RememberSessionPolicy.isTerminalRestoreFailure("HTTP 404: Unknown endpoint: /api/v1/auth/remember/resume.php"));
        assertFalse(RememberSessionPolicy.isTerminalRestoreFailure("Server error: request refused"));
        assertFalse(RememberSessionPolicy.isTerminalRestoreFailure("Invalid server response: not a JSON object."));
        assertFalse(RememberSessionPolicy.isTerminalRestoreFailure(null));
    }
}
