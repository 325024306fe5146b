// Stand-in for the chat relay's per-session state, used by tests and the example; not part of the library.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One visitor session of a website, as the stand-in relay keeps it. Getters return copies; maps and
 * lists hold the JSON values as received (String, Number, Boolean, Map, List).
 */
public final class Session {

    final String websiteId;
    final String id;
    final String hash;
    final String token;
    final long created = System.currentTimeMillis();
    long lastActive = created;

    String email, nickname, phone, avatar;
    Map<String, Object> company;
    Map<String, Object> status;
    Map<String, Object> state;
    final Map<String, Object> data = new LinkedHashMap<>();
    List<Object> segments = new ArrayList<>();
    final List<Object> events = new ArrayList<>();
    final List<Map<String, Object>> messages = new ArrayList<>();
    final List<Map<String, Object>> receipts = new ArrayList<>();
    final List<Map<String, Object>> composes = new ArrayList<>();
    final List<Map<String, Object>> updates = new ArrayList<>();
    final List<Long> heartbeats = new ArrayList<>();
    int uploads;

    Session(String websiteId, String id, String hash, String token) {
        this.websiteId = websiteId;
        this.id = id;
        this.hash = hash;
        this.token = token;
    }

    public String getWebsiteId() { return websiteId; }
    public String getId() { return id; }
    public String getHash() { return hash; }
    /** Token given in "session:create", or null. */
    public String getToken() { return token; }

    public synchronized String getEmail() { return email; }
    public synchronized String getNickname() { return nickname; }
    public synchronized String getPhone() { return phone; }
    public synchronized String getAvatar() { return avatar; }
    public synchronized Map<String, Object> getCompany() { return company == null ? null : new LinkedHashMap<>(company); }
    public synchronized Map<String, Object> getData() { return new LinkedHashMap<>(data); }
    public synchronized List<Object> getSegments() { return new ArrayList<>(segments); }
    /** Pushed events, each as sent ({name, color, data}). */
    public synchronized List<Object> getEvents() { return new ArrayList<>(events); }
    /** Stored messages (the "storage" of "session:joined"), oldest first. */
    public synchronized List<Map<String, Object>> getMessages() {
        List<Map<String, Object>> copy = new ArrayList<>();
        messages.forEach(m -> copy.add(new LinkedHashMap<>(m)));
        return copy;
    }
    /** Stored conversation state, or null while the client never synced one. */
    public synchronized Map<String, Object> getState() { return state == null ? null : new LinkedHashMap<>(state); }
    /** Receipts, each {type: "delivered"|"pending"|"read:received", fingerprints: [...], time}. */
    public synchronized List<Map<String, Object>> getReceipts() { return new ArrayList<>(receipts); }
    /** Visitor compose events, each {type: "start"|"stop", excerpt, time}. */
    public synchronized List<Map<String, Object>> getComposes() { return new ArrayList<>(composes); }
    /** Message updates sent by the visitor, each {fingerprint, content}. */
    public synchronized List<Map<String, Object>> getUpdates() { return new ArrayList<>(updates); }
    /** Times (epoch millis) of the heartbeats received. */
    public synchronized List<Long> getHeartbeats() { return new ArrayList<>(heartbeats); }
    /** Count of upload URLs generated for this session. */
    public synchronized int getUploads() { return uploads; }

    /** The stored message with this fingerprint, or null. */
    synchronized Map<String, Object> find(long fingerprint) {
        int i = indexOf(fingerprint);
        return i < 0 ? null : messages.get(i);
    }

    /** Replaces the stored message of the same fingerprint, or appends it. */
    synchronized void upsert(Map<String, Object> message) {
        int i = indexOf(((Number) message.get("fingerprint")).longValue());
        if (i < 0) {
            messages.add(message);
        } else {
            messages.set(i, message);
        }
    }

    private int indexOf(long fingerprint) {
        for (int i = 0; i < messages.size(); i++) {
            Object f = messages.get(i).get("fingerprint");
            if (f instanceof Number && ((Number) f).longValue() == fingerprint) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public String toString() {
        return "Session(" + websiteId + ", " + id + ")";
    }
}
