package im.crisp.client.internal.model.packet;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.data.OutboundAction;
import im.crisp.client.internal.utils.ClientUtils;

import java.util.List;

/**
 * Describes a "session:create" packet: creates a new session, bound to a token when one is set.
 */
public final class SessionCreate extends OutboundAction {

    /**
     * Event name.
     */
    public static final String EVENT_NAME = "session:create";

    @SerializedName("token")
    @Nullable
    private final String token;

    @SerializedName("locales")
    private final List<String> locales;

    @SerializedName("timezone")
    private final int timezone;

    public SessionCreate(@Nullable String token) {
        this.eventName = EVENT_NAME;
        this.token = token;
        this.locales = ClientUtils.getLocales();
        this.timezone = ClientUtils.getTimezoneOffsetMinutes();
    }
}
