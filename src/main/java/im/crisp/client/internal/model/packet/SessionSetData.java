package im.crisp.client.internal.model.packet;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.data.OutboundAction;

/**
 * Describes a "session:set_data" packet: sets data of the session.
 */
public final class SessionSetData extends OutboundAction {

    /**
     * Event name.
     */
    public static final String EVENT_NAME = "session:set_data";

    @SerializedName("data")
    private final JsonObject data;

    public SessionSetData(JsonObject data) {
        this.eventName = EVENT_NAME;
        this.data = data;
    }
}
