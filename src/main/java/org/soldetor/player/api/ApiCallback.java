/*
 * Each request made through the client ends in exactly one call.
 */
package org.soldetor.player.api;

/**
 * Result of one SoldeTor API call, always delivered on the main thread.
 */
public interface ApiCallback<T> {
    void onSuccess(T value);

    void onError(String message);
}
