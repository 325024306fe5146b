package im.crisp.client.internal.net.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.Crisp;
import im.crisp.client.internal.error.SdkException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.internal.annotations.EverythingIsNonNull;

/**
 * <p>This class provides ways to check for connectivity and monitor network changes.</p>
 *
 * <p>On newer Android versions it uses the {@link ConnectivityManager.NetworkCallback}-API,
 * on older versions it uses the {@link ConnectivityReceiver}.</p>
 */
public final class NetworkHelper {

    /**
     * Base URL used to normalize the WebsiteID.
     */
    private static final String BASE_URL = "https://crisp.chat/";

    /**
     * System property naming the server to use instead of the built-in hosts, e.g.
     * "https://127.0.0.1:8443".
     */
    public static final String SERVER_PROPERTY = "crisp.server";

    /**
     * WebsiteID.
     */
    private static String websiteId;
    /**
     * The raw ID that the cached websiteId was derived from. A different raw value forces a new
     * parse.
     */
    private static String lastRawWebsiteId;

    private static final ArrayList<ConnectivityListener> listeners = new ArrayList<>();

    @Nullable
    private static ConnectivityReceiver receiver;

    @Nullable
    private static ConnectivityManager.NetworkCallback networkCallback;

    /**
     * Points a URL of the built-in hosts at the server of {@link #SERVER_PROPERTY} when it is set, keeping the
     * URL's path.
     */
    @NonNull
    public static String getServerUrl(@NonNull String url) {
        final String server = System.getProperty(SERVER_PROPERTY);
        return server != null ? server + url.replaceFirst("^https://[^/]+", "") : url;
    }

    /**
     * Parse public WebsiteID from Crisp URLs.
     */
    public static String getWebsiteId() throws SdkException {
        String rawWebsiteId = Crisp.getWebsiteId();

        // The cache is used only when a previous parse succeeded and the raw ID is unchanged.
        if (websiteId != null && rawWebsiteId.equals(lastRawWebsiteId)) {
            return websiteId;  // We already legalized and cached the Website ID.
        }

        try {
            // Example: raw "abc" gives the path "/abc" and the ID "abc". Raw "website/abc/" gives
            // "abc", because split drops trailing empty strings. A query is dropped, since only
            // the path is kept: "abc?x=1" becomes "abc".
            URL url = new URL(BASE_URL + rawWebsiteId);

            // The multi-argument URI constructor quotes illegal path characters. Raw "a b"
            // therefore yields the ID "a%20b".
            URI uri = new URI(url.getProtocol(), url.getHost(), url.getPath(), null);
            String uripath = uri.toURL().getPath();
            String[] pathParts = uripath.split("/");
            String newWebsiteId = pathParts[pathParts.length - 1];

            // Both fields are updated only after a successful parse. On failure the previous
            // cached pair stays, and SdkException is thrown.
            websiteId = newWebsiteId;
            lastRawWebsiteId = rawWebsiteId;
        } catch (MalformedURLException | URISyntaxException e) {
            throw new SdkException(SdkException.INVALID_WEBSITE_ID, e);
        }

        return websiteId;
    }

    /**
     * Build HttpClient for Retrofit with current network state awareness.
     */
    public static OkHttpClient createHttpClient() {
        // Add custom HTTP interceptor to add to the current network state awareness.
        Interceptor interceptor = new Interceptor() {
            // Runs as a network interceptor before each request goes out. The IOException thrown
            // here reaches the Retrofit callback's onFailure.
            @EverythingIsNonNull
            @Override
            public Response intercept(Chain chain) throws IOException {
                if (!isConnected()) {
                    throw new IOException("No network connectivity");
                }
                return chain.proceed(chain.request());
            }
        };

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.addNetworkInterceptor(interceptor);

        return builder.build();
    }

    // region Connectivity listeners

    /**
     * Checks if currently an active internet connection is available.
     *
     * @return {@code true} if there is an active internet connection.
     */
    public static boolean isConnected() {
        // A null context falls back to Crisp.getContext().
        return isConnected(null);
    }

    /**
     * Checks if currently an active internet connection is available.
     *
     * @param context with access to the system services to check the networks, if {@code null}
     *                the method will attempt to get the context itself.
     * @return {@code true} if there is an active internet connection.
     */
    public static boolean isConnected(@Nullable Context context) {
        if (context == null) {  // Get the context if it was not passed in.
            context = Crisp.getContext();
        }

        // Without a context, the device is reported as offline, so the interceptor fails every
        // request.
        if (context == null) return false;  // No context to check the network with.

        boolean result = false;

        final ConnectivityManager mgr =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // From Q on, only cellular, Wi-Fi and Ethernet transports count. A network with any other
        // transport alone gives false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // We are using a newer version for checking the network type.

            Network network = mgr.getActiveNetwork();
            NetworkCapabilities nc = mgr.getNetworkCapabilities(network);
            if (nc != null) {
                result = nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                        || nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
            }
        } else {
            // We are using an older version to check for the connection state.

            NetworkInfo netInfo = mgr.getActiveNetworkInfo();
            // A network that is still connecting already counts as connected.
            result = netInfo != null && netInfo.isConnectedOrConnecting();
        }

