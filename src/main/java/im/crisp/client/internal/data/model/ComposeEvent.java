package im.crisp.client.internal.data.model;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.data.Event;

/**
 * Describes a "message:compose:received" event: an operator starts or stops typing.
 */
public final class ComposeEvent extends Event {

    /**
     * Event name.
     */
    public static final String EVENT_NAME = "message:compose:received";

    @SerializedName("type")
    private Action action;

    /**
     * Empty constructor used to instantiate object from JSON.
     */
    private ComposeEvent() {
        this.eventName = EVENT_NAME;
    }

    public final Action getAction() {
        return action;
    }

    public enum Action {
        @SerializedName("start")
        START,
        @SerializedName("stop")
        STOP
    }
}
