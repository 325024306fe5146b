package im.crisp.client.internal.model.packet;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.data.OutboundAction;

/**
 * Describes a "helpdesk:article:search" packet: searches helpdesk articles matching a query.
 */
public final class ArticleSearch extends OutboundAction {

    /**
     * Event name.
     */
    public static final String EVENT_NAME = "helpdesk:article:search";

    @SerializedName("query")
    private final String query;

    public ArticleSearch(String query) {
        this.eventName = EVENT_NAME;
        this.query = query;
    }
}
