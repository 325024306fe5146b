/*
 * Builds the outbound packet that pushes a list of session events, serialized by Gson under
 * "events" beside the event name. The constructor stores the caller's list itself, not a copy.
 */
package im.crisp.client.internal.model.packet;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.data.SessionEvent;
import im.crisp.client.internal.data.OutboundAction;

import java.util.List;

/**
 * Describes a "session:push_events" packet: pushes events to the session.
 */
public final class SessionEvents extends OutboundAction {

    /**
     * Event name.
     */
    public static final String EVENT_NAME = "session:push_events";

    @SerializedName("events")
    private final List<SessionEvent> events;

    public SessionEvents(List<SessionEvent> events) {
        this.eventName = EVENT_NAME;
        this.events = events;
    }
}
