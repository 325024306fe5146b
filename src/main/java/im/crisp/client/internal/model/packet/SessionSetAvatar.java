/*
 * Builds the outbound packet that sets the session's avatar; Gson writes the java.net.URL as a
 * string under "avatar", along with the event name the constructor assigns.
 */
package im.crisp.client.internal.model.packet;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.data.OutboundAction;

import java.net.URL;

/**
 * Describes a "session:set_avatar" packet: sets the session's avatar.
 */
public final class SessionSetAvatar extends OutboundAction {

    /**
     * Event name.
     */
    public static final String EVENT_NAME = "session:set_avatar";

    @SerializedName("avatar")
    private final URL avatar;

    public SessionSetAvatar(URL avatar) {
        this.eventName = EVENT_NAME;
        this.avatar = avatar;
    }
}
