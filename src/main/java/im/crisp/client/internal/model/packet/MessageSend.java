/*
 * Outbound packet carrying one user message. It pairs the target session id with the message's
 * fingerprint, type, content, sender side, origin, timestamp and user. The values are read from
 * the Message once, when create builds the packet, and are then held in final fields for
 * serialization.
 */
package im.crisp.client.internal.model.packet;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.content.MessageContent;
import im.crisp.client.internal.data.OutboundAction;
import im.crisp.client.internal.model.Message;
import im.crisp.client.internal.model.MessageSender;

import java.util.Date;

/**
 * Describes a "message:send" packet: a message of the user.
 */
public final class MessageSend extends OutboundAction {

    /**
     * Event name.
     */
    public static final String EVENT_NAME = "message:send";

    @SerializedName("session_id")
    private final String sessionId;

    @SerializedName("fingerprint")
    private final long fingerprint;

    @SerializedName("type")
    private final Message.MessageType type;

    /**
     * Declared as the MessageContent interface, so how it is written depends on the adapters of
     * the Gson that serializes the packet, such as the factories GsonProvider registers.
     */
    @SerializedName("content")
    private final MessageContent content;

    @SerializedName("from")
    private final Message.Sender from;

    @SerializedName("origin")
    private final Message.Origin origin;

    @SerializedName("timestamp")
    private final Date timestamp;

    @SerializedName("user")
    private final MessageSender user;

    /**
     * The constructor is private, so create is the only way in. sessionId is not checked and is
     * passed through as given.
     */
    private MessageSend(@NonNull Message message, String sessionId) {
        this.eventName = EVENT_NAME;
        this.sessionId = sessionId;
        this.fingerprint = message.getFingerprint();
        this.type = message.getType();
        this.content = message.getContent();
        this.from = message.getFrom();
        this.origin = message.getOrigin();
        this.timestamp = message.getTimestamp();
        this.user = message.getUser();
    }

    public static MessageSend create(@NonNull Message message, String sessionId) {
        return new MessageSend(message, sessionId);
    }

    /**
     * Only the type and content are exposed, for code that needs to inspect the packet after
     * building it.
     */
    public final Message.MessageType getType() {
        return type;
    }

    public final MessageContent getContent() {
        return content;
    }
}
