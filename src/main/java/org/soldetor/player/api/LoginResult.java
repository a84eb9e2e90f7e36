/*
 * Immutable login outcome; every null argument becomes "", so readers never need a null check. The
 * client always fills sessionMarker with its fixed SESSION_MARKER, never a server value.
 */
package org.soldetor.player.api;

public final class LoginResult {
    public final String serverUrl;
    public final String username;
    public final String sessionMarker;
    public final String userDisplayName;

    public LoginResult(String serverUrl, String username, String sessionMarker, String userDisplayName) {
        this.serverUrl = serverUrl == null ? "" : serverUrl;
        this.username = username == null ? "" : username;
        this.sessionMarker = sessionMarker == null ? "" : sessionMarker;
        this.userDisplayName = userDisplayName == null ? "" : userDisplayName;
    }
}
