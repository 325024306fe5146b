package im.crisp.client.internal.model.packet;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.data.OutboundAction;

/**
 * Describes a "helpdesk:article:suggest" packet: asks for a helpdesk search suggestion.
 */
public final class ArticleSuggest extends OutboundAction {

    /**
     * Event name.
     */
    public static final String EVENT_NAME = "helpdesk:article:suggest";

    @SerializedName("part")
    private final String part;

    public ArticleSuggest(String part) {
        this.eventName = EVENT_NAME;
        this.part = part;
    }
}
