/*
 * Fills its bounds with one color as a rounded rectangle, capping the corner radius in draw so
 * that large radii give a circle or pill. A tint list, once set, overrides the constructor color
 * through onStateChange, which picks the tint's color for the current state. isStateful tells the
 * view system whether state changes matter, and alpha and color filter go straight to the shared
 * paint.
 */
package im.crisp.client.internal.utils;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Solid color drawable with rounded corners; a radius of half the shorter side or more draws a
 * circle or a pill. A tint replaces the color, by state.
 */
public final class RoundedDrawable extends Drawable {

    /**
     * Four dp converted to pixels once, when the class is initialised, through ClientUtils.dpToPx.
     */
    public static final float DEFAULT_RADIUS = ClientUtils.dpToPx(4);

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final float radius;
    private ColorStateList tint;

    public RoundedDrawable(int color, float radius) {
        this.paint.setColor(color);
        this.radius = radius;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        rect.set(getBounds());
        // The radius is capped at half the shorter side: for 100x40 bounds and a radius of 50, r
        // becomes 20, so both ends are semicircles.
        float r = Math.min(radius, Math.min(rect.width(), rect.height()) / 2);
        canvas.drawRoundRect(rect, r, r, paint);
    }

    @Override
    public void setTintList(@Nullable ColorStateList tint) {
        this.tint = tint;
        // Applies the current state right away, so the paint takes the tint's color without
        // waiting for the next state change.
        onStateChange(getState());
        invalidateSelf();
    }

    @Override
    public boolean isStateful() {
        return tint != null && tint.isStateful();
    }

    @Override
    protected boolean onStateChange(int[] state) {
        if (tint == null) {
            return false;
        }
        // A state that the list does not cover falls back to the tint's default color.
        paint.setColor(tint.getColorForState(state, tint.getDefaultColor()));
        return true;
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
