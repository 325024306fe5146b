package im.crisp.client.internal.data.model;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.data.Event;

import java.util.List;

/**
 * Describes a "message:acknowledge:read:send" event: an operator read the given messages.
 */
public final class AcknowledgeReadEvent extends Event {

    /**
     * Event name.
     */
    public static final String EVENT_NAME = "message:acknowledge:read:send";

    @SerializedName("fingerprints")
    private List<Long> fingerprints;

    /**
     * Empty constructor used to instantiate object from JSON.
     */
    private AcknowledgeReadEvent() {
        this.eventName = EVENT_NAME;
    }

    public final List<Long> getFingerprints() {
        return fingerprints;
    }
}
