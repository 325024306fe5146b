/*
 * Rasterizes the given drawable once, at its intrinsic size, into a bitmap. Each draw then fills
 * the bounds with a bitmap shader that repeats that bitmap according to the tile mode. Only the
 * bitmap is kept, so later changes to the source drawable do not show.
 */
package im.crisp.client.internal.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Repeats a drawable over its bounds, such as the header tile pattern.
 */
public final class TiledDrawable extends Drawable {

    private final Paint paint = new Paint();

    public TiledDrawable(@NonNull Drawable tile, @NonNull Shader.TileMode tileMode) {
        // A drawable without an intrinsic size reports -1, so each side is kept at least one
        // pixel, because createBitmap rejects a size of zero or less.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, tile.getIntrinsicWidth()), Math.max(1, tile.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The bounds must be set before draw, or the source drawable paints into an empty
        // rectangle.
        tile.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        tile.draw(canvas);
        paint.setShader(new BitmapShader(bitmap, tileMode, tileMode));
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        // No local matrix is set, so the tiles line up with the canvas origin and not with the
        // corner of the bounds.
        canvas.drawRect(getBounds(), paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
