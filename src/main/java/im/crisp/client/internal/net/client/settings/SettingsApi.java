package im.crisp.client.internal.net.client.settings;

import im.crisp.client.internal.model.PreludeResponse;
import im.crisp.client.internal.data.model.Settings;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Defines the endpoints for the Crisp Settings API.
 */
public interface SettingsApi {

    /**
     * Perform a "prelude" request.
     *
     * @param websiteId to pull the correct Website's settings.
     * @param clientQuery query value sent along with the request.
     * @return a call containing the prelude response.
     */
    @GET("{WEBSITE_ID}/prelude/")
    Call<PreludeResponse> getPrelude(
            @Path("WEBSITE_ID") String websiteId,
            @Query("") String clientQuery
    );

    /**
     * Returns the settings of the website.
     *
     * @param websiteId to pull the correct Website's settings.
     * @param timestamp timestamp from the prelude response.
     * @return a call containing the settings response.
     */
    @GET("{WEBSITE_ID}/")
    Call<Settings> getSettings(
            @Path("WEBSITE_ID") String websiteId,
            @Query("") long timestamp
    );
}
