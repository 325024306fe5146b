/*
 * Outbound packet that reports the user starting or stopping typing, with an optional excerpt of
 * the text.
 */
package im.crisp.client.internal.model.packet;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.data.OutboundAction;

/**
 * Describes a "message:compose:send" packet: the user starts or stops typing.
 */
public final class ComposeSend extends OutboundAction {

    /**
     * Event name.
     */
    public static final String EVENT_NAME = "message:compose:send";

    /**
     * May be null. Gson leaves null fields out of the output by default, so then no excerpt key is
     * sent.
     */
    @SerializedName("excerpt")
    @Nullable
    private final String excerpt;

    @SerializedName("type")
    private final ComposeState state;

    public ComposeSend(@Nullable String excerpt, ComposeState state) {
        this.eventName = EVENT_NAME;
        this.excerpt = excerpt;
        this.state = state;
    }

    /**
     * Written under the "type" key as "start" or "stop".
     */
    public enum ComposeState {
        @SerializedName("start")
        START,
        @SerializedName("stop")
        STOP
    }
}
