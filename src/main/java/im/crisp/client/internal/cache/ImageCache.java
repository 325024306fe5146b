package im.crisp.client.internal.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.jakewharton.disklrucache.DiskLruCache;

import im.crisp.client.Crisp;
import im.crisp.client.R;
import im.crisp.client.internal.model.UserProfile;
import im.crisp.client.internal.content.Link;
import im.crisp.client.internal.net.client.avatar.AvatarRest;
import im.crisp.client.internal.ui.adapter.gallery.GalleryPage;
import im.crisp.client.internal.utils.DelayedLoadingImageView;
import im.crisp.client.internal.utils.GifDecoder;
import im.crisp.client.internal.utils.RoundedDrawable;
import im.crisp.client.internal.utils.ScaledBitmapDrawable;
import im.crisp.client.internal.utils.ThemeUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.net.ssl.HttpsURLConnection;

/**
 * An image cacher based on {@link DiskLruCache disk LRU cache}.
 */
@SuppressWarnings({"FieldCanBeLocal"})
public final class ImageCache {

    private static final String LOG_TAG = "CrispImageCache";

    /** Cache storage directory. */
    private static final String CACHE_SUBDIR = "/im.crisp.client/cache/img";

    // The prefixes keep avatars, GIFs and previews apart inside one disk cache. DiskLruCache
    // accepts only lowercase letters, digits, '_' and '-' in keys, so profile.userId must stay
    // within that set. A negative hash code adds only a '-'.
    private static final String AVATAR_WEBSITE_KEY = "avatar_website";
    private static final String AVATAR_OPERATOR_KEY_PREFIX = "avatar_operator_";
    private static final String GIF_KEY_PREFIX = "gif_";
    private static final String PREVIEW_KEY_PREFIX = "preview_";

    /** Maximum cache storage allowed. */
    private static final int MAX_CACHE_SIZE = 20 * 1024 * 1024; // (20 MB)

    /** Number of values per cache entry. Must be positive. */
    private static final int VALUE_COUNT = 1;

    // One cache per process. Both getInstance variants return it, and only the context passed on
    // first creation is used.
    @Nullable
    private static ImageCache instance = null;

    /**
     * Interface to establish communication between {@link ImageCache} and implementing class.
     */
    public interface LoadCallback {
        /**
         * Called on the main thread after a download, or on the caller's thread when the GIF was
         * already cached.
         */
        void onGifLoaded(@NonNull GifDecoder gif);
        void onLoadFailed();
    }

    /**
     * Runnable task to download GIF file async from remote URL.
     */
    private static final class GifDownloadTask extends AsyncTask<URL, Integer, URL> {

        /** Runtime listener. */
        private final LoadCallback listener;

        private GifDownloadTask(@NonNull LoadCallback listener) {
            this.listener = listener;
        }

