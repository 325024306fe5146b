package im.crisp.client.data;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

/**
 * Where a {@link Company} is.
 */
public final class Geolocation {

    @SerializedName("city")
    @Nullable
    private final String city;

    @SerializedName("country")
    @Nullable
    private final String country;

    /**
     * @param city    the city, e.g. "Nantes"
     * @param country the country code, e.g. "FR"
     */
    public Geolocation(@Nullable String city, @Nullable String country) {
        this.city = city;
        this.country = country;
    }
}
