/*
 * Builds the outbound packet that carries the session's company; Gson serializes the Company as a
 * nested object under "company", beside the event name set in the constructor.
 */
package im.crisp.client.internal.model.packet;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.data.Company;
import im.crisp.client.internal.data.OutboundAction;

/**
 * Describes a "session:set_company" packet: sets the session's company.
 */
public final class SessionSetCompany extends OutboundAction {

    /**
     * Event name.
     */
    public static final String EVENT_NAME = "session:set_company";

    @SerializedName("company")
    private final Company company;

    public SessionSetCompany(Company company) {
        this.eventName = EVENT_NAME;
        this.company = company;
    }
}