        @Override
        protected URL doInBackground(URL... params) {
            // Runtime
            HttpsURLConnection con = null;
            InputStream in = null;
            OutputStream out = null;
            DiskLruCache.Editor cacheEditor = null;
            // URL of the downloaded file, once committed
            URL selectedUrl = null;
            try {
                URL targetUrl = params[0];
                ImageCache cache = ImageCache.getInstance();
                // Entries are keyed by the URL's hash code, so equal prefix and hash always
                // address the same entry. edit returns null while another editor is open on the
                // key, so a second concurrent load of the same GIF reports failure.
                cacheEditor = cache.diskCache.edit(GIF_KEY_PREFIX + targetUrl.hashCode());
                if (cacheEditor == null) {
                    // Cache entry is being edited elsewhere
                    return null;
                }

                // Open new output stream (target file section)
                out = cacheEditor.newOutputStream(0);
                con = (HttpsURLConnection) targetUrl.openConnection();
                con.connect();
                // A non-OK response reports failure through a null result.
                if (con.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                    return null;
                }
                // Open new input stream (image file section)
                in = con.getInputStream();

                byte[] buffer = new byte[4 * 1024]; // Use 4 KB for download buffer size
                int read;

                while ((read = in.read(buffer)) != -1) {
                    /* Copy the downloaded bytes until the end of the stream */
                    if (isCancelled()) {
                        // Task has been cancelled (clear the cached image to download again later)
                        return targetUrl;
                    }
                    out.write(buffer, 0, read);
                }
                // Commit only after the whole stream has been copied, so a partial download never
                // becomes readable under this key.
                cacheEditor.commit();
                // Store URL
                selectedUrl = targetUrl;
            } catch (IOException e) {
                // Every IOException path ends with a null result, so onPostExecute reports
                // failure.
                e.printStackTrace();
            } finally {
                try {
                    if (out != null) {
                        // Close opened output stream
                        out.close();
                    }
                    if (in != null) {
                        // Close opened input stream
                        in.close();
                    }
                } catch (IOException ignore) {
                }
                if (cacheEditor != null) {
                    // An open editor locks its key, so a download that was not committed is dropped
                    cacheEditor.abortUnlessCommitted();
                }
                if (con != null) {
                    // Disconnect opened connection
                    con.disconnect();
                }
            }
            // Null unless the entry was committed in full.
            return selectedUrl;
        }

        @Override
        protected void onPostExecute(@Nullable URL url) {
            ImageCache cache = ImageCache.getInstance();

            // Removed first so cancelAll no longer tries to cancel a task whose result is already
            // being delivered.
            cache.removeTask(this);

            if (url == null) {
                listener.onLoadFailed();
                return;
            }

            // Reads the GIF back from the cache instead of from memory, so it is decoded from the
            // committed file.
            GifDecoder decoder = cache.readGif(url);
            if (decoder == null) {
                listener.onLoadFailed();
                return;
            }

            // A decoded GIF with a side of 1 pixel or less counts as a failure. Its entry is
            // deleted so it is not served from the cache again.
            if (!cache.isValidGif(decoder)) {
                listener.onLoadFailed();
                cache.removeGif(url);
                return;
            }

            listener.onGifLoaded(decoder);
        }

        @Override
        protected void onCancelled(@Nullable URL url) {
            // Runs on the main thread instead of onPostExecute. url is non-null only when
            // cancellation was seen inside the copy loop.
            ImageCache cache = ImageCache.getInstance();

            // Remove the task from the pending tasks list
            cache.removeTask(this);

            // Execute the callback
            listener.onLoadFailed();

            // Remove the corrupted GIF from cache
            if (url != null) {
                cache.removeGif(url);
            }
        }
    }

    /**
     * Runnable task to download Preview file async from remote URL.
     */
    private static final class PreviewDownloadTask extends AsyncTask<URL, Integer, URL> {

        /** Weak reference to the target view. */
        private final WeakReference<DelayedLoadingImageView> viewRef;

        /**
         * Held weakly so a pending download does not keep a destroyed view alive. These tasks are
         * not queued in pendingTasks, so cancelAll does not stop them.
         */
        private PreviewDownloadTask(@NonNull DelayedLoadingImageView view) {
            this.viewRef = new WeakReference<>(view);
        }

