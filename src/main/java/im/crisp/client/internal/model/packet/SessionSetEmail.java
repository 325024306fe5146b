/*
 * Builds the outbound packet that sets the session's email; the constructor fixes the event name
 * and stores the string as given, with no check on its format.
 */
package im.crisp.client.internal.model.packet;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.data.OutboundAction;

/**
 * Describes a "session:set_email" packet: sets the session's email.
 */
public final class SessionSetEmail extends OutboundAction {

    /**
     * Event name.
     */
    public static final String EVENT_NAME = "session:set_email";

    @SerializedName("email")
    private final String email;

    public SessionSetEmail(String email) {
        this.eventName = EVENT_NAME;
        this.email = email;
    }
}
