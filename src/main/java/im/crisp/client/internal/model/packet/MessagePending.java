/*
 * Outbound acknowledgement that one operator message reached the client, sent as that message's
 * fingerprint.
 */
package im.crisp.client.internal.model.packet;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.data.OutboundAction;
import im.crisp.client.internal.model.Message;

import java.util.Collections;
import java.util.List;

/**
 * Describes a "message:acknowledge:pending" packet: an operator's message reached the client.
 */
public final class MessagePending extends OutboundAction {

    /**
     * Event name.
     */
    public static final String EVENT_NAME = "message:acknowledge:pending";

    /**
     * An array on the wire, but it always holds the single fingerprint given to the constructor.
     */
    @SerializedName("fingerprints")
    private final List<Long> fingerprints;

    public MessagePending(@NonNull Message message) {
        this.eventName = EVENT_NAME;
        // singletonList fixes the list at one immutable entry, so acknowledging several messages
        // takes one packet per message.
        this.fingerprints = Collections.singletonList(message.getFingerprint());
    }
}
