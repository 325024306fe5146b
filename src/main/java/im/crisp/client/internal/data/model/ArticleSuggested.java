package im.crisp.client.internal.data.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.data.Event;

import java.util.Date;
import java.util.List;

/**
 * Describes a "helpdesk:article:suggested" event.
 */
public final class ArticleSuggested extends Event {

    /**
     * Event name.
     */
    public static final String EVENT_NAME = "helpdesk:article:suggested";

    /**
     * Common identifier.
     */
    @SerializedName("id")
    private Date date;

    /**
     * Search query.
     */
    @SerializedName("suggest")
    private Suggest suggest;

    /**
     * Matching articles.
     */
    @SerializedName("results")
    private List<String> results;

    /**
     * Empty constructor used to instantiate object from JSON.
     */
    private ArticleSuggested() {
        // The event name is not part of the JSON, so Gson instances get it from this constructor.
        this.eventName = EVENT_NAME;
    }

    /**
     * Returns the list of matching articles.
     *
     * @return the list of matching articles; this list can be empty if no matching articles were
     * found
     */
    @NonNull
    public List<String> getResults() {
        // Nothing in this class fills a default. A payload without "results" leaves this null
        // despite @NonNull.
        return results;
    }

    /**
     * Returns the first article in the list of matching articles.
     *
     * @return the first matching article, or null if no articles were matching
     */
    @Nullable
    public String getFirstResult() {
        // An empty list gives null. A null list, from a payload without "results", throws
        // NullPointerException.
        return results.isEmpty() ? null : results.get(0);
    }

    /**
     * Describes a tuple used for suggested article search query.
     */
    private static final class Suggest {

        /**
         * Search query chunks.
         */
        @SerializedName("part")
        private String part;

        /**
         * Search request locale.
         */
        @SerializedName("locale")
        private String locale;

        /**
         * Result limit.
         */
        @SerializedName("limit")
        private int limit;
    }
}
