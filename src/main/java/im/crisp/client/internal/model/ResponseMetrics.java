package im.crisp.client.internal.model;

import com.google.gson.annotations.SerializedName;

/**
 * Response metrics of the website's operators.
 */
public final class ResponseMetrics {

    /**
     * Average response time, in milliseconds.
     */
    @SerializedName("average")
    private long average;

    public final long getAverage() {
        return average;
    }
}
