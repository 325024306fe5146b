/*
 * Gson-filled result of a helpdesk article search, holding the list of matching articles.
 */
package im.crisp.client.internal.data.model;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.data.Event;

import java.util.List;

/**
 * Describes a "helpdesk:article:searched" event: the helpdesk articles found for a query.
 */
public final class ArticleSearchEvent extends Event {

    /**
     * Event name.
     */
    public static final String EVENT_NAME = "helpdesk:article:searched";

    /**
     * The field stays null when the JSON has no "results" key, so callers must handle null as well
     * as an empty list.
     */
    @SerializedName("results")
    private List<Article> articles;

    /**
     * Empty constructor used to instantiate object from JSON.
     */
    private ArticleSearchEvent() {
        // Gson runs this private no-arg constructor, so eventName is set even though the JSON
        // payload does not carry it.
        this.eventName = EVENT_NAME;
    }

    public final List<Article> getArticles() {
        return articles;
    }

    /**
     * One search result. Each field is filled from its key, and any key missing from the JSON
     * leaves that field null.
     */
    public static final class Article {

        @SerializedName("title")
        private String title;

        @SerializedName("locale")
        private String locale;

        @SerializedName("slug")
        private String slug;

        public final String getTitle() {
            return title;
        }

        public final String getLocale() {
            return locale;
        }

        public final String getSlug() {
            return slug;
        }
    }
}
