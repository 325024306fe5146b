/*
 * Builds the outbound packet that asks to join an existing session by its id, which Gson
 * serializes as "session_id" next to the event name the constructor sets.
 */
package im.crisp.client.internal.model.packet;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.data.OutboundAction;

/**
 * Describes a "session:join" packet: joins an existing session.
 */
public final class SessionJoin extends OutboundAction {

    /**
     * Event name.
     */
    public static final String EVENT_NAME = "session:join";

    @SerializedName("session_id")
    private final String sessionId;

    public SessionJoin(String sessionId) {
        this.eventName = EVENT_NAME;
        this.sessionId = sessionId;
    }
}
