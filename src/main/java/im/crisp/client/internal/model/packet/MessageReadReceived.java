/*
 * Outbound acknowledgement that the user has seen one operator message, identified by its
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
 * Describes a "message:acknowledge:read:received" packet: the user has seen an operator's message.
 */
public final class MessageReadReceived extends OutboundAction {

    /**
     * Event name.
     */
    public static final String EVENT_NAME = "message:acknowledge:read:received";

    /**
     * The wire format is a list, yet each packet built here carries one fingerprint.
     */
    @SerializedName("fingerprints")
    private final List<Long> fingerprints;

    public MessageReadReceived(@NonNull Message message) {
        this.eventName = EVENT_NAME;
        // Built with singletonList, so the list cannot be changed after construction and always
        // has size one.
        this.fingerprints = Collections.singletonList(message.getFingerprint());
    }
}
