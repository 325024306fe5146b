package im.crisp.client.internal.model.packet;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.data.OutboundAction;

/**
 * Describes a "session:set_phone" packet: sets the session's phone number.
 */
public final class SessionSetPhone extends OutboundAction {

    /**
     * Event name.
     */
    public static final String EVENT_NAME = "session:set_phone";

    @SerializedName("phone")
    private final String phone;

    public SessionSetPhone(String phone) {
        this.eventName = EVENT_NAME;
        this.phone = phone;
    }
}
