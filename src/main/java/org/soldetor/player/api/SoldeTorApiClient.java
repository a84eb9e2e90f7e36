/*
 * Wraps every SoldeTor endpoint behind one private path: a public method builds a JSON body or
 * query string, call() runs execute() on OkHttp's executor, a Parser turns the JSON reply into a
 * result object, and the outcome is posted to the main looper. All instances share one lazily
 * built OkHttpClient and a static cookie list, so a session cookie stored by login or a
 * remember-token resume is sent by every later client whose URL it matches. A 401 on a session
 * call goes to SessionRenewalCoordinator, which calls back into resumeBlocking, before a single
 * retry.
 */
package org.soldetor.player.api;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.soldetor.player.model.BrowseState;
import org.soldetor.player.model.CanonicalChannel;
import org.soldetor.player.model.Device;
import org.soldetor.player.model.DeviceChannel;

/**
 * Calls the SoldeTor API over HTTPS. The PHP session cookie lives only in memory, in one cookie jar
 * shared by every client. Callbacks run on the main thread; an error is one readable line that
 * starts with "HTTP <code>" when the server answered with an error status.
 */
public final class SoldeTorApiClient {
    private static final String LOGIN_PATH = "/api/v1/auth/login.php";
    private static final String REMEMBER_CREATE_PATH = "/api/v1/auth/remember/create.php";
    private static final String REMEMBER_RESUME_PATH = "/api/v1/auth/remember/resume.php";
    private static final String BROWSE_STATES_PATH = "/api/v1/browse/states.php";
    private static final String BROWSE_CHANNELS_PATH = "/api/v1/browse/channels.php";
    private static final String FAVORITES_LIST_PATH = "/api/v1/favorites/list.php";
    private static final String FAVORITES_SET_PATH = "/api/v1/favorites/set.php";
    private static final String DEVICES_LIST_PATH = "/api/v1/devices/list.php";
    private static final String DEVICE_CHANNELS_PATH = "/api/v1/devices/channels.php";
    private static final String REQUEST_SESSION_PATH = "/api/v1/stream/request-session.php";
    private static final String REQUEST_CANONICAL_SESSION_PATH = "/api/v1/stream/request-canonical-session.php";
    private static final String SIGNALING_SEND_PATH = "/api/v1/stream/signaling/send.php";
    private static final String SIGNALING_POLL_PATH = "/api/v1/stream/signaling/poll.php";
    private static final String STREAM_END_PATH = "/api/v1/stream/end.php";

    /** What the app stores as its session marker; the session itself is the in-memory cookie. */
    private static final String SESSION_MARKER = "php_session_cookie";
    private static final MediaType JSON_TYPE = MediaType.get("application/json; charset=utf-8");
    /**
     * Shared by all instances and guarded by synchronizing on the list itself;
     * clearInMemorySessionCookies empties it, so later calls carry no session cookie until a login
     * or resume stores a new one.
     */
    private static final List<Cookie> SESSION_COOKIES = new ArrayList<>();
    /**
     * Built once on first use by client() and never rebuilt, so its cookie jar stays bound to
     * SESSION_COOKIES.
     */
    private static OkHttpClient httpClient;

    private final String serverUrl;
    /**
     * Only its emptiness matters in this class: an empty marker disables the 401 renewal in
     * call().
     */
    private final String sessionMarker;

    public SoldeTorApiClient(String serverUrl, String sessionMarker) {
        String clean = serverUrl == null ? "" : serverUrl.trim();
        while (clean.endsWith("/")) clean = clean.substring(0, clean.length() - 1);
        // Trailing slashes are stripped, e.g. "  srv//  " becomes "srv", so appending a path that
        // starts with "/" never yields a double slash.
        this.serverUrl = clean;
        this.sessionMarker = sessionMarker == null ? "" : sessionMarker.trim();
    }

    public static void clearInMemorySessionCookies() {
        // Locks the same list the cookie jar uses, so a clear never interleaves with a save or
        // load on a worker thread.
        synchronized (SESSION_COOKIES) {
            SESSION_COOKIES.clear();
        }
    }

