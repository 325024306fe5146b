package im.crisp.client.internal.model;

import com.google.gson.annotations.SerializedName;

/**
 * Body of the settings prelude request.
 */
public final class PreludeResponse {

    @SerializedName("socket")
    public boolean socketEnabled;

    @SerializedName("timestamp")
    public long timestamp;
}
