package im.crisp.client.internal.data.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.data.Event;
import im.crisp.client.internal.model.Link;
import im.crisp.client.internal.model.Message;
import im.crisp.client.internal.model.MessageSender;
import im.crisp.client.internal.content.MessageContent;

import java.util.Date;
import java.util.List;

/**
 * Describes a "message:sent" event.
 */
public final class MessageSent extends Event {

    /**
     * Event name.
     */
    public static final String EVENT_NAME = "message:sent";

    /**
     * Message timestamp.
     */
    @SerializedName("timestamp")
    @NonNull
    private Date timestamp;

    /**
     * Message content.
     */
    @SerializedName("content")
    @NonNull
    private MessageContent content;

    /**
     * Message unique fingerprint.
     */
    @SerializedName("fingerprint")
    private long fingerprint;

    /**
     * Message type identifier.
     */
    @SerializedName("type")
    @NonNull
    private Message.MessageType type;

    /**
     * Message origin.
     */
    @SerializedName("origin")
    @NonNull
    private Message.Origin origin;

    /**
     * Sender identifier.
     */
    @SerializedName("user")
    @NonNull
    private MessageSender user;

    /**
     * Messages related links.
     */
    @SerializedName("preview")
    @Nullable
    private List<Link> preview;

    /**
     * Whether the message has been read.
     */
    @SerializedName("read")
    private boolean read;

    /**
     * Whether the message is from the current user.
     */
    @SerializedName("is_me")
    private boolean isMe;

    /**
     * Message sender.
     */
    @SerializedName("from")
    @NonNull
    private Message.Sender sender;

    /**
     * Empty constructor used to instantiate object from JSON.
     */
    public MessageSent() {
        // Gson and the field constructor both rely on this to set the event name, which is not
        // read from the JSON.
        this.eventName = EVENT_NAME;
    }

    /**
     * Constructs a MessageSent event with the specified parameters.
     *
     * @param content     the message content
     * @param fingerprint the message fingerprint
     * @param sender      the sender of the message
     * @param isMe        true if the message is from current user, false otherwise
     * @param origin      the message origin
     * @param preview     the message preview
     * @param timestamp   the message timestamp
     * @param type        the message type
     * @param read        true if the message is read, false otherwise
     * @param user        the message user information
     */
    public MessageSent(@NonNull MessageContent content, long fingerprint, @NonNull Message.Sender sender,
                       boolean isMe, @NonNull Message.Origin origin, @Nullable List<Link> preview,
                       @NonNull Date timestamp, @NonNull Message.MessageType type, boolean read,
                       @NonNull MessageSender user) {
        // Must run before the assignments so events built from fields carry the same name as
        // parsed ones.
        this();
        this.content = content;
        this.fingerprint = fingerprint;
        this.sender = sender;
        this.isMe = isMe;
        this.origin = origin;
        this.preview = preview;
        this.timestamp = timestamp;
        this.type = type;
        this.read = read;
        this.user = user;
    }

    /**
     * Creates a {@link MessageSent} event by copying data from a given {@link Message}.
     *
     * @param message the Message object from which the MessageSent object is to be created
     * @return a new MessageSent object containing the data from the provided Message object
     */
    public static MessageSent fromMessage(@NonNull Message message) {
        // The argument order mirrors the constructor: getFrom goes to sender, getType to type and
        // getUser to user. Nothing checks for nulls at runtime, despite the annotations.
        return new MessageSent(message.getContent(), message.getFingerprint(), message.getFrom(),
                message.isMe(), message.getOrigin(), message.getPreview(), message.getTimestamp(),
                message.getType(), message.isRead(), message.getUser());
    }

    /**
     * Converts this {@link MessageSent} event back into a {@link Message}.
     *
     * @return a new Message object containing the data from this MessageSent event
     */
    public Message toMessage() {
        // The field order matches the constructor. isMe and read are adjacent-type booleans that
        // the compiler cannot tell apart. preview is handed over by reference, and a missing
        // "fingerprint" in the JSON arrives as 0.
        return new Message(content, fingerprint, sender, isMe, origin, preview,
                timestamp, type, read, user);
    }
}
