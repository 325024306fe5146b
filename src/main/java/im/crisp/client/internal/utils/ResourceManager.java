package im.crisp.client.internal.utils;

import androidx.annotation.NonNull;

import im.crisp.client.internal.bus.CrispSocket;
import im.crisp.client.internal.cache.ImageCache;

/**
 * Releases what the chat screen held once it is gone.
 */
public final class ResourceManager {

    private static ResourceManager instance;

    @NonNull
    public static ResourceManager getInstance() {
        if (instance == null) {
            instance = new ResourceManager();
        }
        return instance;
    }

    /**
     * Cancels the image downloads and drops the socket. The socket is replaced by a new,
     * unconnected one at once, so the socket is no longer available when this returns, even
     * though the old socket closes asynchronously.
     */
    public void release() {
        ImageCache.getInstance().cancelAll();
        CrispSocket.getInstance(true);
    }
}
