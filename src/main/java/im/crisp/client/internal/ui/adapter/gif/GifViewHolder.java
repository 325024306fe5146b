/*
 * Plays one GIF link in an image view. bind asks the image cache to load the link, with this
 * holder as the callback. On success, the decoder is stored and played by a Timer that advances
 * one frame per tick, center-crops the frame and posts it to the view on the main thread. A failed
 * load or reset stops the timer and drops the decoder. Tapping the image reports the link to the
 * Crisp bus as the selected GIF.
 */
package im.crisp.client.internal.ui.adapter.gif;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.Crisp;
import im.crisp.client.R;
import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.cache.ImageCache;
import im.crisp.client.internal.content.Link;
import im.crisp.client.internal.utils.GifDecoder;
import im.crisp.client.internal.utils.ScaledBitmapDrawable;

import java.util.Timer;
import java.util.TimerTask;

final class GifViewHolder extends RecyclerView.ViewHolder implements ImageCache.LoadCallback {

    private final AppCompatImageView imageView;
    private Timer timer;
    private GifDecoder gifDecoder;

    GifViewHolder(@NonNull final View itemView) {
        super(itemView);
        imageView = itemView.findViewById(R.id.crisp_image_gif);
    }

    final void bind(@NonNull final Link link) {
        ImageCache.getInstance().load(link, this);
        imageView.setOnClickListener(view -> CrispBus.getInstance().selectGif(link));
    }

    @Override
    public void onGifLoaded(@NonNull final GifDecoder decoder) {
        setDecoder(decoder);
    }

    @Override
    public void onLoadFailed() {
        reset();
    }

    private void setDecoder(@NonNull final GifDecoder decoder) {
        // Cancels any timer still playing an earlier GIF before the new decoder takes over.
        reset();

        gifDecoder = decoder;
        startAnimation();
    }

    public final void startAnimation() {
        if (gifDecoder != null) {
            final float targetWidth = ScaledBitmapDrawable.TARGET_WIDTH;
            final float targetHeight = ScaledBitmapDrawable.TARGET_HEIGHT;
            final int frameWidth = gifDecoder.getWidth();
            final int frameHeight = gifDecoder.getHeight();
            // The larger ratio makes the scaled frame cover the whole target, and the crop keeps
            // the centred part. For example, a 200x100 frame with a 100x100 target gives scale
            // max(0.5, 1) = 1 and a 100x100 crop at x = 50, y = 0.
            final float scale = Math.max(targetWidth / frameWidth, targetHeight / frameHeight);
            final Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            // Center-crop the frame to the target size
            final int cropW = (int) Math.floor(targetWidth / scale);
            final int cropH = (int) Math.floor(targetHeight / scale);
            final int cropX = (frameWidth - cropW) / 2;
            final int cropY = (frameHeight - cropH) / 2;
            // The task keeps the decoder its crop was computed for, as reset may clear the field.
            final GifDecoder decoder = gifDecoder;
            final TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    decoder.advance();
                    // A frame that createBitmap rejects, such as one whose crop falls outside it,
                    // is skipped, and the next tick tries the following frame.
                    try {
                        final Bitmap frame = decoder.getCurrentFrame();
                        final ScaledBitmapDrawable drawable = new ScaledBitmapDrawable(Bitmap.createBitmap(frame, cropX, cropY, cropW, cropH, matrix, false), ScaledBitmapDrawable.CORNER_RADIUS);
                        Crisp.runOnMainThread(() -> imageView.setImageDrawable(drawable));
                    } catch (final ArrayIndexOutOfBoundsException | IllegalArgumentException ignored) {
                    }
                }
            };
            stopAnimation();
            timer = new Timer();
            // The duration is spread evenly over the frames, so 1000 over 20 frames gives a 50 ms
            // period; the first tick runs at once.
            timer.schedule(task, 0, gifDecoder.getDuration() / gifDecoder.getFrameCount());
        }
    }

    public final void stopAnimation() {
        if (timer != null) {
            timer.cancel();
            // purge drops cancelled tasks. Nulling the field lets startAnimation build a fresh
            // Timer, since a cancelled Timer cannot schedule again.
            timer.purge();
            timer = null;
        }
    }

    public final void reset() {
        stopAnimation();
        gifDecoder = null;
    }
}
