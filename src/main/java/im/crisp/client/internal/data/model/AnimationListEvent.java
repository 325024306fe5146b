package im.crisp.client.internal.data.model;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.content.Link;
import im.crisp.client.internal.data.Event;

import java.util.List;

/**
 * Describes a "media:animation:listed" event: the animations found for a query.
 */
public final class AnimationListEvent extends Event {

    /**
     * Event name.
     */
    public static final String EVENT_NAME = "media:animation:listed";

    @SerializedName("results")
    private List<Link> animations;

    /**
     * Empty constructor used to instantiate object from JSON.
     */
    private AnimationListEvent() {
        this.eventName = EVENT_NAME;
    }

    public final List<Link> getAnimations() {
        return animations;
    }
}
