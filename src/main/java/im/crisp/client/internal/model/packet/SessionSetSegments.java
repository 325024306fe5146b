/*
 * Builds the outbound packet that sets the session's segments, sent as a JSON array of strings
 * under "segments"; the constructor keeps the caller's list rather than a copy.
 */
package im.crisp.client.internal.model.packet;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.data.OutboundAction;

import java.util.List;

/**
 * Describes a "session:set_segments" packet: sets the session's segments.
 */
public final class SessionSetSegments extends OutboundAction {

    /**
     * Event name.
     */
    public static final String EVENT_NAME = "session:set_segments";

    @SerializedName("segments")
    private final List<String> segments;

    public SessionSetSegments(List<String> segments) {
        this.eventName = EVENT_NAME;
        this.segments = segments;
    }
}
