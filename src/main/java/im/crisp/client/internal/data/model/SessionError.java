package im.crisp.client.internal.data.model;

import im.crisp.client.internal.data.Event;

/**
 * Describes a "session:error" event; its error message is read through {@link Event}.
 */
public final class SessionError extends Event {

    /**
     * Event name.
     */
    public static final String EVENT_NAME = "session:error";

    /**
     * Empty constructor used to instantiate object from JSON.
     */
    private SessionError() {
        this.eventName = EVENT_NAME;
    }
}
