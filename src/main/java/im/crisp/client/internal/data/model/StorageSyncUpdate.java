package im.crisp.client.internal.data.model;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.data.Event;

/**
 * Describes a "storage:sync:update" event.
 */
public final class StorageSyncUpdate extends Event {

    /**
     * Event name.
     */
    public static final String EVENT_NAME = "storage:sync:update";

    @SerializedName("ray")
    @NonNull
    private String rayId;

    /**
     * Empty constructor used to instantiate object from JSON.
     */
    private StorageSyncUpdate() {
        // Private, so instances come only from Gson.
        this.eventName = EVENT_NAME;
    }

}
