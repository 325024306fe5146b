package im.crisp.client.internal.model.packet;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.content.MessageContent;
import im.crisp.client.internal.data.OutboundAction;

/**
 * Describes a "message:update" packet: the user changed the content of a message, such as a
 * picker choice or a field value.
 */
public final class MessageUpdate extends OutboundAction {

    /**
     * Event name.
     */
    public static final String EVENT_NAME = "message:update";

    @SerializedName("fingerprint")
    private final long fingerprint;

    @SerializedName("content")
    private final MessageContent content;

    public MessageUpdate(long fingerprint, MessageContent content) {
        this.eventName = EVENT_NAME;
        this.fingerprint = fingerprint;
        this.content = content;
    }
}