        return result;
    }

    /**
     * Add a network connectivity listener.
     *
     * @param listener a {@link NetworkHelper.ConnectivityListener}.
     * @return {@code true} if the listener was added, {@code false} if it was already registered.
     */
    public static synchronized boolean addListener(ConnectivityListener listener) {
        // Duplicates are detected by equals(), so one listener is notified at most once per event.
        if (listeners.contains(listener)) return false;

        listeners.add(listener);
        return true;
    }

    /**
     * Remove a network connectivity listener.
     *
     * @param listener a {@link NetworkHelper.ConnectivityListener}.
     * @return {@code true} if the listener was removed, {@code false} if it was not registered.
     */
    public static synchronized boolean removeListener(ConnectivityListener listener) {
        if (!listeners.contains(listener)) return false;

        listeners.remove(listener);
        return true;
    }

    /**
     * Start network monitoring.
     *
     * @param context to access system services.
     */
    public static void startMonitoring(@NonNull Context context) {
        // Below Lollipop a broadcast receiver is used. From Lollipop on, a single callback
        // instance is created once and reused, so that stopMonitoring can unregister that same
        // instance.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // We are using a deprecated version for monitoring network connectivity changes.

            if (receiver == null) receiver = new ConnectivityReceiver();
            context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        } else {
            // We are using a newer version for monitoring network connectivity changes.

            if (networkCallback == null) {
                networkCallback = new ConnectivityManager.NetworkCallback() {
                    /**
                     * Called when the framework has a network connectivity.
                     * @param network the new available network.
                     */
                    @Override
                    public void onAvailable(@NonNull final Network network) {
                        handleConnect();
                    }

                    /**
                     * Called when the network is lost.
                     * @param network the lost network.
                     */
                    @Override
                    public void onLost(@NonNull final Network network) {
                        handleDisconnect();
                    }
                };
            }

            final ConnectivityManager mgr =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            // No capabilities are added to the request beyond the builder's defaults.
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            NetworkRequest request = builder.build();

            mgr.registerNetworkCallback(request, networkCallback);
        }
    }

    /**
     * Stop network monitoring.
     *
     * @param context to access system services.
     */
    public static void stopMonitoring(@NonNull Context context) {
        // startMonitoring must have run first with the same API path. Otherwise receiver or
        // networkCallback is still null here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // We are using a deprecated version for monitoring network connectivity changes.

            context.unregisterReceiver(receiver);
        } else {
            // We are using a newer version for monitoring network connectivity changes.

            final ConnectivityManager mgr =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            mgr.unregisterNetworkCallback(networkCallback);
        }
    }

    /**
     * Listeners are iterated directly under the class lock. A listener must not add or remove
     * listeners from inside onConnected or onDisconnected, or the loop throws
     * ConcurrentModificationException.
     */
    private static synchronized void notifyConnected() {
        for (ConnectivityListener listener : listeners) {
            listener.onConnected();
        }
    }

    private static synchronized void notifyDisconnected() {
        for (ConnectivityListener listener : listeners) {
            listener.onDisconnected();
        }
    }

    // endregion

    // region Handler methods

    /**
     * Handle an incoming "disconnected from network" event.
     */
    /* default */ static void handleDisconnect() {
        notifyDisconnected();
    }

    /**
     * Handle an incoming "connected to network" event.
     */
    /* default */ static void handleConnect() {
        notifyConnected();
    }

    // endregion

    // region SDK independent BroadcastReceiver

    /**
     * A {@link BroadcastReceiver} to listen for network connectivity changes
     * that is compatible with older Android versions.
     */
    private static class ConnectivityReceiver extends BroadcastReceiver {

        /**
         * Called when the BroadcastReceiver is receiving an Intent broadcast.
         * @param context the Context in which the receiver is running.
         * @param intent  the Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            // A broadcast without extras is ignored.
            if (extras == null) return;

            // A missing EXTRA_NO_CONNECTIVITY reads as false, so it is handled as a connect event.
            if (extras.getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY)) {
                handleDisconnect();
            } else {
                handleConnect();
            }
        }
    }

    // endregion

    /**
     * A {@link ConnectivityListener} informs about network changes.
     */
    public interface ConnectivityListener {

        void onConnected();
        void onDisconnected();
    }
}