        @Override
        protected URL doInBackground(URL... params) {
            // Runtime
            HttpsURLConnection con = null;
            InputStream in = null;
            OutputStream out = null;
            DiskLruCache.Editor cacheEditor = null;
            // URL of the downloaded file, once committed
            URL selectedUrl = null;
            try {
                URL targetUrl = params[0];
                ImageCache cache = ImageCache.getInstance();
                cacheEditor = cache.diskCache.edit(PREVIEW_KEY_PREFIX + targetUrl.hashCode());
                if (cacheEditor == null) {
                    // Cache entry is being edited elsewhere
                    return null;
                }

                // Open new output stream (target file section)
                out = cacheEditor.newOutputStream(0);
                con = (HttpsURLConnection) targetUrl.openConnection();
                con.connect();
                if (con.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                    return null;
                }
                // Open new input stream (image file section)
                in = con.getInputStream();

                byte[] buffer = new byte[4 * 1024]; // Use 4 KB for download buffer size
                int read;

                while ((read = in.read(buffer)) != -1) {
                    /* Copy the downloaded bytes until the end of the stream */
                    out.write(buffer, 0, read);
                }
                cacheEditor.commit();
                // Store URL
                selectedUrl = targetUrl;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (out != null) {
                        // Close opened output stream
                        out.close();
                    }
                    if (in != null) {
                        // Close opened input stream
                        in.close();
                    }
                } catch (IOException ignore) {
                }
                if (cacheEditor != null) {
                    // An open editor locks its key, so a download that was not committed is dropped
                    cacheEditor.abortUnlessCommitted();
                }
                if (con != null) {
                    // Disconnect opened connection
                    con.disconnect();
                }
            }
            return selectedUrl;
        }

