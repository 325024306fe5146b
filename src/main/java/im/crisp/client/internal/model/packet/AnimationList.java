package im.crisp.client.internal.model.packet;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.data.OutboundAction;

/**
 * Describes a "media:animation:list" packet: searches animations matching a query.
 */
public final class AnimationList extends OutboundAction {

    /**
     * Event name.
     */
    public static final String EVENT_NAME = "media:animation:list";

    @SerializedName("query")
    private final String query;

    public AnimationList(String query) {
        this.eventName = EVENT_NAME;
        this.query = query;
    }
}
