/*
 * Shows an image message by loading it from ImageCache as a GifDecoder and playing its frames on a
 * Timer. Each tick advances the decoder, then crops and scales the current frame on the timer
 * thread and posts the drawable to the main thread. A newly loaded image or a failed load first
 * releases the running animation. startAnimation and stopAnimation are public, so the owner can
 * pause and resume playback of the current source.
 */
package im.crisp.client.internal.ui.adapter.message;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;

import im.crisp.client.Crisp;
import im.crisp.client.R;
import im.crisp.client.internal.cache.ImageCache;
import im.crisp.client.internal.content.Link;
import im.crisp.client.internal.utils.ClientUtils;
import im.crisp.client.internal.utils.GifDecoder;
import im.crisp.client.internal.utils.ScaledBitmapDrawable;

import java.util.Timer;
import java.util.TimerTask;

final class ImageMessageHolder extends MessageViewHolder implements ImageCache.LoadCallback {

    public static final int MARGIN_SMALL = (int) ClientUtils.dpToPx(6);
    public static final int MARGIN_GROUPED = (int) ClientUtils.dpToPx(7);

    private final AppCompatImageView imageView;
    private GifDecoder imageSource;
    private Timer timer;

    ImageMessageHolder(@NonNull View itemView) {
        super(itemView);
        imageView = itemView.findViewById(R.id.crisp_image_message);
    }

    @Override
    void setContentMargin(boolean isStackChain) {
        // Only the top margin changes: 7dp inside a stack chain and 0 otherwise.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) content.getLayoutParams();
        lp.setMargins(lp.leftMargin, isStackChain ? MARGIN_GROUPED : 0, lp.rightMargin, lp.bottomMargin);
        content.setLayoutParams(lp);
    }

    /**
     * Loads the image of a link into the view.
     *
     * @param link The link to load
     */
    final void loadImage(@NonNull final Link link) {
        // The result arrives later through onGifLoaded or onLoadFailed.
        ImageCache.getInstance().load(link, this);
    }

    @Override
    public void onGifLoaded(@NonNull final GifDecoder gifDecoder) {
        bindImage(gifDecoder);
    }

    @Override
    public void onLoadFailed() {
        release();
    }

    private void bindImage(@NonNull final GifDecoder gifDecoder) {
        // Stops the previous timer first, so an old GIF never keeps drawing into a reused view.
        release();
        this.imageSource = gifDecoder;
        startAnimation();
    }

    public final void startAnimation() {
        if (imageSource != null) {
            final float width = ScaledBitmapDrawable.TARGET_WIDTH;
            final float height = ScaledBitmapDrawable.TARGET_HEIGHT;
            final int imageWidth = imageSource.getWidth();
            final int imageHeight = imageSource.getHeight();
            // The larger ratio makes the frame cover the target, and the excess is cropped from
            // the centre. For a 200x100 target and a 400x400 image, scale is max(0.5, 0.25) = 0.5,
            // and the crop is 400x200 at offset (0, 100), which scales to 200x100.
            final float scale = Math.max(width / imageWidth, height / imageHeight);
            final Matrix scaleMatrix = new Matrix();
            scaleMatrix.setScale(scale, scale);

            final int scaleWidth = (int) Math.floor(width / scale);
            final int scaleHeight = (int) Math.floor(height / scale);
            final int scaleXOffset = (imageWidth - scaleWidth) / 2;
            final int scaleYOffset = (imageHeight - scaleHeight) / 2;
            // The task keeps the source its crop was computed for, as release or a new GIF may
            // change the field.
            final GifDecoder source = imageSource;

            final TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    source.advance();
                    try {
                        final Bitmap frame = source.getCurrentFrame();
                        final Bitmap smallerFrame = Bitmap.createBitmap(frame, scaleXOffset, scaleYOffset, scaleWidth, scaleHeight, scaleMatrix, false);
                        final ScaledBitmapDrawable drawable = new ScaledBitmapDrawable(smallerFrame, ScaledBitmapDrawable.DEFAULT_MODE);
                        Crisp.runOnMainThread(() -> imageView.setImageDrawable(drawable));
                    } catch (ArrayIndexOutOfBoundsException | IllegalArgumentException ignored) {
                        // Skip frames that cannot be decoded or cropped
                    }
                }
            };

            // Only one timer may run per holder, so any running one is cancelled before the new
            // one starts.
            stopAnimation();

            timer = new Timer();
            // Delay between frames: total duration divided by the frame count
            timer.schedule(timerTask, 0L, imageSource.getDuration() / imageSource.getFrameCount());
        }
    }

    public final void stopAnimation() {
        if (timer != null) {
            timer.cancel();
            // purge drops the cancelled task from the queue, and clearing the field lets
            // startAnimation create a new timer.
            timer.purge();
            timer = null;
        }
    }

    private void release() {
        stopAnimation();
        imageSource = null;
    }
}
