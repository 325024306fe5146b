package im.crisp.client.internal.model.packet;

import im.crisp.client.internal.data.OutboundAction;

/**
 * Describes a "session:heartbeat" packet, sent to keep the session active.
 */
public final class HeartbeatEvent extends OutboundAction {

    /**
     * Event name.
     */
    public static final String EVENT_NAME = "session:heartbeat";

    public HeartbeatEvent() {
        this.eventName = EVENT_NAME;
    }
}
