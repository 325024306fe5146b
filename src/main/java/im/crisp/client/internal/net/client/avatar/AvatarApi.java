/*
 * Retrofit interface that fetches avatar images as raw response bodies: a website's avatar by
 * website id, or an operator's by user id, with the size placed into the path. Callers run or
 * enqueue the returned Call.
 */
package im.crisp.client.internal.net.client.avatar;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Avatar images of the image server.
 */
public interface AvatarApi {

    @GET("avatar/website/{WEBSITE_ID}/{SIZE}/")
    Call<ResponseBody> getWebsiteAvatar(
            @Path("WEBSITE_ID") String websiteId,
            @Path("SIZE") int size,
            @Query("") String sessionHash
    );

    @GET("avatar/operator/{USER_ID}/{SIZE}/")
    Call<ResponseBody> getOperatorAvatar(
            @Path("USER_ID") String userId,
            @Path("SIZE") int size,
            @Query("") long timestamp
    );
}
