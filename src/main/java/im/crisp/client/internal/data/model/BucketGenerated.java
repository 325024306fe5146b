package im.crisp.client.internal.data.model;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.data.Event;

import java.net.URL;

/**
 * Describes a "bucket:url:upload:generated" event.
 */
public class BucketGenerated extends Event {

    /**
     * Event name.
     */
    public static final String EVENT_NAME = "bucket:url:upload:generated";

    /**
     * Bucket ID.
     */
    @SerializedName("id")
    private String bucketId;

    /**
     * File identifier.
     */
    @SerializedName("identifier")
    private String fileIdentifier;

    /**
     * File type.
     */
    @SerializedName("type")
    private String fileType;

    /**
     * From.
     */
    @SerializedName("from")
    private String sender;

    /**
     * Upload policy.
     */
    @SerializedName("policy")
    private Policy uploadPolicy;

    /**
     * Generated URLs.
     */
    @SerializedName("url")
    private UrlPair url;

    /**
     * Empty constructor used to instantiate object from JSON.
     */
    private BucketGenerated() {
        // The event name is not read from the JSON. It is fixed here so Gson-built instances still
        // carry it.
        this.eventName = EVENT_NAME;
    }

    /**
     * Returns the generated Bucket ID of the file upload.
     *
     * @return the Bucket ID
     */
    public final String getBucketId() {
        return bucketId;
    }

    /**
     * Returns the file size limit.
     *
     * @return the file size limit, 0 if no policy is provided
     */
    public final int getSizeLimit() {
        // A missing policy and an explicit size limit of 0 both return 0, so callers cannot tell
        // them apart.
        return uploadPolicy != null ? uploadPolicy.sizeLimit : 0;
    }

    /**
     * Returns the resource URL of the file upload.
     *
     * @return the resource URL, or null if no resource URL is provided
     */
    @Nullable
    public final URL getResourceUrl() {
        // Returns null both when the "url" object is absent and when it lacks a "resource" key.
        return url != null ? url.resource : null;
    }

    /**
     * Returns the signed URL of the file upload.
     *
     * @return the signed URL, or null if no signed URL is provided.
     */
    @Nullable
    public final URL getSignedUrl() {
        // Returns null both when the "url" object is absent and when it lacks a "signed" key.
        return url != null ? url.signed : null;
    }

    /**
     * Checks if there is a signed URL.
     *
     * @return true if the signed URL is not null, false otherwise
     */
    public final boolean hasSignedUrl() {
        // True only when the "url" object and its "signed" entry are both present.
        return getSignedUrl() != null;
    }

    /**
     * Describes a generated upload policy.
     */
    private static final class Policy {

        /**
         * Size limit for the upload.
         */
        @SerializedName("size_limit")
        private int sizeLimit;
    }

    /**
     * Describes a pair containing the generated signed and resource URLs.
     */
    private static final class UrlPair {

        /**
         * Resource URL.
         */
        @SerializedName("resource")
        private URL resource;

        /**
         * Signed URL.
         */
        @SerializedName("signed")
        private URL signed;
    }
}