    public void login(String username, String password, ApiCallback<LoginResult> callback) {
        // The password goes only into the POST body; needsSession is false, so a 401 here is
        // reported as is instead of triggering a renewal.
        JSONObject body = body("username", username, "password", password);
        // If the reply omits username, the name the user typed is kept; the marker is always
        // SESSION_MARKER, whatever the server sends.
        call(LOGIN_PATH, body, false, json -> new LoginResult(
                serverUrl,
                json.optString("username", username),
                SESSION_MARKER,
                json.optString("display_name", "")), callback);
    }

    public void resumeRememberSession(String rememberToken, ApiCallback<RememberTokenResult> callback) {
        // needsSession is false, so a rejected token never loops back into renewal; a reply
        // without remember_token falls back to the token that was sent.
        call(REMEMBER_RESUME_PATH, body("remember_token", rememberToken), false,
                json -> rememberResult(json, rememberToken), callback);
    }

    public void createRememberToken(int days, ApiCallback<RememberTokenResult> callback) {
        // Needs the session; a reply without a non-blank remember_token fails as "Invalid server
        // response: remember_token missing" instead of yielding an empty token.
        call(REMEMBER_CREATE_PATH, body("days", days), true, json -> {
            if (json.optString("remember_token", "").trim().isEmpty()) {
                throw new JSONException("remember_token missing");
            }
            return rememberResult(json, "");
        }, callback);
    }

