package im.crisp.client.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.net.URL;

/**
 * The company of the user, set with {@link im.crisp.client.Crisp#setUserCompany(Company)}.
 */
public final class Company {

    @SerializedName("name")
    private final String name;

    @SerializedName("url")
    @Nullable
    private final URL url;

    @SerializedName("description")
    @Nullable
    private final String companyDescription;

    @SerializedName("employment")
    @Nullable
    private final Employment employment;

    @SerializedName("geolocation")
    @Nullable
    private final Geolocation geolocation;

    /**
     * @param name               the company name
     * @param url                the company website
     * @param companyDescription a short description of the company
     * @param employment         the user's job in the company
     * @param geolocation        where the company is
     */
    public Company(@NonNull String name, @Nullable URL url, @Nullable String companyDescription,
                   @Nullable Employment employment, @Nullable Geolocation geolocation) {
        this.name = name;
        this.url = url;
        this.companyDescription = companyDescription;
        this.employment = employment;
        this.geolocation = geolocation;
    }
}
