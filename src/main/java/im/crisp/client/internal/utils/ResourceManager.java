package im.crisp.client.internal.utils;

import androidx.annotation.NonNull;

import java.util.concurrent.CountDownLatch;

import im.crisp.client.internal.cache.ImageCache;
import io.socket.thread.EventThread;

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
     * Cancels the image downloads and waits for the socket's disconnect, which the chat screen's
     * last listener asked for and socket.io runs on its event thread, so the socket is no longer
     * available when this returns. The socket itself, and the token it holds, stay.
     */
    public void release() {
        ImageCache.getInstance().cancelAll();
        final CountDownLatch closed = new CountDownLatch(1);
        EventThread.exec(closed::countDown);
        try {
            closed.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