    public void fetchBrowseStates(ApiCallback<List<BrowseState>> callback) {
        // A null post body makes execute() send GET. A missing "states" array yields an empty
        // list, while a non-object element throws JSONException, which call() turns into an error.
        call(BROWSE_STATES_PATH, null, true, json -> {
            List<BrowseState> states = new ArrayList<>();
            JSONArray array = json.optJSONArray("states");
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject state = array.getJSONObject(i);
                states.add(new BrowseState(state.optString("code"), state.optString("name"),
                        state.optInt("channel_count"), state.optInt("available_channel_count")));
            }
            return states;
        }, callback);
    }

    public void fetchBrowseChannels(String stateCode, ApiCallback<List<CanonicalChannel>> callback) {
        // encode trims and percent-encodes the code, so " New York " is sent as
        // state_code=New%20York.
        call(BROWSE_CHANNELS_PATH + "?state_code=" + encode(stateCode), null, true,
                json -> channels(json.optJSONArray("channels")), callback);
    }

    public void fetchFavorites(ApiCallback<List<CanonicalChannel>> callback) {
        // Shares channels() with the browse list but reads the "favorites" array.
        call(FAVORITES_LIST_PATH, null, true, json -> channels(json.optJSONArray("favorites")), callback);
    }

    public void setFavorite(String canonicalChannelId, String stateCode, boolean favorite,
                            ApiCallback<FavoriteMutationResult> callback) {
        JSONObject body = body("canonical_channel_id", canonicalChannelId, "state_code", stateCode,
                "favorite", favorite);
        // getBoolean makes "favorite" mandatory: a reply without it fails as an invalid response,
        // so onSuccess only receives the state the server returned.
        call(FAVORITES_SET_PATH, body, true,
                json -> new FavoriteMutationResult(json.getBoolean("favorite")), callback);
    }

    public void fetchDevices(ApiCallback<List<Device>> callback) {
        // Missing string fields become "" and a missing channel_count becomes 0 through optString
        // and optInt.
        call(DEVICES_LIST_PATH, null, true, json -> {
            List<Device> devices = new ArrayList<>();
            JSONArray array = json.optJSONArray("devices");
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject device = array.getJSONObject(i);
                devices.add(new Device(device.optString("id"), device.optString("uuid"),
                        device.optString("name"), device.optString("status"), device.optInt("channel_count")));
            }
            return devices;
        }, callback);
    }

    public void fetchDeviceChannels(String deviceId, ApiCallback<List<DeviceChannel>> callback) {
        // Same query encoding as fetchBrowseChannels; a null deviceId is sent as an empty
        // device_id.
        call(DEVICE_CHANNELS_PATH + "?device_id=" + encode(deviceId), null, true, json -> {
            List<DeviceChannel> channels = new ArrayList<>();
            JSONArray array = json.optJSONArray("channels");
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject channel = array.getJSONObject(i);
                channels.add(new DeviceChannel(channel.optString("id"), channel.optString("uuid"),
                        channel.optString("number"), channel.optString("name"),
                        channel.optString("tvh_channel_uuid")));
            }
            return channels;
        }, callback);
    }

    /** Requests a WebRTC media session for one channel of one of the account's devices. */
    public void requestStreamSession(String deviceId, String channelId, ApiCallback<StreamSessionResult> callback) {
        requestStreamSession(deviceId, channelId, "webrtc", callback);
    }

    public void requestStreamSession(String deviceId, String channelId, String mode,
                                     ApiCallback<StreamSessionResult> callback) {
        // A null mode is sent as "" by body(), not left out.
        JSONObject body = body("device_id", deviceId, "channel_id", channelId, "requested_transport", mode);
        call(REQUEST_SESSION_PATH, body, true, StreamSessionResult::new, callback);
    }

    /**
     * The server picks the source device; sources used by the excluded sessions are skipped.
     */
    public void requestCanonicalStreamSession(String canonicalChannelId, String stateCode, String mode,
                                              List<String> excludeSessionUuids,
                                              ApiCallback<StreamSessionResult> callback) {
        // A null exclusion list is sent as an empty JSON array, so the key is always present.
        JSONObject body = body("canonical_channel_id", canonicalChannelId, "state_code", stateCode,
                "requested_transport", mode,
                "exclude_session_uuids", new JSONArray(excludeSessionUuids == null
                        ? new ArrayList<String>() : excludeSessionUuids));
        call(REQUEST_CANONICAL_SESSION_PATH, body, true, StreamSessionResult::new, callback);
    }

    public void sendOffer(String sessionUuid, String sdp, ApiCallback<SignalingSendResult> callback) {
        // The SDP is nested as a message_payload object {"type":"offer","sdp":...}, and
        // message_type repeats "offer" at the top level.
        JSONObject payload = body("type", "offer", "sdp", sdp);
        JSONObject body = body("stream_session_uuid", sessionUuid, "message_type", "offer",
                "message_payload", payload);
        call(SIGNALING_SEND_PATH, body, true, SignalingSendResult::new, callback);
    }

    public void pollSignaling(String sessionUuid, ApiCallback<SignalingPollResult> callback) {
        // A POST whose body carries only stream_session_uuid; messages come back in the order of
        // the reply's array.
        call(SIGNALING_POLL_PATH, body("stream_session_uuid", sessionUuid), true,
                SignalingPollResult::new, callback);
    }

    public void endStream(String sessionUuid, String reason, ApiCallback<StreamEndResult> callback) {
        // A null reason is sent as "".
        call(STREAM_END_PATH, body("stream_session_uuid", sessionUuid, "reason", reason), true,
                StreamEndResult::new, callback);
    }

    /** Used by SessionRenewalCoordinator on a worker thread; stores the new session cookie. */
    RememberTokenResult resumeBlocking(String rememberToken) throws ApiException {
        // Bypasses call(): it runs on the caller's thread, does no 401 renewal of its own and
        // throws ApiException to the coordinator instead of using a callback; the reply's cookie
        // is saved by the shared jar during execute().
        JSONObject json = execute(REMEMBER_RESUME_PATH, body("remember_token", rememberToken));
        return rememberResult(json, rememberToken);
    }

    /**
     * Lets parse code throw JSONException, which call() converts into an ApiException with code 0.
     */
    private interface Parser<T> {
        T parse(JSONObject json) throws JSONException;
    }

    /**
     * Runs the request on OkHttp's worker pool. A call that needs the session and gets HTTP 401
     * is repeated once after SessionRenewalCoordinator renewed the session.
     */
    private <T> void call(String path, JSONObject postBody, boolean needsSession, Parser<T> parser,
                          ApiCallback<T> callback) {
        // client() runs before the executor is fetched, so the first call also builds the shared
        // OkHttpClient.
        client().dispatcher().executorService().execute(() -> {
            try {
                JSONObject json;
                try {
                    json = execute(path, postBody);
                } catch (ApiException error) {
                    // Renewal is tried only for HTTP 401 on a call that needs the session and has
                    // a marker, and only if renewSession returns true; otherwise the original
                    // error propagates.
                    if (error.httpCode != 401 || !needsSession || sessionMarker.isEmpty()
                            || !SessionRenewalCoordinator.renewSession(this)) {
                        throw error;
                    }
                    // The retry is a single plain execute(): a second 401 or any other failure
                    // goes straight to onError with no further renewal.
                    json = execute(path, postBody);
                }
                T value;
                try {
                    value = parser.parse(json);
                } catch (JSONException error) {
                    // Code 0 marks a failure that is not an HTTP status, so it can never trigger
                    // renewal.
                    throw new ApiException(0, "Invalid server response: " + error.getMessage());
                }
                // Each post makes a new Handler on the main looper, which is where callbacks run;
                // value is captured by the lambda.
                new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(value));
            } catch (ApiException error) {
                new Handler(Looper.getMainLooper()).post(() -> callback.onError(error.getMessage()));
            }
        });
    }

    /** A null body sends GET, otherwise the body is POSTed as JSON. */
    private JSONObject execute(String path, JSONObject postBody) throws ApiException {
        // With serverUrl "srv", HttpUrl.parse gets "srv/api/..." and returns null because there is
        // no http or https scheme; an empty serverUrl fails the same way.
        HttpUrl url = HttpUrl.parse(serverUrl + path);
        if (url == null) {
            throw new ApiException(0, "Invalid server URL: " + serverUrl);
        }
        Request.Builder builder = new Request.Builder().url(url).header("Accept", "application/json");
        if (postBody == null) {
            builder.get();
        } else {
            builder.post(RequestBody.create(postBody.toString(), JSON_TYPE));
        }
        // try-with-resources closes the response on every path, including when an ApiException is
        // thrown inside the block.
        try (Response response = client().newCall(builder.build()).execute()) {
            // The body is read before the status check so that an error reply can supply its own
            // detail.
            String text = response.body() == null ? "" : response.body().string();
            JSONObject json = parseObject(text);
            if (!response.isSuccessful()) {
                // Detail order: the JSON "error" field, then the trimmed raw body, then the HTTP
                // reason phrase. E.g. a 403 with {"error":"forbidden"} gives "HTTP 403:
                // forbidden", and a 500 with an empty body and empty reason gives just "HTTP 500".
                String detail = json != null ? json.optString("error", "") : "";
                if (detail.isEmpty()) {
                    detail = text.trim().isEmpty() ? response.message() : text.trim();
                }
                throw new ApiException(response.code(), "HTTP " + response.code()
                        + (detail.isEmpty() ? "" : ": " + detail));
            }
            if (json == null) {
                throw new ApiException(0, "Invalid server response: not a JSON object.");
            }
            // An absent "ok" counts as success; "ok": false on a 2xx reply becomes "Server error:
            // ..." with code 0.
            if (!json.optBoolean("ok", true)) {
                throw new ApiException(0, "Server error: " + json.optString("error", "request refused"));
            }
            return json;
        } catch (IOException error) {
            String message = error.getMessage();
            // An IOException without a message is named by its class, e.g. "Network error:
            // SocketTimeoutException".
            throw new ApiException(0, "Network error: "
                    + (message == null || message.isEmpty() ? error.getClass().getSimpleName() : message));
        }
    }

    /**
     * Synchronized on the class so two first calls on different threads cannot build two clients
     * with separate cookie jars.
     */
    private static synchronized OkHttpClient client() {
        if (httpClient == null) {
            httpClient = new OkHttpClient.Builder().cookieJar(new CookieJar() {
                @Override
                public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                    synchronized (SESSION_COOKIES) {
                        for (Cookie cookie : cookies) {
                            // A new cookie replaces any stored one with the same name, domain and
                            // path, so a renewed session id overwrites the old one instead of both
                            // being sent.
                            SESSION_COOKIES.removeIf(old -> old.name().equals(cookie.name())
                                    && old.domain().equals(cookie.domain()) && old.path().equals(cookie.path()));
                            // A cookie already expired is the server deleting it.
                            if (cookie.expiresAt() > System.currentTimeMillis()) {
                                SESSION_COOKIES.add(cookie);
                            }
                        }
                    }
                }

                @Override
                public List<Cookie> loadForRequest(HttpUrl url) {
                    List<Cookie> matching = new ArrayList<>();
                    synchronized (SESSION_COOKIES) {
                        long now = System.currentTimeMillis();
                        // Expired cookies are pruned on every load, so an expired session cookie
                        // stops being sent without further action.
                        SESSION_COOKIES.removeIf(cookie -> cookie.expiresAt() <= now);
                        for (Cookie cookie : SESSION_COOKIES) {
                            // Cookie.matches checks the cookie's domain, path and secure flag
                            // against the request URL.
                            if (cookie.matches(url)) matching.add(cookie);
                        }
                    }
                    // A fresh list is returned so OkHttp never iterates SESSION_COOKIES outside
                    // the lock.
                    return matching;
                }
            }).build();
        }
        return httpClient;
    }

    /**
     * Null for any text that is not a JSON object, including an empty body or a JSON array;
     * execute() decides whether that is an error.
     */
    private static JSONObject parseObject(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException notJson) {
            return null;
        }
    }

    /**
     * Keys sit at even indexes and values at the following odd ones, e.g. body("a", 1, "b", null)
     * gives {"a":1,"b":""}; a trailing key with no value is skipped, and every key must be a
     * String or the cast throws.
     */
    private static JSONObject body(Object... keysAndValues) {
        JSONObject body = new JSONObject();
        try {
            for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
                Object value = keysAndValues[i + 1];
                body.put((String) keysAndValues[i], value == null ? "" : value);
            }
        } catch (JSONException impossible) {
            // JSONObject.put throws only for a null key or a NaN or infinite number.
            throw new IllegalStateException(impossible);
        }
        return body;
    }

    /**
     * Trims before encoding; a null value encodes as an empty string.
     */
    private static String encode(String value) {
        return Uri.encode(value == null ? "" : value.trim());
    }

    private static RememberTokenResult rememberResult(JSONObject json, String fallbackToken) {
        // Only the token is trimmed; expires_at and the names pass through as sent, with the
        // RememberTokenResult constructor replacing only null.
        return new RememberTokenResult(json.optString("remember_token", fallbackToken).trim(),
                json.optString("expires_at", ""), json.optString("username", ""),
                json.optString("display_name", ""));
    }

    /**
     * Each element must be an object (getJSONObject throws otherwise), but every field inside is
     * optional: missing strings become "", a missing available_source_count becomes 0, and a
     * missing guide or logo yields empty parts.
     */
    private static List<CanonicalChannel> channels(JSONArray array) throws JSONException {
        List<CanonicalChannel> channels = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject channel = array.getJSONObject(i);
            JSONObject guide = channel.optJSONObject("guide");
            JSONObject logo = channel.optJSONObject("logo");
            channels.add(new CanonicalChannel(
                    channel.optString("canonical_channel_id"),
                    channel.optString("state_code"),
                    channel.optString("channel_number"),
                    channel.optString("name"),
                    channel.optString("call_sign"),
                    channel.optInt("available_source_count"),
                    channel.optBoolean("favorite"),
                    new CanonicalChannel.GuideInfo(
                            program(guide == null ? null : guide.optJSONObject("now")),
                            program(guide == null ? null : guide.optJSONObject("next"))),
                    new CanonicalChannel.LogoInfo(logo == null ? "" : logo.optString("public_path"))));
        }
        return channels;
    }

    /**
     * Null input stays null, which GuideInfo reads as no program.
     */
    private static CanonicalChannel.Program program(JSONObject program) {
        if (program == null) {
            return null;
        }
        return new CanonicalChannel.Program(program.optString("title"), program.optString("description"),
                program.optString("start_utc"), program.optString("end_utc"));
    }

    /**
     * httpCode holds the status only for error replies in execute(); every other failure uses 0.
     */
    static final class ApiException extends Exception {
        final int httpCode;

        ApiException(int httpCode, String message) {
            super(message);
            this.httpCode = httpCode;
        }
    }

    public static final class FavoriteMutationResult {
        public final boolean favorite;

        FavoriteMutationResult(boolean favorite) {
            this.favorite = favorite;
        }
    }

    /**
     * stream_session_uuid is the one mandatory field: getString throws if it is missing and the
     * whole request fails; every other field has a default.
     */
    public static final class StreamSessionResult {
        public final String streamSessionUuid;
        public final String streamSessionId;
        public final String status;
        public final boolean tokenPresent;
        public final String expiresAt;
        public final int eligibleSourceCount;
        public final int remainingCandidateCount;
        public final int selectionAttempt;
        public final int excludedSourceCount;

        StreamSessionResult(JSONObject json) throws JSONException {
            streamSessionUuid = json.getString("stream_session_uuid").trim();
            streamSessionId = json.optString("stream_session_id", "");
            status = json.optString("status", "");
            // Only whether a stream_token came back is kept; the token value itself is not stored.
            tokenPresent = !json.optString("stream_token", "").isEmpty();
            expiresAt = json.optString("expires_at", "");
            eligibleSourceCount = json.optInt("eligible_source_count", 0);
            remainingCandidateCount = json.optInt("remaining_candidate_count", 0);
            selectionAttempt = json.optInt("selection_attempt", 0);
            excludedSourceCount = json.optInt("excluded_source_count", 0);
        }
    }

    public static final class SignalingSendResult {
        public final String signalingMessageUuid;
        public final int sequenceNumber;

        SignalingSendResult(JSONObject json) {
            signalingMessageUuid = json.optString("signaling_message_uuid", "");
            sequenceNumber = json.optInt("sequence_number", 0);
        }
    }

    public static final class SignalingPollResult {
        public final String sessionStatus;
        public final List<SignalingMessage> messages = new ArrayList<>();

        SignalingPollResult(JSONObject json) throws JSONException {
            sessionStatus = json.optString("session_status", "");
            // A missing "messages" array leaves the list empty; a non-object element fails the
            // whole poll.
            JSONArray array = json.optJSONArray("messages");
            for (int i = 0; array != null && i < array.length(); i++) {
                messages.add(new SignalingMessage(array.getJSONObject(i)));
            }
        }
    }

    public static final class SignalingMessage {
        public final String messageType;
        public final String signalingMessageUuid;
        public final JSONObject messagePayload;

        SignalingMessage(JSONObject json) {
            messageType = json.optString("message_type", "");
            signalingMessageUuid = json.optString("signaling_message_uuid", "");
            JSONObject payload = json.optJSONObject("message_payload");
            // A missing or non-object payload becomes an empty object, so readers never get null.
            messagePayload = payload == null ? new JSONObject() : payload;
        }
    }

    public static final class StreamEndResult {
        public final String previousStatus;
        public final String newStatus;
        public final boolean alreadyTerminal;

        /**
         * Every field defaults, so an empty reply parses to "", "" and false.
         */
        StreamEndResult(JSONObject json) {
            previousStatus = json.optString("previous_status", "");
            newStatus = json.optString("new_status", "");
            alreadyTerminal = json.optBoolean("already_terminal", false);
        }
    }
}