        @Override
        protected void onPostExecute(@Nullable URL url) {
            if (url == null) {
                // Download failed
                return;
            }
            ImageCache cache = ImageCache.getInstance();

            // A bitmap that cannot be decoded leaves the view as it is. An invalid one is removed
            // so the next load downloads it again.
            final Bitmap bitmap = cache.readPreview(url);
            if (bitmap == null) {
                return;
            } else if (!cache.isValidBitmap(bitmap)) {
                cache.removePreview(url);
                return;
            }

            DelayedLoadingImageView view = viewRef.get();
            // The view may have been collected during the download. The cached file stays in that
            // case.
            if (view == null) {
                // View has been destroyed
                return;
            }

            int width = view.getMeasuredWidth();
            // Gallery pages take the bitmap whole and need no measured width. Other views skip the
            // result until they have been measured.
            if (view instanceof GalleryPage) {
                cache.applyBitmap(view, width, view.getMeasuredHeight(), 0.0f, ImageView.ScaleType.MATRIX, bitmap);
            } else {
                if (width <= 0) {
                    // View has not been measured yet
                    return;
                }
                cache.applyBitmap(
                    view,
                    width, ScaledBitmapDrawable.PREVIEW_WIDTH,
                    ScaledBitmapDrawable.PREVIEW_HEIGHT,
                    ImageView.ScaleType.CENTER_CROP,
                    bitmap
                );
            }
        }

    }

    /** Queue of pending tasks already launched to download the requested GIFs. */
    private ConcurrentLinkedQueue<GifDownloadTask> pendingTasks = new ConcurrentLinkedQueue<>();

    /** Underlying LRU Cache database. */
    private DiskLruCache diskCache;


    /*
    INSTANCE ACCESS
     */

    /**
     * Get the instance of the {@link ImageCache}, creating it if needed.
     *
     * @param context Current {@link Context} instance.
     * @return Current instance of the {@link ImageCache} class.
     */
    public static ImageCache getInstance(@NonNull Context context) {
        if (instance == null) {
            instance = new ImageCache(context);
        }
        return instance;
    }

    /**
     * Get the current instance of the {@link ImageCache}.
     *
     * @return Current instance of the {@link ImageCache} class.
     */
    public static ImageCache getInstance() {
        if (instance == null) {
            // Instantiate with the global context instance
            instance = new ImageCache(Crisp.getContext());
        }
        return instance;
    }


    /*
    CONSTRUCTORS
     */

    /**
     * Main constructor, handles the opening of the in-storage database.
     *
     * @param context Current {@link Context} instance.
     */
    private ImageCache(@NonNull Context context) {
        // Initialize the DiskLruCache
        File cacheDir = context.getCacheDir();
        try {
            String cachePath = cacheDir.getCanonicalPath() + CACHE_SUBDIR;
            // App version 1 and one value per entry. DiskLruCache discards an existing cache whose
            // stored app version differs, so changing the 1 empties it. It evicts least recently
            // used entries once the total passes 20 MB.
            diskCache = DiskLruCache.open(new File(cachePath), 1, VALUE_COUNT, MAX_CACHE_SIZE);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /*
    VALIDATION
     */

    private boolean isValidBitmap(@NonNull Bitmap bitmap) {
        // Both sides must exceed 1 pixel, so 0×0, 1×1 and 1×N bitmaps are all rejected.
        final int height = bitmap.getHeight();
        final int width = bitmap.getWidth();
        return height > 1 && width > 1;
    }

    private boolean isValidGif(@NonNull GifDecoder gif) {
        final int height = gif.getHeight();
        final int width = gif.getWidth();
        return height > 1 && width > 1;
    }


    /*
    AVATAR
     */

    /**
     * Load an avatar image from a user to the specified image view,
     * improving performance and user experience by asynchronously getting the image from local memory.
     *
     * @param view    Image view to apply the final avatar to.
     * @param size    Size in pixels to use for the final avatar.
     * @param profile User profile to load the avatar from.
     */
    public void loadAvatar(@NonNull final AppCompatImageView view, final int size, @NonNull final UserProfile profile) {
        // An unknown profile shows the website avatar instead of an operator avatar.
        boolean asWebsite = profile.isUnknown();
        Bitmap cachedAvatar = asWebsite ? readWebsiteAvatar() : readOperatorAvatar(profile);
        if (cachedAvatar != null) {
            // Image is already in the cache, display it directly
            if (!applyBitmap(view, size, -1.0f, ImageView.ScaleType.FIT_XY, cachedAvatar)) {
                showPlaceholder(view, size);
            }
        } else {
            // Image is not in the cache or has expired, remove old avatar and set the placeholder
            showPlaceholder(view, size);
            if (asWebsite) {
                // Display website avatar
                loadWebsiteAvatar(view, size);
            } else {
                AvatarRest.fetchOperatorAvatar(new AvatarRest.AvatarCallback() {
                    @Override
                    public void onLoaded(@NonNull final Bitmap avatar) {
                        // Perform validation checks to ensure bitmap won't be empty
                        if (isValidBitmap(avatar)) {
                            // Bitmap is valid and meets requirements
                            applyBitmap(view, size, -1.0f, ImageView.ScaleType.FIT_XY, avatar);
                            writeOperatorAvatar(avatar, profile);
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable error) {
                        // Operation failed, log message and display placeholder
                        Log.e(LOG_TAG, error.getLocalizedMessage());
                        // Placeholder again on error. The website path skips this because
                        // loadAvatar has already set one.
                        showPlaceholder(view, size);
                    }
                }, profile.userId);
            }
        }
    }

    /**
     * Load the website avatar to the given image view,
     * improving performance and user experience by asynchronously getting the image from local memory.
     *
     * @param view Image view to apply the final avatar to.
     * @param size Size in pixels to use for the final avatar.
     */
    private void loadWebsiteAvatar(@NonNull final AppCompatImageView view, final int size) {
        // The cache is read again here, because this method can also be reached without a prior
        // lookup.
        Bitmap cachedAvatar = readWebsiteAvatar();
        if (cachedAvatar != null) {
            // Avatar is present inside the cache
            applyBitmap(view, size, -1.0f, ImageView.ScaleType.FIT_XY, cachedAvatar);
        } else {
            AvatarRest.fetchOwnAvatar(new AvatarRest.AvatarCallback() {
                @Override
                public void onLoaded(@NonNull final Bitmap avatar) {
                    // Perform validation checks to ensure bitmap won't be empty
                    if (isValidBitmap(avatar)) {
                        applyBitmap(view, size, -1.0f, ImageView.ScaleType.FIT_XY, avatar);
                        writeWebsiteAvatar(avatar);
                    }
                }

                @Override
                public void onError(@NonNull Throwable error) {
                    // Operation failed, log message and placeholder is already set
                    Log.e(LOG_TAG, error.getLocalizedMessage());
                }
            });
        }
    }

    /**
     * Set the avatar placeholder on the given image view.
     *
     * @param view Image view to apply the placeholder to.
     * @param size Size in pixels to use for the placeholder.
     */
    private void showPlaceholder(@NonNull final AppCompatImageView view, final int size) {
        final Context context = Crisp.getContext();
        // Nothing is drawn without a global context. createScaledBitmap throws for a size of 0 or
        // less, so size must be positive.
        if (context != null) {
            Crisp.runOnMainThread(() -> {
                // Color the placeholder background to the configured color
                view.setBackground(new RoundedDrawable(ThemeUtils.ThemeColor.getThemeColor().getShade600(), size));
                // Generate the placeholder and scale it to the given size
                Bitmap placeholder = Bitmap.createScaledBitmap(
                        BitmapFactory.decodeResource(context.getResources(), R.drawable.crisp_avatar_placeholder),
                        size, size, false
                );
                view.setImageDrawable(new ScaledBitmapDrawable(placeholder, -1.0f));
            });
        }
    }


    /*
    PREVIEW
     */

    /**
     * Load a preview image of a website image given in the filesystem cache,
     * improving performance and user experience by asynchronously getting the image from local memory.
     *
     * @param view         Image view to apply the final preview to.
     * @param previewUrl   Preview URL to load the asset from.
     */
    public void loadPreview(@NonNull final DelayedLoadingImageView view, @NonNull final URL previewUrl) {
        Bitmap cachedPreview = readPreview(previewUrl);
        if (cachedPreview != null) {
            int width = view.getMeasuredWidth();
            //show preview on gallery page and in chat
            if (view instanceof GalleryPage) {
                applyBitmap(view, width, view.getMeasuredHeight(), 0.0f, ImageView.ScaleType.MATRIX, cachedPreview);
            } else {
                // With a cached preview but no measured width nothing is shown, and no download
                // starts either.
                if (width > 0) {
                    applyBitmap(
                        view, width,
                        ScaledBitmapDrawable.PREVIEW_WIDTH,
                        ScaledBitmapDrawable.PREVIEW_HEIGHT,
                        ImageView.ScaleType.CENTER_CROP,
                        cachedPreview
                    );
                }
            }
        } else {
            // Image is not in the cache or has expired, trigger async task for the image
            new PreviewDownloadTask(view).execute(previewUrl);
        }
    }


    /*
    GENERIC BITMAP
     */

    /**
     * <p>Set the given bitmap on the current image view with the requested effects.</p>
     * <p>If the {@code bitmap} parameter is considered empty (eg. dimensions of 0 or 1),
     * the bitmap won't be set on the view.</p>
     *
     * @param view      Image view to apply the final avatar to.
     * @param size      Size in pixels to use for the final avatar.
     * @param radius    Corner radius to use on the final avatar.
     * @param scaleType Type of scale to apply to the bitmap.
     * @param bitmap    Target bitmap to apply to the image view.
     * @return {@code true} if the bitmap was successfully applied, {@code false} otherwise.
     */
    private boolean applyBitmap(
            @NonNull final AppCompatImageView view,
            final int size,
            final float radius,
            final ImageView.ScaleType scaleType,
            @NonNull final Bitmap bitmap
    ) {
        // Square target: the same value is used as width and height.
        return applyBitmap(view, size, size, radius, scaleType, bitmap);
    }

    /**
     * <p>Set the given bitmap on the current image view with the requested effects.</p>
     * <p>If the {@code bitmap} parameter is considered empty (eg. dimensions of 0 or 1),
     * the bitmap won't be set on the view.</p>
     *
     * @param view      Image view to apply the final avatar to.
     * @param width     Width in pixels to use for the final avatar.
     * @param height    Height in pixels to use for the final avatar.
     * @param radius    Corner radius to use on the final avatar.
     * @param scaleType Type of scale to apply to the bitmap.
     * @param bitmap    Target bitmap to apply to the image view.
     * @return {@code true} if the bitmap was successfully applied, {@code false} otherwise.
     */
    private boolean applyBitmap(
        @NonNull final AppCompatImageView view,
        final int width,
        final int height,
        final float radius,
        final ImageView.ScaleType scaleType,
        @NonNull final Bitmap bitmap
    ) {
        // The check runs before posting, so the return value reflects validity only. true means
        // the work was queued on the main thread, not that it has been drawn yet.
        if (!isValidBitmap(bitmap)) {
            return false;
        }
        Crisp.runOnMainThread(() -> {
            // Show the avatar frame (remove background)
            view.setBackgroundResource(android.R.color.transparent);

            // CENTER_CROP requires a DelayedLoadingImageView and MATRIX requires a GalleryPage,
            // otherwise the casts fail on the main thread. MATRIX ignores width, height and
            // radius.
            switch (scaleType) {
                case CENTER_CROP: {
                    int scaledBitmapWidth = bitmap.getWidth();
                    int scaledBitmapHeight = bitmap.getHeight();

                    float scaleX = (float) width / scaledBitmapWidth;
                    float scaleY = (float) height / scaledBitmapHeight;

                    float scale = Math.max(scaleX, scaleY);

                    Matrix matrix = new Matrix();
                    matrix.setScale(scale, scale);

                    // Worked example: a 400×200 bitmap into a 100×100 target gives scaleX 0.25 and
                    // scaleY 0.5, so scale is 0.5. The crop is 200×200 taken from x 100, y 0, and
                    // the matrix shrinks it to 100×100.
                    int cropWidth = (int) Math.floor(width / scale);
                    int cropHeight = (int) Math.floor(height / scale);

                    // Bitmap.createBitmap throws for a width or height of 0, so each crop side is
                    // held at 1 or more.
                    int cropWidthCorrected = Math.max(1, cropWidth);
                    int cropHeightCorrected = Math.max(1, cropHeight);
                    // The offsets centre the crop on the source, so equal margins are cut from
                    // both sides of the longer axis.
                    Bitmap cropped = Bitmap.createBitmap(
                            bitmap,
                            (scaledBitmapWidth - cropWidthCorrected) / 2,
                            (scaledBitmapHeight - cropHeightCorrected) / 2,
                            cropWidthCorrected,
                            cropHeightCorrected,
                            matrix,
                            false
                    );
                    ScaledBitmapDrawable drawable = new ScaledBitmapDrawable(cropped,radius);
                    ((DelayedLoadingImageView) view).setDrawable(drawable);

                    break;

                }
                case MATRIX: {
                    ((GalleryPage) view).setBitmap(bitmap);
                    break;
                }

                default: {
                    // Transform raw bitmap to the configured scale
                    Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, false);
                    // Show the completed bitmap
                    view.setImageDrawable(new ScaledBitmapDrawable(scaled, radius));
                    break;
                }
            }

        });
        return true;
    }


    /*
    GIF
     */

    /**
     * Get the GIF refered by the URL provided from the LRU cache or asynchronously start a download task to get the GIF.
     *
     * @param link     URL to the target GIF file.
     * @param listener Callback with image object.
     */
    public final synchronized void load(@NonNull final Link link, @NonNull final LoadCallback listener) {
        URL url = link.getUrl();
        // A link without a URL fails immediately, and no task is started.
        if (url == null) {
            listener.onLoadFailed();
            return;
        }

        GifDecoder gif = readGif(url);
        if (gif != null) {
            // Image is already in the cache, display it directly
            listener.onGifLoaded(gif);
        } else {
            // Image is not in the cache or has expired, trigger async task for the image
            GifDownloadTask task = new GifDownloadTask(listener);
            // The task is queued before it starts so cancelAll can reach it at once. The task
            // takes itself off the queue when it finishes or is cancelled.
            pendingTasks.add(task);
            task.execute(url);
        }
    }

    private synchronized void removeTask(@NonNull final GifDownloadTask task) {
        pendingTasks.remove(task);
    }

    /**
     * Cancel all scheduled download tasks.
     */
    public final synchronized void cancelAll() {
        Iterator<GifDownloadTask> it = pendingTasks.iterator();
        while (it.hasNext()) {
            GifDownloadTask task = it.next();
            // Only tasks that accept cancellation are dropped here. A task that has already
            // finished stays until its onPostExecute calls removeTask.
            if (task.cancel(true)) {
                it.remove();
            }
        }
    }


    /*
    LRU CACHE
     */

    /**
     * Attempt to get the locally cached operator avatar bitmap.
     *
     * @param profile User profile to read the avatar from.
     * @return The requested operator avatar bitmap (if any).
     */
    @Nullable
    private Bitmap readOperatorAvatar(@NonNull final UserProfile profile) {
        return readBitmap(AVATAR_OPERATOR_KEY_PREFIX + profile.userId);
    }

    /**
     * Attempt to get the locally cached website avatar bitmap.
     *
     * @return The requested website avatar bitmap (if any).
     */
    @Nullable
    private Bitmap readWebsiteAvatar() {
        return readBitmap(AVATAR_WEBSITE_KEY);
    }

    @Nullable
    private Bitmap readPreview(@NonNull final URL url) {
        return readBitmap(PREVIEW_KEY_PREFIX + url.hashCode());
    }

    @Nullable
    private  Bitmap readBitmap(String key) {
        try (DiskLruCache.Snapshot snapshot = diskCache.get(key)) {
            if (snapshot == null) {
                return null;
            }
            return BitmapFactory.decodeStream(snapshot.getInputStream(0));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private boolean writeOperatorAvatar(@NonNull Bitmap avatar, @NonNull UserProfile profile) {
        return writeBitmap(avatar, AVATAR_OPERATOR_KEY_PREFIX + profile.userId);
    }

    private boolean writeWebsiteAvatar(@NonNull Bitmap avatar) {
        return writeBitmap(avatar, AVATAR_WEBSITE_KEY);
    }

    /**
     * Removes the cached website avatar entry.
     *
     * @return {@code true} if an entry was removed, {@code false} otherwise.
     */
    public boolean removeWebsiteAvatar() {
        return removeEntry(AVATAR_WEBSITE_KEY);
    }

    private void removePreview(@NonNull URL destinationURL) {
        removeEntry(PREVIEW_KEY_PREFIX + destinationURL.hashCode());
    }

    private boolean writeBitmap(@NonNull Bitmap bitmap, @NonNull String key) {
        try {
            final DiskLruCache.Editor editor = diskCache.edit(key);
            if (editor == null) {
                return false;
            }
            // PNG is lossless, so the quality value has no effect. Returns false when the key is
            // already being edited.
            try (OutputStream out = editor.newOutputStream(0)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
                editor.commit();
            } finally {
                editor.abortUnlessCommitted();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private boolean removeEntry(@NonNull String key) {
        try {
            // Returns false both when the key is absent and when removal fails.
            return diskCache.remove(key);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Nullable
    private GifDecoder readGif(@NonNull URL url) {
        try (DiskLruCache.Snapshot snapshot = diskCache.get(GIF_KEY_PREFIX + url.hashCode())) {
            if (snapshot == null) {
                // Does not exist
                return null;
            }

            GifDecoder decoder = new GifDecoder();
            InputStream in = snapshot.getInputStream(0);
            // Status: 0 = decoded, 1 = decoding error, 2 = unable to open
            int statusCode = decoder.read(in, in.available());
            switch (statusCode) {
                case 0:
                    return decoder;
                case 1:
                    Log.e(LOG_TAG, "GIF: Error decoding " + url.toString());
                    return null;
                case 2:
                    Log.e(LOG_TAG, "GIF: Unable to open " + url.toString());
                    return null;
                // Any other status is treated as a decoding failure.
                default:
                    return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private boolean removeGif(@NonNull URL url) {
        try {
            return diskCache.remove(GIF_KEY_PREFIX + url.hashCode());
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

}
