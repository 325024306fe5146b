/*
 * Builds the outbound packet that stores either conversation state or messages on the server. The
 * private constructor is reached only through the factories ofState, ofMessage and ofMessages,
 * which pick the UpdateType to match the data, and it derives a request key from that type. A
 * single message is wrapped in a one-element list, so MESSAGE data always goes out as a list.
 */
package im.crisp.client.internal.model.packet;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.data.OutboundAction;
import im.crisp.client.internal.model.ConversationState;
import im.crisp.client.internal.model.Message;
import im.crisp.client.internal.utils.ClientUtils;

import java.util.Collections;
import java.util.List;

/**
 * Describes a "storage:sync:update" packet: stores the conversation state or messages of the
 * session on the server.
 */
public final class StorageSyncUpdate extends OutboundAction {

    /**
     * Event name.
     */
    public static final String EVENT_NAME = "storage:sync:update";

    @SerializedName("key")
    private final String key;

    @SerializedName("type")
    private final UpdateType type;

    /**
     * A {@link ConversationState} for {@link UpdateType#STATE}, a list of messages for
     * {@link UpdateType#MESSAGE}.
     */
    @SerializedName("data")
    private final Object data;

    private StorageSyncUpdate(@NonNull UpdateType type, @NonNull Object data) {
        this.eventName = EVENT_NAME;
        // Derived by ClientUtils.makeRequestKey from the type, once per packet, when the packet is
        // constructed.
        this.key = ClientUtils.makeRequestKey(type);
        this.type = type;
        this.data = data;
    }

    public static StorageSyncUpdate ofState(@NonNull ConversationState state) {
        return new StorageSyncUpdate(UpdateType.STATE, state);
    }

    public static StorageSyncUpdate ofMessage(@NonNull Message message) {
        return ofMessages(Collections.singletonList(message));
    }

    public static StorageSyncUpdate ofMessages(@NonNull List<Message> messages) {
        return new StorageSyncUpdate(UpdateType.MESSAGE, messages);
    }

    public final UpdateType getType() {
        return type;
    }

    public enum UpdateType {
        @SerializedName("message")
        MESSAGE("message"),
        @SerializedName("state")
        STATE("state");

        private final String value;

        UpdateType(String value) {
            this.value = value;
        }

        public final String getValue() {
            return value;
        }
    }
}
