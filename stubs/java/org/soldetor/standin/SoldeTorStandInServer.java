/*
 * STAND-IN: the SoldeTor API server (the maker's PHP server that signs users in and commands the
 * source devices). This small working replacement runs here instead: HTTPS on 127.0.0.1 with the
 * certificate in stubs/localhost.p12, all state in memory, seeded from a data file
 * (stubs/standin-data.json) or from the JSONObject a test builds. It serves the /api/v1/... paths
 * the app calls: password login with a PHPSESSID cookie, remember tokens, browse states and
 * canonical channels (guide, logo, availability from the sources' device status), favorites,
 * devices and their channels, stream sessions with source selection and failover counts,
 * signaling, and session end. An app offer is handed to SourceDeviceStandIn (the Pi tuner
 * stand-in), whose answer or error the app then polls.
 */
package org.soldetor.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SoldeTorStandInServer {
    private static final String KEYSTORE_PASSWORD = "soldetor";
    private static final String SESSION_COOKIE = "PHPSESSID";
    private static final Set<String> TERMINAL_STATUSES = Set.of("ended", "failed", "expired", "cancelled");

    private final Object lock = new Object();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    private final Map<String, String> phpSessions = new HashMap<>();
    private final Map<String, RememberToken> rememberTokens = new HashMap<>();
    private final List<JSONObject> devices = new ArrayList<>();
    private final List<JSONObject> states = new ArrayList<>();
    private final List<JSONObject> canonicalChannels = new ArrayList<>();
    private final Map<String, Set<String>> favorites = new HashMap<>();
    private final Map<String, StreamSession> streamSessions = new HashMap<>();
    private int nextStreamSessionId = 1;
    private int nextSignalingMessageId = 1;

    private HttpsServer server;
    private ExecutorService executor;

    private SoldeTorStandInServer(JSONObject data) throws JSONException {
        JSONArray userArray = data.optJSONArray("users");
        for (int i = 0; userArray != null && i < userArray.length(); i++) {
            JSONObject user = userArray.getJSONObject(i);
            users.put(user.getString("username"), user);
        }
        addAll(devices, data.optJSONArray("devices"));
        addAll(states, data.optJSONArray("states"));
        addAll(canonicalChannels, data.optJSONArray("canonicalChannels"));
        JSONObject favoriteLists = data.optJSONObject("favorites");
        if (favoriteLists != null) {
            for (Iterator<String> names = favoriteLists.keys(); names.hasNext(); ) {
                String username = names.next();
                JSONArray ids = favoriteLists.getJSONArray(username);
                for (int i = 0; i < ids.length(); i++) favoritesOf(username).add(ids.getString(i));
            }
        }
        // Optional: tokens issued before the server started, e.g. expired (negative days) or revoked.
        JSONArray tokens = data.optJSONArray("rememberTokens");
        for (int i = 0; tokens != null && i < tokens.length(); i++) {
            JSONObject token = tokens.getJSONObject(i);
            rememberTokens.put(token.getString("token"), new RememberToken(token.getString("username"),
                    Instant.now().plus(token.optInt("expiresInDays", 31), ChronoUnit.DAYS),
                    token.optBoolean("revoked", false)));
        }
    }

    public static SoldeTorStandInServer start(File dataFile) throws Exception {
        return start(new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)));
    }

    public static SoldeTorStandInServer start(JSONObject data) throws Exception {
        SoldeTorStandInServer standIn = new SoldeTorStandInServer(data);
        KeyStore keyStore = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = new FileInputStream("stubs/localhost.p12")) {
            keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        // The TLS engine comes from the first provider that offers one: the JDK's on a plain JVM,
        // Conscrypt inside Robolectric (where the JDK's engine can't start with Conscrypt first).
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, KEYSTORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        standIn.server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        standIn.server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        standIn.executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "standin-api");
            thread.setDaemon(true);
            return thread;
        });
        standIn.server.setExecutor(standIn.executor);
        standIn.server.createContext("/", standIn::handle);
        standIn.server.start();
        return standIn;
    }

    public String baseUrl() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Forgets every PHP session, as a server does when sessions expire; remember tokens stay valid. */
    public void forgetSessions() {
        synchronized (lock) {
            phpSessions.clear();
        }
    }

    // ---- HTTP plumbing ----

    private static final class Refusal extends Exception {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if ("GET".equals(exchange.getRequestMethod()) && path.startsWith("/media/logos/")) {
                serveLogo(exchange, path);
                return;
            }
            int status = 200;
            JSONObject reply;
            try {
                JSONObject params = params(exchange);
                synchronized (lock) {
                    reply = route(path, params, exchange);
                }
                reply.put("ok", true);
            } catch (Refusal refusal) {
                status = refusal.status;
                reply = new JSONObject().put("ok", false).put("error", refusal.getMessage());
            }
            send(exchange, status, "application/json; charset=utf-8",
                    reply.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception error) {
            byte[] body = ("{\"ok\":false,\"error\":" + JSONObject.quote("Internal error: " + error) + "}")
                    .getBytes(StandardCharsets.UTF_8);
            send(exchange, 500, "application/json; charset=utf-8", body);
        } finally {
            exchange.close();
        }
    }

    private JSONObject route(String path, JSONObject params, HttpExchange exchange) throws Exception {
        switch (path) {
            case "/api/v1/auth/login.php": return login(params, exchange);
            case "/api/v1/auth/remember/create.php": return createRememberToken(params, exchange);
            case "/api/v1/auth/remember/resume.php": return resumeRememberToken(params, exchange);
            case "/api/v1/browse/states.php": return browseStates(exchange);
            case "/api/v1/browse/channels.php": return browseChannels(params, exchange);
            case "/api/v1/favorites/list.php": return listFavorites(exchange);
            case "/api/v1/favorites/set.php": return setFavorite(params, exchange);
            case "/api/v1/devices/list.php": return listDevices(exchange);
            case "/api/v1/devices/channels.php": return deviceChannels(params, exchange);
            case "/api/v1/stream/request-session.php": return requestSession(params, exchange);
            case "/api/v1/stream/request-canonical-session.php": return requestCanonicalSession(params, exchange);
            case "/api/v1/stream/signaling/send.php": return sendSignaling(params, exchange);
            case "/api/v1/stream/signaling/poll.php": return pollSignaling(params, exchange);
            case "/api/v1/stream/end.php": return endSession(params, exchange);
            default: throw new Refusal(404, "Unknown endpoint: " + path);
        }
    }

    /** Query parameters, overlaid by the JSON body of a POST. */
    private static JSONObject params(HttpExchange exchange) throws IOException, JSONException, Refusal {
        JSONObject params = new JSONObject();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int equals = pair.indexOf('=');
                String key = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
                String value = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
                params.put(key, value);
            }
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        if (!body.isEmpty()) {
            JSONObject json;
            try {
                json = new JSONObject(body);
            } catch (JSONException notJson) {
                throw new Refusal(400, "Request body must be a JSON object.");
            }
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                params.put(key, json.get(key));
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // ---- accounts ----

    private static final class RememberToken {
        final String username;
        final Instant expiresAt;
        final boolean revoked;

        RememberToken(String username, Instant expiresAt, boolean revoked) {
            this.username = username;
            this.expiresAt = expiresAt;
            this.revoked = revoked;
        }
    }

    private JSONObject login(JSONObject params, HttpExchange exchange) throws Exception {
        String username = params.optString("username").trim();
        JSONObject user = users.get(username);
        if (user == null || !user.optString("password").equals(params.optString("password"))) {
            throw new Refusal(401, "Invalid username or password.");
        }
        startPhpSession(exchange, username);
        return new JSONObject().put("username", username).put("display_name", user.optString("displayName"));
    }

    private JSONObject createRememberToken(JSONObject params, HttpExchange exchange) throws Exception {
        String username = requireUser(exchange);
        int days = params.optInt("days", 31);
        if (days < 1 || days > 31) {
            throw new Refusal(400, "Remember token days must be between 1 and 31.");
        }
        String token = randomHex(32);
        RememberToken remember = new RememberToken(username, Instant.now().plus(days, ChronoUnit.DAYS), false);
        rememberTokens.put(token, remember);
        return new JSONObject().put("remember_token", token).put("expires_at", iso(remember.expiresAt))
                .put("username", username).put("display_name", users.get(username).optString("displayName"));
    }

    private JSONObject resumeRememberToken(JSONObject params, HttpExchange exchange) throws Exception {
        RememberToken remember = rememberTokens.get(params.optString("remember_token").trim());
        if (remember == null || !users.containsKey(remember.username)) {
            throw new Refusal(401, "Remember token is invalid.");
        }
        if (remember.revoked) {
            throw new Refusal(401, "Remember token was revoked.");
        }
        if (!Instant.now().isBefore(remember.expiresAt)) {
            throw new Refusal(401, "Remember token has expired.");
        }
        startPhpSession(exchange, remember.username);
        return new JSONObject().put("expires_at", iso(remember.expiresAt)).put("username", remember.username)
                .put("display_name", users.get(remember.username).optString("displayName"));
    }

    private void startPhpSession(HttpExchange exchange, String username) {
        String sessionId = randomHex(16);
        phpSessions.put(sessionId, username);
        exchange.getResponseHeaders().add("Set-Cookie",
                SESSION_COOKIE + "=" + sessionId + "; Path=/; Secure; HttpOnly; SameSite=Lax");
    }

    private String requireUser(HttpExchange exchange) throws Refusal {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : header.split(";")) {
                String[] parts = cookie.trim().split("=", 2);
                if (parts.length == 2 && parts[0].equals(SESSION_COOKIE) && phpSessions.containsKey(parts[1])) {
                    return phpSessions.get(parts[1]);
                }
            }
        }
        throw new Refusal(401, "Not signed in, or the session expired. Sign in again.");
    }

    // ---- browse and favorites ----

    private JSONObject browseStates(HttpExchange exchange) throws Exception {
        requireUser(exchange);
        JSONArray list = new JSONArray();
        for (JSONObject state : states) {
            int count = 0;
            int available = 0;
            for (JSONObject channel : canonicalChannels) {
                if (channel.optString("stateCode").equalsIgnoreCase(state.optString("code"))) {
                    count++;
                    if (!onlineSources(channel).isEmpty()) available++;
                }
            }
            list.put(new JSONObject().put("code", state.optString("code")).put("name", state.optString("name"))
                    .put("channel_count", count).put("available_channel_count", available));
        }
        return new JSONObject().put("states", list);
    }

    private JSONObject browseChannels(JSONObject params, HttpExchange exchange) throws Exception {
        String username = requireUser(exchange);
        String stateCode = params.optString("state_code").trim().toUpperCase(Locale.US);
        if (findState(stateCode) == null) {
            throw new Refusal(404, "Unknown state: " + stateCode);
        }
        JSONArray list = new JSONArray();
        for (JSONObject channel : canonicalChannels) {
            if (channel.optString("stateCode").equalsIgnoreCase(stateCode)) list.put(channelJson(channel, username));
        }
        return new JSONObject().put("state_code", stateCode).put("channels", list);
    }

    private JSONObject listFavorites(HttpExchange exchange) throws Exception {
        String username = requireUser(exchange);
        JSONArray list = new JSONArray();
        for (String id : favoritesOf(username)) {
            JSONObject channel = findCanonical(id);
            if (channel != null) list.put(channelJson(channel, username));
        }
        return new JSONObject().put("favorites", list);
    }

    private JSONObject setFavorite(JSONObject params, HttpExchange exchange) throws Exception {
        String username = requireUser(exchange);
        JSONObject channel = canonicalInState(params);
        String id = channel.getString("id");
        if (params.optBoolean("favorite", true)) {
            favoritesOf(username).add(id);
        } else {
            favoritesOf(username).remove(id);
        }
        return new JSONObject().put("canonical_channel_id", id).put("state_code", channel.optString("stateCode"))
                .put("favorite", favoritesOf(username).contains(id));
    }

    private JSONObject channelJson(JSONObject channel, String username) throws JSONException {
        String id = channel.optString("id");
        JSONObject json = new JSONObject()
                .put("canonical_channel_id", id)
                .put("state_code", channel.optString("stateCode"))
                .put("channel_number", channel.optString("number"))
                .put("name", channel.optString("name"))
                .put("call_sign", channel.optString("callSign"))
                .put("available_source_count", onlineSources(channel).size())
                .put("favorite", favoritesOf(username).contains(id));
        JSONObject guide = channel.optJSONObject("guide");
        JSONObject guideJson = new JSONObject();
        for (String slot : new String[] {"now", "next"}) {
            JSONObject program = guide == null ? null : guide.optJSONObject(slot);
            if (program != null) {
                Instant now = Instant.now();
                guideJson.put(slot, new JSONObject()
                        .put("title", program.optString("title"))
                        .put("description", program.optString("description"))
                        .put("start_utc", iso(now.plus(program.optLong("startOffsetMinutes"), ChronoUnit.MINUTES)))
                        .put("end_utc", iso(now.plus(program.optLong("endOffsetMinutes"), ChronoUnit.MINUTES))));
            }
        }
        json.put("guide", guideJson);
        if (!channel.optString("logoPath").isEmpty()) {
            json.put("logo", new JSONObject().put("public_path", channel.optString("logoPath")));
        }
        return json;
    }

    /** Serves the placeholder stubs/logo.png for every logoPath named in the data, without sign-in. */
    private void serveLogo(HttpExchange exchange, String path) throws IOException {
        boolean known = false;
        synchronized (lock) {
            for (JSONObject channel : canonicalChannels) {
                known |= path.equals(channel.optString("logoPath"));
            }
        }
        if (!known) {
            send(exchange, 404, "text/plain", "No such logo".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, "image/png", Files.readAllBytes(new File("stubs/logo.png").toPath()));
        }
    }

    // ---- devices ----

    private JSONObject listDevices(HttpExchange exchange) throws Exception {
        String username = requireUser(exchange);
        JSONArray list = new JSONArray();
        for (JSONObject device : devices) {
            if (!username.equals(device.optString("owner"))) continue;
            JSONArray channels = device.optJSONArray("channels");
            list.put(new JSONObject().put("id", device.optString("id")).put("uuid", device.optString("uuid"))
                    .put("name", device.optString("name")).put("status", device.optString("status"))
                    .put("channel_count", channels == null ? 0 : channels.length()));
        }
        return new JSONObject().put("devices", list);
    }

    private JSONObject deviceChannels(JSONObject params, HttpExchange exchange) throws Exception {
        String username = requireUser(exchange);
        JSONObject device = ownedDevice(username, params.optString("device_id"));
        JSONArray list = new JSONArray();
        JSONArray channels = device.optJSONArray("channels");
        for (int i = 0; channels != null && i < channels.length(); i++) {
            JSONObject channel = channels.getJSONObject(i);
            list.put(new JSONObject().put("id", channel.optString("id")).put("uuid", channel.optString("uuid"))
                    .put("number", channel.optString("number")).put("name", channel.optString("name"))
                    .put("tvh_channel_uuid", channel.optString("tvhChannelUuid")));
        }
        return new JSONObject().put("device_id", device.optString("id")).put("channels", list);
    }

    // ---- stream sessions and signaling ----

    private static final class Source {
        final JSONObject device;
        final JSONObject channel;

        Source(JSONObject device, JSONObject channel) {
            this.device = device;
            this.channel = channel;
        }

        String key() {
            return device.optString("id") + "|" + channel.optString("id");
        }
    }

    private static final class StreamSession {
        final String uuid;
        final int id;
        final String username;
        final Source source;
        final String canonicalChannelId;
        final String token;
        final Instant expiresAt = Instant.now().plus(15, ChronoUnit.MINUTES);
        final List<JSONObject> messages = new ArrayList<>();
        String status = "requested";
        int nextSequence = 1;
        int deliveredSequence = 0;
        boolean offerReceived;

        StreamSession(String uuid, int id, String username, Source source, String canonicalChannelId, String token) {
            this.uuid = uuid;
            this.id = id;
            this.username = username;
            this.source = source;
            this.canonicalChannelId = canonicalChannelId;
            this.token = token;
        }
    }

    private JSONObject requestSession(JSONObject params, HttpExchange exchange) throws Exception {
        String username = requireUser(exchange);
        JSONObject device = ownedDevice(username, params.optString("device_id"));
        JSONObject channel = channelOf(device, params.optString("channel_id").trim());
        if (channel == null) {
            throw new Refusal(404, "Channel not found on this device.");
        }
        if (!"online".equalsIgnoreCase(device.optString("status"))) {
            throw new Refusal(409, "Device is " + device.optString("status") + "; no stream session was created.");
        }
        StreamSession session = newStreamSession(username, new Source(device, channel), "");
        return sessionJson(session, 1, 1, 1, 0);
    }

    /**
     * Picks the first online source, in data order, that none of the excluded sessions used. The
     * counts tell the app how many sources exist, how many are still untried (the chosen one
     * included), which attempt this is and how many were skipped.
     */
    private JSONObject requestCanonicalSession(JSONObject params, HttpExchange exchange) throws Exception {
        String username = requireUser(exchange);
        JSONObject channel = canonicalInState(params);
        Set<String> excludedKeys = new HashSet<>();
        JSONArray excludeList = params.optJSONArray("exclude_session_uuids");
        for (int i = 0; excludeList != null && i < excludeList.length(); i++) {
            StreamSession excluded = streamSessions.get(excludeList.optString(i).trim());
            if (excluded != null && excluded.username.equals(username)) excludedKeys.add(excluded.source.key());
        }
        List<Source> eligible = onlineSources(channel);
        List<Source> remaining = new ArrayList<>();
        for (Source source : eligible) {
            if (!excludedKeys.contains(source.key())) remaining.add(source);
        }
        if (eligible.isEmpty()) {
            throw new Refusal(409, "Channel is currently unavailable: no online source carries it (no_source_available).");
        }
        if (remaining.isEmpty()) {
            throw new Refusal(409, "No other source is available: all " + eligible.size()
                    + " eligible sources were excluded (no_source_available).");
        }
        int excludedCount = eligible.size() - remaining.size();
        StreamSession session = newStreamSession(username, remaining.get(0), channel.getString("id"));
        return sessionJson(session, eligible.size(), remaining.size(), excludedCount + 1, excludedCount);
    }

    private StreamSession newStreamSession(String username, Source source, String canonicalChannelId) {
        StreamSession session = new StreamSession(UUID.randomUUID().toString(), nextStreamSessionId++, username,
                source, canonicalChannelId, randomHex(24));
        streamSessions.put(session.uuid, session);
        return session;
    }

    private JSONObject sessionJson(StreamSession session, int eligible, int remaining, int attempt, int excluded)
            throws JSONException {
        return new JSONObject()
                .put("stream_session_uuid", session.uuid)
                .put("stream_session_id", String.valueOf(session.id))
                .put("status", session.status)
                .put("stream_token", session.token)
                .put("expires_at", iso(session.expiresAt))
                .put("eligible_source_count", eligible)
                .put("remaining_candidate_count", remaining)
                .put("selection_attempt", attempt)
                .put("excluded_source_count", excluded);
    }

    private JSONObject sendSignaling(JSONObject params, HttpExchange exchange) throws Exception {
        StreamSession session = ownedSession(requireUser(exchange), params);
        if (TERMINAL_STATUSES.contains(session.status)) {
            throw new Refusal(409, "Stream session status does not allow signaling (status=" + session.status + ").");
        }
        String type = params.optString("message_type").trim().toLowerCase(Locale.US);
        JSONObject payload = params.optJSONObject("message_payload");
        if (payload == null) payload = new JSONObject();
        if (!type.equals("offer") && !type.equals("ice_candidate")) {
            throw new Refusal(400, "Unsupported signaling message type: " + type);
        }
        if (type.equals("offer")) {
            if (payload.optString("sdp").trim().isEmpty()) {
                throw new Refusal(400, "Offer payload has no sdp.");
            }
            if (session.offerReceived) {
                throw new Refusal(409, "Stream session status does not allow a second offer.");
            }
            session.offerReceived = true;
        }
        JSONObject message = appendMessage(session, "app", type, payload);
        if (type.equals("offer")) {
            deliverOfferToDevice(session, payload.optString("sdp"));
        }
        return new JSONObject().put("signaling_message_uuid", message.getString("signaling_message_uuid"))
                .put("sequence_number", message.getInt("sequence_number"));
    }

    /** The device stand-in works on its own thread and posts its answer or error back here. */
    private void deliverOfferToDevice(StreamSession session, String offerSdp) {
        Thread worker = new Thread(() -> {
            try {
                SourceDeviceStandIn.handleOffer(session.source.device, session.source.channel, offerSdp,
                        (type, payload) -> postFromDevice(session, type, payload));
            } catch (Throwable error) {
                try {
                    postFromDevice(session, "error", new JSONObject()
                            .put("failure_code", "device_standin_failure")
                            .put("failure_message", String.valueOf(error)));
                } catch (JSONException ignored) {
                    // Nothing more to report.
                }
            }
        }, "standin-device-session-" + session.id);
        worker.setDaemon(true);
        worker.start();
    }

    private void postFromDevice(StreamSession session, String type, JSONObject payload) {
        synchronized (lock) {
            // A device that answers after the app ended the session is too late to matter.
            if ("ended".equals(session.status)) return;
            appendMessage(session, "device", type, payload == null ? new JSONObject() : payload);
            if ("answer".equals(type) && "requested".equals(session.status)) {
                session.status = "active";
            } else if ("error".equals(type)) {
                session.status = "failed";
            }
        }
    }

    private JSONObject appendMessage(StreamSession session, String sender, String type, JSONObject payload) {
        try {
            JSONObject message = new JSONObject()
                    .put("signaling_message_uuid", UUID.randomUUID().toString())
                    .put("signaling_message_id", nextSignalingMessageId++)
                    .put("sequence_number", session.nextSequence++)
                    .put("sender", sender)
                    .put("message_type", type)
                    .put("message_payload", payload)
                    .put("created_at", iso(Instant.now()));
            session.messages.add(message);
            return message;
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    /** Device messages not yet handed out, in sequence order, plus the session status. */
    private JSONObject pollSignaling(JSONObject params, HttpExchange exchange) throws Exception {
        StreamSession session = ownedSession(requireUser(exchange), params);
        JSONArray list = new JSONArray();
        for (JSONObject message : session.messages) {
            int sequence = message.getInt("sequence_number");
            if ("device".equals(message.getString("sender")) && sequence > session.deliveredSequence) {
                list.put(message);
                session.deliveredSequence = sequence;
            }
        }
        return new JSONObject().put("stream_session_uuid", session.uuid).put("session_status", session.status)
                .put("messages", list);
    }

    private JSONObject endSession(JSONObject params, HttpExchange exchange) throws Exception {
        StreamSession session = ownedSession(requireUser(exchange), params);
        String previous = session.status;
        boolean alreadyTerminal = TERMINAL_STATUSES.contains(previous);
        if (!alreadyTerminal) {
            session.status = "ended";
        }
        return new JSONObject().put("stream_session_uuid", session.uuid).put("previous_status", previous)
                .put("new_status", session.status).put("already_terminal", alreadyTerminal)
                .put("reason", params.optString("reason"));
    }

    // ---- lookups ----

    private StreamSession ownedSession(String username, JSONObject params) throws Refusal {
        StreamSession session = streamSessions.get(params.optString("stream_session_uuid").trim());
        if (session == null || !session.username.equals(username)) {
            throw new Refusal(404, "Stream session not found.");
        }
        return session;
    }

    private JSONObject ownedDevice(String username, String deviceId) throws Refusal {
        for (JSONObject device : devices) {
            if (device.optString("id").equals(deviceId.trim()) && username.equals(device.optString("owner"))) {
                return device;
            }
        }
        throw new Refusal(404, "Device not found for this account.");
    }

    private static JSONObject channelOf(JSONObject device, String channelId) {
        JSONArray channels = device.optJSONArray("channels");
        for (int i = 0; channels != null && i < channels.length(); i++) {
            JSONObject channel = channels.optJSONObject(i);
            if (channel != null && channel.optString("id").equals(channelId)) return channel;
        }
        return null;
    }

    private JSONObject canonicalInState(JSONObject params) throws Refusal {
        String id = params.optString("canonical_channel_id").trim();
        String stateCode = params.optString("state_code").trim();
        JSONObject channel = findCanonical(id);
        if (channel == null) {
            throw new Refusal(404, "Channel not found: " + id);
        }
        if (!stateCode.isEmpty() && !stateCode.equalsIgnoreCase(channel.optString("stateCode"))) {
            throw new Refusal(404, "Channel " + id + " is not in state " + stateCode + ".");
        }
        return channel;
    }

    private JSONObject findCanonical(String id) {
        for (JSONObject channel : canonicalChannels) {
            if (channel.optString("id").equalsIgnoreCase(id)) return channel;
        }
        return null;
    }

    private JSONObject findState(String code) {
        for (JSONObject state : states) {
            if (state.optString("code").equalsIgnoreCase(code)) return state;
        }
        return null;
    }

    private List<Source> sourcesOf(JSONObject canonical) {
        List<Source> sources = new ArrayList<>();
        JSONArray list = canonical.optJSONArray("sources");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject entry = list.optJSONObject(i);
            if (entry == null) continue;
            for (JSONObject device : devices) {
                if (device.optString("id").equals(entry.optString("deviceId"))) {
                    JSONObject channel = channelOf(device, entry.optString("channelId"));
                    if (channel != null) sources.add(new Source(device, channel));
                }
            }
        }
        return sources;
    }

    /** A source is available when its device's status is online. */
    private List<Source> onlineSources(JSONObject canonical) {
        List<Source> online = new ArrayList<>();
        for (Source source : sourcesOf(canonical)) {
            if ("online".equalsIgnoreCase(source.device.optString("status"))) online.add(source);
        }
        return online;
    }

    private Set<String> favoritesOf(String username) {
        return favorites.computeIfAbsent(username, key -> new LinkedHashSet<>());
    }

    private static void addAll(List<JSONObject> target, JSONArray array) throws JSONException {
        for (int i = 0; array != null && i < array.length(); i++) target.add(array.getJSONObject(i));
    }

    private String randomHex(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        StringBuilder hex = new StringBuilder();
        for (byte b : data) hex.append(String.format(Locale.US, "%02x", b));
        return hex.toString();
    }

    private static String iso(Instant instant) {
        return instant.truncatedTo(ChronoUnit.SECONDS).toString();
    }
}
