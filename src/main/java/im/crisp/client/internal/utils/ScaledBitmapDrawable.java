/*
 * Draws a bitmap stretched to fill its bounds and clipped to a rounded rectangle, by painting with
 * a bitmap shader. The shader is built once in the constructor, and each draw rebuilds the
 * shader's local matrix from the current bounds and then works out the corner radius. The
 * intrinsic size reports the bitmap's own pixel size, and alpha and color filter act on the shared
 * paint.
 */
package im.crisp.client.internal.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Bitmap drawable scaled to its bounds with rounded corners. A negative radius draws a circle.
 */
public final class ScaledBitmapDrawable extends Drawable {

    /**
     * Size, in pixels, of the animation frames.
     */
    public static final float TARGET_WIDTH = 240f;
    /**
     * Equal to TARGET_WIDTH, so the animation frames are square.
     */
    public static final float TARGET_HEIGHT = 240f;
    /**
     * Size of the image previews.
     */
    public static final int PREVIEW_WIDTH = 320;
    /**
     * With PREVIEW_WIDTH this gives a 4:3 preview, 320 by 240.
     */
    public static final float PREVIEW_HEIGHT = 240f;
    /**
     * Corner radius of the GIF picker cells.
     */
    public static final float CORNER_RADIUS = 8f;
    /**
     * Radius of the animation messages: square corners.
     */
    public static final float DEFAULT_MODE = 0f;

    private final Bitmap bitmap;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Matrix matrix = new Matrix();
    private final RectF rect = new RectF();
    /**
     * Negative means a full half-side radius, zero means square corners, and any other value is
     * capped at half the shorter side in draw.
     */
    private final float radius;

    public ScaledBitmapDrawable(@NonNull Bitmap bitmap, float radius) {
        this.bitmap = bitmap;
        this.radius = radius;
        // The shader is created once here; draw only updates its local matrix.
        this.paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        rect.set(getBounds());
        // Scaling is per axis, so the aspect ratio is not kept: a 100x50 bitmap in 200x200 bounds
        // scales by 2 and 4. The translation comes after the scale, so the bitmap's top-left lands
        // on the bounds' corner and not on the canvas origin.
        matrix.setScale(rect.width() / bitmap.getWidth(), rect.height() / bitmap.getHeight());
        matrix.postTranslate(rect.left, rect.top);
        paint.getShader().setLocalMatrix(matrix);
        float half = Math.min(rect.width(), rect.height()) / 2;
        // With 240x160 bounds, half is 80: a radius of -1 gives 80, 8 gives 8 and 100 gives 80.
        float r = radius < 0 ? half : Math.min(radius, half);
        canvas.drawRoundRect(rect, r, r, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return bitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmap.getHeight();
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
