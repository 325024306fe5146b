// Stand-in for the chat SDK's servers (settings API, image API, socket.io relay), used by tests and the example; not part of the library.
package standin;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOChannelInitializer;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.Transport;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.netty.channel.ChannelPipeline;
import io.netty.util.ResourceLeakDetector;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

/**
 * One HTTPS port on 127.0.0.1 serving what the SDK calls: the settings requests, avatars, uploads,
 * GIF files and helpdesk pages ({@link HttpRoutes}), and the socket.io relay on "/&lt;websiteId&gt;/"
 * (EIO3, for socket.io-client 1.0.x). Websites come from standin/settings.json and
 * standin/catalogue.json; sessions live in memory for the life of this object, across stop/start.
 * The operator side is driven by plain Java calls.
 */
public final class StandInServer {

    static {
        // netty-socketio logs through slf4j; with slf4j-simple on the class path, keep it to warnings
        if (System.getProperty("org.slf4j.simpleLogger.defaultLogLevel") == null) {
            System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "warn");
        }
    }

    static final ObjectMapper JSON = new ObjectMapper();
    /** An address is refused unless its top-level domain has two letters or more. */
    private static final Pattern EMAIL = Pattern.compile("^[^\\s@]+@[^\\s@]+\\.[A-Za-z]{2,}$");
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int SUGGEST_LIMIT = 5;
    private static final String[] EVENTS = {
            "session:create", "session:join", "session:heartbeat", "message:send", "message:update",
            "message:compose:send", "message:acknowledge:delivered", "message:acknowledge:pending",
            "message:acknowledge:read:received", "session:set_email", "session:set_nickname",
            "session:set_phone", "session:set_avatar", "session:set_company", "session:set_data",
            "session:set_segments", "session:push_events", "storage:sync:update",
            "bucket:url:upload:generate", "media:animation:list", "helpdesk:article:search",
            "helpdesk:article:suggest"};

    /** A website of the data files, with its live availability. */
    static final class Website {
        final String id;
        final JsonNode settings;
        final List<Map<String, Object>> articles;
        volatile boolean available;
        volatile long lastAvailable = System.currentTimeMillis();

        Website(String id, JsonNode settings, List<Map<String, Object>> articles) {
            this.id = id;
            this.settings = settings;
            this.articles = articles != null ? articles : new ArrayList<>();
            this.available = settings.path("online").asBoolean();
        }

        List<Map<String, Object>> operators() {
            List<Map<String, Object>> list = new ArrayList<>();
            settings.path("operators").forEach(o -> list.add(JSON.convertValue(o, Map.class)));
            return list;
        }
    }

    /** A generated upload slot; the file arrives by PUT on the signed URL. */
    static final class Upload {
        final String name, type, token;
        final int sizeLimit;
        volatile byte[] bytes;
        volatile String contentType;

        Upload(String name, String type, String token, int sizeLimit) {
            this.name = name;
            this.type = type;
            this.token = token;
            this.sizeLimit = sizeLimit;
        }
    }

    final Map<String, Website> websites = new LinkedHashMap<>();
    final List<Map<String, Object>> gifs = new ArrayList<>();
    final Map<String, Upload> uploads = new ConcurrentHashMap<>();
    /**
     * Sessions live only in this map, for the life of this object, and are never expired. The real
     * service keeps visitor sessions on its own servers, where they outlast any one relay process.
     */
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private final Map<UUID, Session> joined = new ConcurrentHashMap<>();
    private final AtomicLong lastFingerprint = new AtomicLong();
    private volatile Session lastSession;
    private volatile boolean acknowledge = true;
    private volatile int uploadQuota = 10;
    private volatile int uploadSizeLimit = 10_000_000;
    private volatile SocketIOServer server;
    private volatile int port;

    /** Loads the websites of standin/settings.json and the catalogue of standin/catalogue.json. */
    @SuppressWarnings("unchecked")
    public StandInServer() {
        JsonNode settings = readResource("/standin/settings.json");
        JsonNode catalogue = readResource("/standin/catalogue.json");
        settings.path("websites").fields().forEachRemaining(e -> websites.put(e.getKey(), new Website(e.getKey(), e.getValue(),
                JSON.convertValue(catalogue.path("articles").path(e.getKey()), List.class))));
        catalogue.path("gifs").forEach(g -> gifs.add(JSON.convertValue(g, Map.class)));
    }

    private static JsonNode readResource(String name) {
        try (InputStream in = StandInServer.class.getResourceAsStream(name)) {
            return JSON.readTree(in);
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + name, e);
        }
    }

    // region Lifecycle

    /** Starts on a free port. */
    public StandInServer start() {
        int free;
        try (ServerSocket probe = new ServerSocket(0)) {
            free = probe.getLocalPort();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return start(free);
    }

    /**
     * Starts on this port (again after {@link #stop()}, keeping websites and sessions). Makes the
     * JVM trust the certificate first and sets the system property "crisp.server" to {@link #getUrl()}.
     */
    public synchronized StandInServer start(int port) {
        if (server != null) {
            throw new IllegalStateException("already started on " + getUrl());
        }
        Configuration config = new Configuration();
        try {
            config.setKeyStore(new ByteArrayInputStream(Files.readAllBytes(Tls.install())));
        } catch (Exception e) {
            throw new IllegalStateException("cannot make the certificate", e);
        }
        config.setKeyStorePassword(Tls.PASSWORD);
        config.setKeyStoreFormat("PKCS12");
        config.setSSLProtocol("TLS");
        // Binds only to the loopback address, with a certificate that start() makes this JVM
        // trust. The real service is reached on public hosts with publicly issued certificates, so
        // clients need no such trust step.
        config.setHostname("127.0.0.1");
        config.setPort(port);
        config.setTransports(Transport.WEBSOCKET);
        config.setHttpCompression(false);
        config.setWebsocketCompression(false);
        config.setMaxHttpContentLength(64 << 20);
        config.setMaxFramePayloadLength(16 << 20);
        config.setBossThreads(1);
        config.setWorkerThreads(2);
        config.getSocketConfig().setReuseAddress(true);

        // SocketIOServer makes a default channel initializer (with a timer) that setPipelineFactory
        // replaces and nobody stops; netty would report that timer as a leak.
        ResourceLeakDetector.setLevel(ResourceLeakDetector.Level.DISABLED);
        SocketIOServer s = new SocketIOServer(config);
        s.setPipelineFactory(new SocketIOChannelInitializer() {
            @Override
            protected void addSocketioHandlers(ChannelPipeline pipeline) {
                super.addSocketioHandlers(pipeline);
                pipeline.addAfter(HTTP_ENCODER, "standin", new HttpRoutes(StandInServer.this));
            }
        });
        s.addDisconnectListener(client -> joined.remove(client.getSessionId()));
        for (String event : EVENTS) {
            s.addEventListener(event, Map.class, (client, data, ack) -> onEvent(client, event, data));
        }
        s.start();
        this.server = s;
        this.port = port;
        System.setProperty("crisp.server", getUrl());
        return this;
    }

    /** Closes the port and every connection; a later start(getPort()) brings it back. */
    public synchronized void stop() {
        SocketIOServer s = server;
        if (s != null) {
            server = null;
            s.stop(); // waits for netty's threads: nothing they call may lock this object
            joined.clear();
        }
    }

    public boolean isRunning() {
        return server != null;
    }

    public int getPort() {
        return port;
    }

    /** Base URL, e.g. "https://127.0.0.1:43210". */
    public String getUrl() {
        return "https://127.0.0.1:" + port;
    }

    // endregion

    // region Settings of the stand-in

    /** With false, "message:send" is stored but not answered with "message:sent". */
    public void setAcknowledge(boolean acknowledge) {
        this.acknowledge = acknowledge;
    }

    /** Upload URLs each session may generate; past it the bucket answer has no URLs. */
    public void setUploadQuota(int count) {
        this.uploadQuota = count;
    }

    /** Size limit (bytes) put in the bucket answers' policy and enforced on the upload PUT. */
    public void setUploadSizeLimit(int bytes) {
        this.uploadSizeLimit = bytes;
    }

    // endregion

    // region Reads

    public Session getSession(String sessionId) {
        synchronized (sessions) {
            return sessions.get(sessionId);
        }
    }

    /** All sessions, oldest first. */
    public List<Session> getSessions() {
        synchronized (sessions) {
            return new ArrayList<>(sessions.values());
        }
    }

    /** Whether a connected socket has joined this session. */
    public boolean isJoined(String sessionId) {
        return joined.values().stream().anyMatch(s -> s.id.equals(sessionId));
    }

    /** Session most recently joined by a socket, or null. */
    public Session getLastSession() {
        return lastSession;
    }

    public boolean isAvailable(String websiteId) {
        return website(websiteId).available;
    }

    // endregion

    // region Operator side

    /** Sends a text message from the website's first operator; returns its fingerprint. */
    public long sendText(String sessionId, String text) {
        return sendMessage(sessionId, null, "text", text);
    }

    /**
     * Sends a message from an operator of the website (its first one when operatorId is null):
     * stored, then "message:received" to the session's sockets. type is "text" (content a String),
     * "file" {name, type, url}, "animation" {type, url}, "audio" {type, url, duration},
     * "picker" {id, text, choices: [{label, value, selected}]} or "field" {id, text, explain, value};
     * {@link #map} builds such objects. Returns the message's fingerprint.
     */
    public long sendMessage(String sessionId, String operatorId, String type, Object content) {
        Session s = session(sessionId);
        Map<String, Object> operator = null;
        for (Map<String, Object> o : website(s.websiteId).operators()) {
            if (operator == null && (operatorId == null || operatorId.equals(o.get("user_id")))) {
                operator = o;
            }
        }
        if (operator == null) {
            throw new IllegalArgumentException("no operator " + operatorId + " on " + s.websiteId);
        }
        long fingerprint = nextFingerprint();
        Map<String, Object> message = map("fingerprint", fingerprint, "type", type, "content", content,
                "from", "operator", "is_me", false, "origin", "chat", "timestamp", System.currentTimeMillis(),
                "read", false, "user", map("user_id", operator.get("user_id"), "nickname", operator.get("nickname")));
        synchronized (s) {
            s.messages.add(message);
            emit(s, "message:received", new LinkedHashMap<>(message));
        }
        return fingerprint;
    }

    /** Hosts a file as an operator's attachment; returns its URL, for a "file" or "audio" message. */
    public String putFile(String name, String contentType, byte[] bytes) {
        String identifier = UUID.randomUUID().toString();
        Upload upload = new Upload(name, contentType, randomHex(16), bytes.length);
        upload.contentType = contentType;
        upload.bytes = bytes.clone();
        uploads.put(identifier, upload);
        return fileUrl(identifier, name);
    }

    /** Operator typing: "message:compose:received" {type: "start"|"stop"}. */
    public void setTyping(String sessionId, boolean typing) {
        emit(session(sessionId), "message:compose:received", map("type", typing ? "start" : "stop"));
    }

    /**
     * The operator read the visitor's messages with these fingerprints (all unread ones when none
     * are given): marked read in storage, then "message:acknowledge:read:send" {fingerprints}.
     */
    public List<Long> markRead(String sessionId, long... fingerprints) {
        Session s = session(sessionId);
        List<Long> read = new ArrayList<>();
        synchronized (s) {
            for (Map<String, Object> m : s.messages) {
                long fingerprint = ((Number) m.get("fingerprint")).longValue();
                boolean wanted = fingerprints.length == 0
                        ? "user".equals(m.get("from")) && !Boolean.TRUE.equals(m.get("read"))
                        : java.util.Arrays.stream(fingerprints).anyMatch(f -> f == fingerprint);
                if (wanted) {
                    m.put("read", true);
                    read.add(fingerprint);
                }
            }
            emit(s, "message:acknowledge:read:send", map("fingerprints", read));
        }
        return read;
    }

    /** Changes a stored message's content and sends "message:updated" {fingerprint, content}. */
    public void updateMessage(String sessionId, long fingerprint, Object content) {
        Session s = session(sessionId);
        synchronized (s) {
            Map<String, Object> m = s.find(fingerprint);
            if (m != null) {
                m.put("content", content);
            }
            emit(s, "message:updated", map("fingerprint", fingerprint, "content", content));
        }
    }

    /** Operators available or not: "website:users:available" (a bare boolean) to the website's sockets. */
    public void setAvailable(String websiteId, boolean available) {
        Website w = website(websiteId);
        if (w.available) {
            w.lastAvailable = System.currentTimeMillis(); // the end of the last available time
        }
        w.available = available;
        SocketIOServer s = server;
        if (s != null) {
            for (SocketIOClient client : s.getAllClients()) {
                if (websiteId.equals(client.getHandshakeData().getSingleUrlParam("website"))) {
                    client.sendEvent("website:users:available", available);
                }
            }
        }
    }

    /** Marks the session dead since this time (epoch millis), or alive again with null; read at the next join. */
    public void setDead(String sessionId, Long since) {
        Session s = session(sessionId);
        synchronized (s) {
            s.status = since == null ? null : map("type", "dead", "date", since);
        }
    }

    // endregion

    // region Relay

    private void onEvent(SocketIOClient client, String event, Map<String, Object> data) {
        String websiteId = client.getHandshakeData().getSingleUrlParam("website");
        Website website = website(websiteId);
        switch (event) {
            case "session:create":
                createSession(client, website, data);
                return;
            case "session:join":
                joinSession(client, website, data);
                return;
            case "media:animation:list":
                client.sendEvent("media:animation:listed", map("results", listGifs((String) data.get("query"))));
                return;
            case "helpdesk:article:search":
                client.sendEvent("helpdesk:article:searched", map("results", searchArticles(website, (String) data.get("query"))));
                return;
            case "helpdesk:article:suggest":
                client.sendEvent("helpdesk:article:suggested", suggestArticles(website, (String) data.get("part")));
                return;
            default:
                break;
        }
        Session s = joined.get(client.getSessionId());
        if (s == null) {
            return; // the client sends nothing else before it joined
        }
        long now = System.currentTimeMillis();
        synchronized (s) {
            s.lastActive = now;
            switch (event) {
                case "message:send": {
                    Object user = data.get("user") != null ? data.get("user") : map("user_id", s.id);
                    Map<String, Object> message = map("fingerprint", data.get("fingerprint"), "type", data.get("type"),
                            "content", data.get("content"), "from", "user", "is_me", true,
                            "origin", data.get("origin") != null ? data.get("origin") : "chat",
                            "timestamp", now, "read", false, "user", user);
                    s.upsert(message);
                    if (acknowledge) {
                        emit(s, "message:sent", new LinkedHashMap<>(message));
                    }
                    break;
                }
                case "message:update": {
                    long fingerprint = ((Number) data.get("fingerprint")).longValue();
                    Map<String, Object> message = s.find(fingerprint);
                    if (message != null) {
                        message.put("content", data.get("content"));
                    }
                    s.updates.add(map("fingerprint", fingerprint, "content", data.get("content")));
                    emit(s, "message:updated", map("fingerprint", fingerprint, "content", data.get("content")));
                    break;
                }
                case "message:compose:send":
                    s.composes.add(map("type", data.get("type"), "excerpt", data.get("excerpt"), "time", now));
                    break;
                case "message:acknowledge:delivered":
                case "message:acknowledge:pending":
                case "message:acknowledge:read:received": {
                    List<?> fingerprints = (List<?>) data.get("fingerprints");
                    s.receipts.add(map("type", event.substring("message:acknowledge:".length()),
                            "fingerprints", fingerprints, "time", now));
                    if (event.endsWith(":read:received")) {
                        for (Object f : fingerprints) {
                            Map<String, Object> message = s.find(((Number) f).longValue());
                            if (message != null && "operator".equals(message.get("from"))) {
                                message.put("read", true);
                            }
                        }
                    }
                    break;
                }
                case "session:set_email": {
                    Object email = data.get("email");
                    if (email instanceof String && EMAIL.matcher((String) email).matches()) {
                        s.email = (String) email;
                    } else {
                        client.sendEvent("session:error", map("error", "email:invalid_format"));
                    }
                    break;
                }
                case "session:set_nickname":
                    s.nickname = (String) data.get("nickname");
                    break;
                case "session:set_phone":
                    s.phone = (String) data.get("phone");
                    break;
                case "session:set_avatar":
                    s.avatar = (String) data.get("avatar");
                    break;
                case "session:set_company":
                    s.company = asMap(data.get("company"));
                    break;
                case "session:set_data":
                    s.data.putAll(asMap(data.get("data")));
                    break;
                case "session:set_segments":
                    s.segments = new ArrayList<>((List<?>) data.get("segments"));
                    break;
                case "session:push_events":
                    s.events.addAll((List<?>) data.get("events"));
                    break;
                case "storage:sync:update":
                    if ("state".equals(data.get("type"))) {
                        s.state = asMap(data.get("data"));
                    } else if ("message".equals(data.get("type"))) {
                        for (Object message : (List<?>) data.get("data")) {
                            s.upsert(asMap(message));
                        }
                    }
                    client.sendEvent("storage:sync:update", map("ray", data.get("key")));
                    break;
                case "session:heartbeat":
                    s.heartbeats.add(now);
                    break;
                case "bucket:url:upload:generate":
                    client.sendEvent("bucket:url:upload:generated", generateUpload(s, data));
                    break;
                default:
                    break;
            }
        }
    }

    private void createSession(SocketIOClient client, Website website, Map<String, Object> data) {
        Session s = new Session(website.id, "session_" + UUID.randomUUID(), randomHex(16), (String) data.get("token"));
        synchronized (sessions) {
            sessions.put(s.id, s);
        }
        client.sendEvent("session:created", map("session_id", s.id));
    }

    private void joinSession(SocketIOClient client, Website website, Map<String, Object> data) {
        Session s = getSession((String) data.get("session_id"));
        if (s == null || !s.websiteId.equals(website.id)) {
            client.sendEvent("session:error", map("error", "invalid_session"));
            return;
        }
        long average = averageResponse(website);
        synchronized (s) { // so that the session's next events reach this socket after this one
            List<Map<String, Object>> active = website.available ? website.operators() : new ArrayList<>();
            Map<String, Object> joinedEvent = map("session_id", s.id, "session_hash", s.hash, "last_active", s.lastActive,
                    "socket", true, "initiated", !s.messages.isEmpty(),
                    "nickname", s.nickname, "email", s.email, "phone", s.phone, "avatar", s.avatar,
                    "company", s.company, "segments", s.segments, "data", s.data,
                    "users_available", website.available,
                    "last_available", website.available ? System.currentTimeMillis() : website.lastAvailable,
                    "response_metrics", map("average", average),
                    "count_operators", active.size(), "active_operators", active, "status", s.status,
                    "storage", map("message", s.messages, "state", s.state != null ? s.state : map()),
                    "sync", map("messages", new ArrayList<>()));
            s.lastActive = System.currentTimeMillis();
            joined.put(client.getSessionId(), s);
            lastSession = s;
            client.sendEvent("session:joined", deepCopy(joinedEvent)); // encoded later, on netty's thread
        }
    }

    /** Mean time (ms) from a visitor message to the next operator message, over the website's sessions. */
    private long averageResponse(Website website) {
        long total = 0;
        int count = 0;
        for (Session s : getSessions()) {
            if (!s.websiteId.equals(website.id)) {
                continue;
            }
            synchronized (s) {
                Long asked = null;
                for (Map<String, Object> m : s.messages) {
                    long time = ((Number) m.get("timestamp")).longValue();
                    if ("user".equals(m.get("from")) && asked == null) {
                        asked = time;
                    } else if ("operator".equals(m.get("from")) && asked != null) {
                        total += time - asked;
                        count++;
                        asked = null;
                    }
                }
            }
        }
        return count == 0 ? 0 : total / count;
    }

    private Map<String, Object> generateUpload(Session s, Map<String, Object> data) {
        Map<String, Object> answer = map("id", data.get("id"), "type", data.get("type"), "from", "visitor",
                "policy", map("size_limit", uploadSizeLimit));
        if (s.uploads >= uploadQuota) {
            return answer; // quota used up: no URLs
        }
        s.uploads++;
        String identifier = UUID.randomUUID().toString();
        String name = String.valueOf(data.get("name"));
        Upload upload = new Upload(name, String.valueOf(data.get("type")), randomHex(16), uploadSizeLimit);
        uploads.put(identifier, upload);
        answer.put("identifier", identifier);
        answer.put("url", map(
                "resource", fileUrl(identifier, name),
                "signed", getUrl() + "/upload/" + identifier + "?token=" + upload.token));
        return answer;
    }

    private String fileUrl(String identifier, String name) {
        return getUrl() + "/files/" + identifier + "/" + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private List<Map<String, Object>> listGifs(String query) {
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        List<Map<String, Object>> results = new ArrayList<>();
        for (Map<String, Object> gif : gifs) {
            if (String.valueOf(gif.get("name")).contains(q)) {
                results.add(map("type", "gif", "url", getUrl() + "/gifs/" + gif.get("name") + ".gif"));
            }
        }
        return results;
    }

    private List<Map<String, Object>> searchArticles(Website website, String query) {
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        List<Map<String, Object>> results = new ArrayList<>();
        for (Map<String, Object> a : website.articles) {
            if (String.valueOf(a.get("title")).toLowerCase(Locale.ROOT).contains(q)) {
                results.add(map("title", a.get("title"), "locale", a.get("locale"), "slug", a.get("slug")));
            }
        }
        return results;
    }

    private Map<String, Object> suggestArticles(Website website, String part) {
        String q = part == null ? "" : part.trim().toLowerCase(Locale.ROOT);
        List<String> starting = new ArrayList<>();
        List<String> containing = new ArrayList<>();
        for (Map<String, Object> a : website.articles) {
            String title = String.valueOf(a.get("title"));
            String lower = title.toLowerCase(Locale.ROOT);
            if (lower.startsWith(q)) {
                starting.add(title);
            } else if (lower.contains(q)) {
                containing.add(title);
            }
        }
        starting.addAll(containing);
        String locale = website.settings.path("settings").path("locale").asText("");
        return map("id", System.currentTimeMillis(),
                "suggest", map("part", part, "locale", locale.isEmpty() ? "en" : locale, "limit", SUGGEST_LIMIT),
                "results", starting.subList(0, Math.min(SUGGEST_LIMIT, starting.size())));
    }

    /** Sends an event to every socket that joined this session. */
    private void emit(Session s, String event, Object payload) {
        SocketIOServer server = this.server;
        for (Map.Entry<UUID, Session> entry : joined.entrySet()) {
            SocketIOClient client = server != null && entry.getValue() == s ? server.getClient(entry.getKey()) : null;
            if (client != null) {
                client.sendEvent(event, payload);
            }
        }
    }

    // endregion

    // region Helpers

    Website website(String websiteId) {
        Website w = websiteId == null ? null : websites.get(websiteId);
        if (w == null) {
            throw new IllegalArgumentException("unknown website " + websiteId);
        }
        return w;
    }

    private Session session(String sessionId) {
        Session s = getSession(sessionId);
        if (s == null) {
            throw new IllegalArgumentException("unknown session " + sessionId);
        }
        return s;
    }

    private long nextFingerprint() {
        long candidate = System.currentTimeMillis() * 1000;
        return lastFingerprint.accumulateAndGet(candidate, (last, c) -> Math.max(last + 1, c));
    }

    private static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> deepCopy(Map<String, Object> value) {
        try {
            return JSON.readValue(JSON.writeValueAsBytes(value), Map.class);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object value) {
        return value instanceof Map ? new LinkedHashMap<>((Map<String, Object>) value) : new LinkedHashMap<>();
    }

    /** A JSON object from key, value pairs, leaving out null values: map("type", "start"). */
    public static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            if (keyValues[i + 1] != null) {
                m.put((String) keyValues[i], keyValues[i + 1]);
            }
        }
        return m;
    }

    // endregion
}
