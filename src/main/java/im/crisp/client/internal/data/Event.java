package im.crisp.client.internal.data;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

/**
 * Base model of the events received from the relay socket or the REST API.
 */
public abstract class Event extends BaseModel {

    /**
     * Raw data attached to the event.
     */
    @Nullable
    protected String eventData;

    /**
     * Error reported by the server instead of the event payload.
     */
    @SerializedName("error")
    @Nullable
    private String errorMessage;

    /**
     * Returns the error reported by the server.
     *
     * @return the error message, or null when the event carries no error
     */
    @Nullable
    public final String getErrorMessage() {
        return errorMessage;
    }
}
