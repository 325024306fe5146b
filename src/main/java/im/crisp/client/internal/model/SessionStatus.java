/*
 * Gson-filled health status of a session, made of a type and the date it applies to.
 */
package im.crisp.client.internal.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * Health status of a session.
 */
public final class SessionStatus {

    @SerializedName("type")
    private StatusType type;

    @SerializedName("date")
    private Date date;

    public final StatusType getType() {
        return type;
    }

    public final Date getDate() {
        return date;
    }

    /**
     * Only "dead" is mapped, so Gson leaves type null for any other string.
     */
    public enum StatusType {
        @SerializedName("dead")
        DEAD
    }
}
