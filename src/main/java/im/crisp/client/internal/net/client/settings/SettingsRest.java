package im.crisp.client.internal.net.client.settings;

import android.util.Log;

import androidx.annotation.NonNull;

import im.crisp.client.internal.error.CrispException;
import im.crisp.client.internal.error.ParserException;
import im.crisp.client.internal.error.SdkException;
import im.crisp.client.internal.error.ServerException;
import im.crisp.client.internal.model.PreludeResponse;
import im.crisp.client.internal.adapters.GsonProvider;
import im.crisp.client.internal.net.client.NetworkHelper;
import im.crisp.client.internal.data.model.Settings;
import im.crisp.client.internal.utils.ClientUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.internal.EverythingIsNonNull;

/**
 * This class provides methods to easily access the Crisp website data REST API.
 */
public final class SettingsRest {

    private static final String TAG = "CrispSettingsREST";

    /**
     * Package endpoints.
     */
    private static final String BASE_URL = "https://settings.crisp.chat/client/website/";

    private static SettingsApi api;

    /**
     * Gets the current {@link SettingsApi}.
     *
     * @return a {@link SettingsApi} object.
     */
    private static SettingsApi getApi() {
        // Built once on first use, with the shared Gson instance for parsing PreludeResponse and
        // Settings.
        if (api == null) {
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(NetworkHelper.getServerUrl(BASE_URL))
                    .client(NetworkHelper.createHttpClient())
                    .addConverterFactory(GsonConverterFactory.create(GsonProvider.getGson()))
                    .build();

            api = retrofit.create(SettingsApi.class);
        }

        return api;
    }

    /**
     * Perform a HTTP prelude request, ensuring the socket is enabled,
     * and then load the settings.
     *
     * @param settingsCallback is a {@link SettingsCallback} to handle the success and failure results.
     */
    public static void fetchSettings(@NonNull final SettingsCallback settingsCallback) {
        try {
            // An invalid website ID is reported through onError synchronously, and no request is
            // made.
            loadPrelude(NetworkHelper.getWebsiteId(), settingsCallback);
        } catch (SdkException e) {
            settingsCallback.onError(e);
        }
    }

    /**
     * Perform a HTTP prelude request
     * ensuring the socket is enabled.
     */
    private static void loadPrelude(
            final String websiteId,
            final SettingsCallback settingsCallback
    ) {
        Log.d(TAG, "Loading prelude.");

        getApi()
                .getPrelude(websiteId, ClientUtils.getTimestampString())
                .enqueue(new Callback<PreludeResponse>() {
                    @EverythingIsNonNull
                    @Override
                    public void onResponse(Call<PreludeResponse> call, Response<PreludeResponse> response) {
                        // A non-2xx prelude is reported the same way as a disabled socket.
                        if (!response.isSuccessful()) {
                            settingsCallback.onError(new CrispException(CrispException.SOCKET_DISABLED));
                            return;
                        }

                        PreludeResponse prelude = response.body();
                        // Settings are requested only when the prelude body exists and
                        // socketEnabled is true. Its timestamp is passed on to the settings
                        // request.
                        if (prelude == null || !prelude.socketEnabled) {
                            settingsCallback.onError(new CrispException(CrispException.SOCKET_DISABLED));
                            return;
                        }

                        // Socket is enabled, load the settings now.
                        loadSettings(websiteId, prelude.timestamp, settingsCallback);
                    }

                    @EverythingIsNonNull
                    @Override
                    public void onFailure(Call<PreludeResponse> call, Throwable t) {
                        settingsCallback.onError(new ServerException(t));
                    }
                });
    }

    /**
     * Perform a HTTP request loading the website settings
     * for the timestamp given by the prelude.
     */
    private static void loadSettings(
            final String websiteId,
            final long timestamp,
            final SettingsCallback settingsCallback
    ) {
        Log.d(TAG, "Loading settings.");

        // Runs only after a successful prelude, so a settings error always follows a completed
        // prelude call.
        getApi().getSettings(websiteId, timestamp).enqueue(new Callback<Settings>() {
            @EverythingIsNonNull
            @Override
            public void onResponse(Call<Settings> call, Response<Settings> response) {
                // A non-2xx response is reported as "Empty response", the same as a missing body.
                if (!response.isSuccessful()) {
                    settingsCallback.onError(new ParserException(ParserException.EMPTY_RESPONSE));
                    return;
                }

                Settings settings = response.body();
                if (settings == null) {
                    settingsCallback.onError(new ParserException(ParserException.EMPTY_RESPONSE));
                    return;
                }

                // The key is the normalized website ID from NetworkHelper, not the raw value.
                settings.setKey(websiteId);

                settingsCallback.onLoaded(settings);
            }

            @EverythingIsNonNull
            @Override
            public void onFailure(Call<Settings> call, Throwable t) {
                settingsCallback.onError(new ServerException(t));
            }
        });
    }

    /**
     * A callback to handle success and failure results from the {@link SettingsRest} network methods.
     */
    public interface SettingsCallback {

        void onLoaded(Settings settings);
        void onError(Throwable error);
    }
}
