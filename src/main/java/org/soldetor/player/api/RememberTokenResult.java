/*
 * Immutable result of creating or resuming a remember token, with null arguments turned into "".
 * expiresAt keeps the server's raw text, and on resume rememberToken falls back to the token sent.
 */
package org.soldetor.player.api;

public final class RememberTokenResult {
    public final String rememberToken;
    public final String expiresAt;
    public final String username;
    public final String displayName;

    public RememberTokenResult(String rememberToken, String expiresAt, String username, String displayName) {
        this.rememberToken = rememberToken == null ? "" : rememberToken;
        this.expiresAt = expiresAt == null ? "" : expiresAt;
        this.username = username == null ? "" : username;
        this.displayName = displayName == null ? "" : displayName;
    }
}
