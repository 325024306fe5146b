package im.crisp.client.internal.data.model;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.data.Event;
import im.crisp.client.internal.model.Message;
import im.crisp.client.internal.content.MessageContent;

/**
 * Describes a "message:updated" event.
 */
public class MessageUpdated extends Event {

    /**
     * Event name.
     */
    public static final String EVENT_NAME = "message:updated";

    /**
     * Message fingerprint.
     */
    @SerializedName("fingerprint")
    private long fingerprint;

    /**
     * Updated message content.
     */
    @SerializedName("content")
    @NonNull
    private MessageContent content;

    /**
     * Empty constructor used to instantiate object from JSON.
     */
    public MessageUpdated() {
        // The event name is not in the JSON, so it is set for both Gson and the field constructor.
        this.eventName = EVENT_NAME;
    }

    /**
     * Constructs a MessageUpdated event with the specified fingerprint and message content.
     *
     * @param fingerprint the fingerprint
     * @param content     the message content
     */
    public MessageUpdated(long fingerprint, @NonNull MessageContent content) {
        // Runs first so events built from fields get the event name.
        this();
        this.content = content;
        this.fingerprint = fingerprint;
    }

    /**
     * Creates a {@link MessageUpdated} event by copying data from a given {@link Message}.
     *
     * @param message the message object from which data is copied
     * @return a new MessageUpdated object containing the data from the provided Message object
     */
    public static MessageUpdated fromMessage(@NonNull Message message) {
        // Copies only the fingerprint and content. All other message fields are left out of this
        // event.
        return new MessageUpdated(message.getFingerprint(), message.getContent());
    }

    /**
     * Returns the content of the updated message.
     *
     * @return the updated message content
     */
    @NonNull
    public final MessageContent getContent() {
        return content;
    }

    /**
     * Returns the message fingerprint.
     *
     * @return the message fingerprint
     */
    public final long getFingerprint() {
        // A payload without "fingerprint" yields 0, which cannot be told apart from a real 0.
        return fingerprint;
    }

}
