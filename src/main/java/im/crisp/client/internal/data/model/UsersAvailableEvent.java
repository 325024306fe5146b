package im.crisp.client.internal.data.model;

import im.crisp.client.internal.data.Event;

/**
 * Describes a "website:users:available" event, whose payload is a bare boolean.
 */
public final class UsersAvailableEvent extends Event {

    /**
     * Event name.
     */
    public static final String EVENT_NAME = "website:users:available";

    private final boolean available;

    public UsersAvailableEvent(boolean available) {
        this.eventName = EVENT_NAME;
        this.available = available;
    }

    public final boolean isAvailable() {
        return available;
    }
}
