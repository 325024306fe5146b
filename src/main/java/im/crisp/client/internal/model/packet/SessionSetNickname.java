/*
 * Builds the outbound packet that sets the session's nickname; the constructor fixes the event
 * name and stores the string, which is sent unchanged under "nickname".
 */
package im.crisp.client.internal.model.packet;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.data.OutboundAction;

/**
 * Describes a "session:set_nickname" packet: sets the session's nickname.
 */
public final class SessionSetNickname extends OutboundAction {

    /**
     * Event name.
     */
    public static final String EVENT_NAME = "session:set_nickname";

    @SerializedName("nickname")
    private final String nickname;

    public SessionSetNickname(String nickname) {
        this.eventName = EVENT_NAME;
        this.nickname = nickname;
    }
}
