package im.crisp.client.internal.utils;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.gifdecoder.StandardGifDecoder;

/**
 * GIF decoder of the image cache and the animation views, on top of Glide's standard decoder.
 * read() returns 0 when decoded, 1 on a format error and 2 when the data cannot be opened.
 */
public final class GifDecoder extends StandardGifDecoder {

    private static final int DEFAULT_FRAME_DELAY_MS = 100;

    public GifDecoder() {
        super(new BitmapProvider() {
            @NonNull
            @Override
            public Bitmap obtain(int width, int height, @NonNull Bitmap.Config config) {
                return Bitmap.createBitmap(width, height, config);
            }

            @Override
            public void release(@NonNull Bitmap bitmap) {
            }

            @NonNull
            @Override
            public byte[] obtainByteArray(int size) {
                return new byte[size];
            }

            @Override
            public void release(@NonNull byte[] bytes) {
            }

            @NonNull
            @Override
            public int[] obtainIntArray(int size) {
                return new int[size];
            }

            @Override
            public void release(@NonNull int[] array) {
            }
        });
    }

    /**
     * Returns the duration of one loop of the animation, in milliseconds; a frame without a delay,
     * such as the only frame of a still GIF, counts for {@link #DEFAULT_FRAME_DELAY_MS}.
     */
    public int getDuration() {
        int duration = 0;
        for (int i = 0; i < getFrameCount(); i++) {
            duration += getDelay(i) > 0 ? getDelay(i) : DEFAULT_FRAME_DELAY_MS;
        }
        return duration;
    }

    /**
     * Returns the frame the decoder was last advanced to.
     */
    public Bitmap getCurrentFrame() {
        return getNextFrame();
    }
}
