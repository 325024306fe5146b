package im.crisp.client.internal.data.model;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.data.Event;

/**
 * Describes a "session:created" event.
 */
public final class SessionCreated extends Event {

    /**
     * Event name.
     */
    public static final String EVENT_NAME = "session:created";

    @SerializedName("session_id")
    private String sessionId;

    /**
     * Empty constructor used to instantiate object from JSON.
     */
    private SessionCreated() {
        this.eventName = EVENT_NAME;
    }

    public final String getSessionId() {
        return sessionId;
    }
}
