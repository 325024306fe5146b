/*
 * Checks the JSON mapping of the data layer without a network. Incoming message:received and
 * session:joined payloads are parsed into models and read back through the models' getters. A
 * joined session with a long storage goes through a Java serialization round trip. Outgoing
 * message:send and storage:sync:update packets are built from a fixed message, and the JSON they
 * produce is checked field by field. One received-message payload serves both as a single event
 * and as every storage entry.
 */
package im.crisp.client.internal.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import im.crisp.client.internal.content.TextMessage;
import im.crisp.client.internal.data.model.MessageReceived;
import im.crisp.client.internal.data.model.SessionJoined;
import im.crisp.client.internal.model.ConversationState;
import im.crisp.client.internal.model.Message;
import im.crisp.client.internal.model.MessageSender;
import im.crisp.client.internal.model.packet.MessageSend;
import im.crisp.client.internal.model.packet.StorageSyncUpdate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The data layer's JSON rules, through the SDK's own Gson. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    /**
     * Fingerprint 42, a millisecond timestamp, a user with nickname "Ann" and one link preview.
     * The parse test asserts each of these values, and the storage tests reuse the string as an
     * entry.
     */
    private static final String RECEIVED = "{\"fingerprint\":42,\"type\":\"text\",\"content\":\"Hello\","
            + "\"from\":\"operator\",\"origin\":\"chat\",\"is_me\":false,\"read\":false,\"timestamp\":1700000000000,"
            + "\"user\":{\"user_id\":\"op-1\",\"nickname\":\"Ann\"},"
            + "\"preview\":[{\"title\":\"Docs\",\"url\":\"https://example.com/docs\"}]}";

    /**
     * Fixed values, fingerprint 7 and a timestamp of 1000 ms, let the packet tests assert the
     * exact numbers written to the JSON.
     */
    private static Message textMessage(String text) {
        return new Message(new TextMessage(text), 7L, Message.Sender.USER, true,
                new Message.Origin(Message.Origin.OriginType.CHAT), null, new Date(1000L),
                Message.MessageType.TEXT, false, new MessageSender("Me", "session-1"));
    }

    @Test
    public void parsesReceivedMessage() throws Exception {
        MessageReceived event = BaseModel.fromJsonObject(new JSONObject(RECEIVED), MessageReceived.class);
        Message message = event.toMessage();

        assertEquals("message:received", event.getEventName());
        assertEquals(42L, message.getFingerprint());
        assertEquals("Hello", ((TextMessage) message.getContent()).getText());
        assertEquals(Message.Sender.OPERATOR, message.getFrom());
        assertEquals(Message.Origin.OriginType.CHAT, message.getOrigin().getType());
        assertEquals(new Date(1700000000000L), message.getTimestamp());
        assertEquals("Ann", message.getUser().getNickname());
        // With the nickname set to JSON null, the user is still built and keeps its user_id
        // "op-1".
        Message unnamed = BaseModel.fromJsonObject(new JSONObject(RECEIVED.replace("\"Ann\"", "null")), MessageReceived.class).toMessage();
        assertEquals("op-1", unnamed.getUser().getUserId());
        assertEquals("Docs", message.getFirstPreview().getTitle());
        assertTrue(message.isFromVisitor());
        assertFalse(message.isOutgoing());
    }

    @Test
    public void parsesSessionJoinedWithStorage() throws Exception {
        String json = "{\"session_id\":\"session_1\",\"session_hash\":\"h\",\"users_available\":true,"
                + "\"storage\":{\"message\":[" + RECEIVED + "],"
                + "\"state\":{\"intent\":{\"identity\":\"email\"},\"alert\":{\"warn_reply\":\"show\"}}},"
                + "\"sync\":{\"messages\":[]}}";
        SessionJoined session = BaseModel.fromJsonObject(new JSONObject(json), SessionJoined.class);

        assertEquals("session:joined", session.getEventName());
        assertEquals("session_1", session.getSessionId());
        assertTrue(session.isUsersAvailable());
        assertEquals(1, session.getStorageEntries().size());
        assertEquals(42L, session.getStorageEntries().get(0).getFingerprint());
        assertEquals(ConversationState.Prompt.Identity.EMAIL, session.getStorageState().getIdentity());
        assertTrue(session.isWarnReply());
    }

    @Test
    public void sessionWithALongStorageIsSavedAndReadBack() throws Exception {
        StringBuilder messages = new StringBuilder(RECEIVED);
        // The original plus 300 appended copies gives 301 entries, all with fingerprint 42. The
        // round trip below only checks that a storage this long survives ObjectOutputStream and
        // comes back with its session id.
        for (int i = 0; i < 300; i++) {
            messages.append(',').append(RECEIVED);
        }
        SessionJoined session = BaseModel.fromJsonObject(new JSONObject("{\"session_id\":\"session_1\","
                + "\"storage\":{\"message\":[" + messages + "]}}"), SessionJoined.class);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(session);
        }
        SessionJoined read = (SessionJoined) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals("session_1", read.getSessionId());
    }

    @Test
    public void messageSendFlattensTextContent() throws Exception {
        JSONObject json = MessageSend.create(textMessage("Hi there"), "session-1").toJsonObject();

        // The event name is taken from a second packet because it does not depend on the message
        // or the session id.
        assertEquals("message:send", MessageSend.create(textMessage("x"), "s").getEventName());
        // Text content is written as a plain string under "content", not as a nested object.
        assertEquals("Hi there", json.getString("content"));
        assertEquals("text", json.getString("type"));
        assertEquals("user", json.getString("from"));
        assertEquals("chat", json.getString("origin"));
        assertEquals(7L, json.getLong("fingerprint"));
        // Date(1000L) is written as the number 1000, in milliseconds.
        assertEquals(1000L, json.getLong("timestamp"));
        assertEquals("session-1", json.getString("session_id"));
    }

    @Test
    public void storageSyncUpdateWritesMessagesAsArrayAndStateAsObject() throws Exception {
        JSONObject messages = StorageSyncUpdate.ofMessage(textMessage("Stored")).toJsonObject();
        assertEquals("storage:sync:update", StorageSyncUpdate.ofMessage(textMessage("x")).getEventName());
        assertEquals("message", messages.getString("type"));
        // The key is only checked for its "message/" prefix; "data" is an array holding the one
        // message.
        assertTrue(messages.getString("key").startsWith("message/"));
        assertEquals("Stored", messages.getJSONArray("data").getJSONObject(0).getString("content"));

        ConversationState state = new ConversationState();
        state.setIdentity(ConversationState.Prompt.Identity.PHONE);
        JSONObject sync = StorageSyncUpdate.ofState(state).toJsonObject();
        assertEquals("state", sync.getString("type"));
        // The state is written as an object under "data", and Identity.PHONE becomes the
        // lower-case "phone".
        assertEquals("phone", sync.getJSONObject("data").getJSONObject("intent").getString("identity"));
    }
}
