/*
 * Builds avatar URLs and downloads avatar bitmaps for the configured website and for operators.
 * Requests go through one lazily built Retrofit API whose base URL passes through
 * NetworkHelper.getServerUrl and whose OkHttp client fails calls while offline. Website-avatar
 * paths need a joined session from ChatCache and the normalized website ID, while operator paths
 * need only a user ID. Download results reach the caller through AvatarCallback as a decoded
 * Bitmap or as an error.
 */
package im.crisp.client.internal.net.client.avatar;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.internal.cache.ChatCache;
import im.crisp.client.internal.error.CrispException;
import im.crisp.client.internal.error.SdkException;
import im.crisp.client.internal.error.ServerException;
import im.crisp.client.internal.net.client.NetworkHelper;
import im.crisp.client.internal.data.model.SessionJoined;
import im.crisp.client.internal.utils.ClientUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.internal.EverythingIsNonNull;

/**
 * This class provides methods to easily access the Crisp Avatar REST API.
 */
public final class AvatarRest {

    private static final String TAG = "CrispImageREST";

    /**
     * Package endpoints.
     */
    private static final String IMAGE_BASE_URL = "https://image.crisp.chat/";
    /**
     * 42 dp converted to pixels and cast to int, computed once at class initialization and used as
     * the size segment of every avatar path.
     */
    private static final int AVATAR_SIZE = (int) ClientUtils.dpToPx(42);

    /**
     * Created on first use by getApi and reused afterwards, so the base URL stays the one resolved
     * at that first call even if the server property changes later.
     */
    private static AvatarApi api;

    /**
     * Gets the current {@link AvatarApi}.
     *
     * @return a {@link AvatarApi} object.
     */
    private static AvatarApi getApi() {
        if (api == null) {
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(NetworkHelper.getServerUrl(IMAGE_BASE_URL))
                    .client(NetworkHelper.createHttpClient())
                    .build();

            api = retrofit.create(AvatarApi.class);
        }

        return api;
    }

    /**
     * Get an {@link URL} for own Avatar corresponding to the configured Website.
     *
     * @return a {@link URL} for own Avatar corresponding a website or {@code null} if it could not build.
     */
    @Nullable
    public static URL getOwnAvatarUrl() {
        SessionJoined session = ChatCache.getInstance().getSession();
        // The URL embeds the session hash, so without a joined session there is nothing to build.
        if (session == null) return null;

        URL url = null;
        try {
            String websiteId = NetworkHelper.getWebsiteId();
            // Produces a URL such as "<base>avatar/website/<id>/<size>/?<hash>", with the session
            // hash as the whole query string.
            String endpoint =
                    NetworkHelper.getServerUrl(IMAGE_BASE_URL)
                            + "avatar/website/"
                            + websiteId
                            + "/"
                            + AVATAR_SIZE
                            + "/?"
                            + session.getSessionHash();

            url = new URL(endpoint);
        } catch (MalformedURLException | SdkException e) {
            // A malformed URL or an invalid website ID prints the stack trace and leaves url null,
            // which is returned.
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Get an {@link URL} for operator Avatar corresponding to an UserID.
     *
     * @return a {@link URL} for own operator Avatar corresponding to an UserID or {@code null} if it could not build.
     */
    @Nullable
    public static URL getOperatorAvatarUrl(String userId) {
        URL url = null;
        try {
            // The query is the current time in milliseconds, so calls made in different
            // milliseconds yield different URLs for the same operator.
            String endpoint =
                    NetworkHelper.getServerUrl(IMAGE_BASE_URL)
                            + "avatar/operator/"
                            + userId
                            + "/"
                            + AVATAR_SIZE
                            + "/?"
                            + new Date().getTime();

            url = new URL(endpoint);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Fetch the current website avatar.
     *
     * @param avatarCallback is a {@link AvatarCallback} to handle the success and failure results.
     */
    public static void fetchOwnAvatar(@NonNull final AvatarCallback avatarCallback) {

        SessionJoined session = ChatCache.getInstance().getSession();
        if (session == null) {
            // Reported synchronously on the caller's thread, and no request is sent.
            avatarCallback.onError(new CrispException(CrispException.NO_SESSION));
            return;
        }

        try {
            String websiteId = NetworkHelper.getWebsiteId();

            getApi()
                    .getWebsiteAvatar(websiteId, AVATAR_SIZE, session.getSessionHash())
                    .enqueue(new Callback<ResponseBody>() {
                        @EverythingIsNonNull
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            // Non-2xx responses are reported with their HTTP status code wrapped
                            // in a ServerException.
                            if (!response.isSuccessful()) {
                                avatarCallback.onError(new ServerException(response.code()));
                                return;
                            }

                            ResponseBody responseBody = response.body();
                            if (responseBody != null) {
                                // decodeStream returns null when the bytes are not a decodable
                                // image, which is reported as DECODING_IMAGE.
                                Bitmap bitmapImage = BitmapFactory.decodeStream(responseBody.byteStream());
                                if (bitmapImage != null) {
                                    avatarCallback.onLoaded(bitmapImage);
                                } else {
                                    avatarCallback.onError(new ServerException(ServerException.DECODING_IMAGE));
                                }
                            }
                        }

                        @EverythingIsNonNull
                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            // Transport failures land here, including the "No network
                            // connectivity" IOException thrown by the interceptor from
                            // createHttpClient.
                            avatarCallback.onError(new ServerException(t));
                        }
                    });
        } catch (SdkException e) {
            // getWebsiteId throws before the call is enqueued, so this error is also delivered
            // synchronously.
            avatarCallback.onError(e);
        }
    }

    /**
     * Fetch the avatar of an operator.
     *
     * @param avatarCallback is a {@link AvatarCallback} to handle the success and failure results.
     */
    public static void fetchOperatorAvatar(@NonNull final AvatarCallback avatarCallback, String userId) {

        // Needs no session; the timestamp query is the same millisecond value used by
        // getOperatorAvatarUrl.
        getApi()
                .getOperatorAvatar(userId, AVATAR_SIZE, new Date().getTime())
                .enqueue(new Callback<ResponseBody>() {
                    @EverythingIsNonNull
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (!response.isSuccessful()) {
                            avatarCallback.onError(new ServerException(response.code()));
                            return;
                        }

                        ResponseBody responseBody = response.body();
                        if (responseBody != null) {
                            Bitmap bitmapImage = BitmapFactory.decodeStream(responseBody.byteStream());
                            if (bitmapImage != null) {
                                avatarCallback.onLoaded(bitmapImage);
                            } else {
                                avatarCallback.onError(
                                        new ServerException(ServerException.DECODING_IMAGE)
                                );
                            }
                        }
                    }

                    @EverythingIsNonNull
                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        avatarCallback.onError(new ServerException(t));
                    }
                });
    }

    /**
     * A callback to handle success and failure results from {@link AvatarRest} network methods.
     */
    public interface AvatarCallback {

        /**
         * Receives the decoded bitmap from the Retrofit response callback.
         */
        void onLoaded(@NonNull Bitmap bitmap);

        /**
         * May be called synchronously from within fetchOwnAvatar (missing session or invalid
         * website ID), or later from the response and failure callbacks.
         */
        void onError(@NonNull Throwable error);
    }
}
