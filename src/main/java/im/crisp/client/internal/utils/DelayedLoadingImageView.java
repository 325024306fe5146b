/*
 * Defers fetching its image until the view is measured. setImageURL clears the shown image, stores
 * the URL, marks the view empty and requests layout, and the next onMeasure asks ImageCache to
 * load a preview into this view. After setBitmap or setDrawable record content, later measure
 * passes stop requesting it.
 */
package im.crisp.client.internal.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;

import im.crisp.client.internal.cache.ImageCache;

import java.net.URL;

public class DelayedLoadingImageView extends AppCompatImageView {

    private URL imageUrl;
    /**
     * Protected, so subclasses can read or change whether a load is still needed.
     */
    protected boolean hasContent;

    public DelayedLoadingImageView(Context context) {
        super(context);
        configureView(context);
    }

    public DelayedLoadingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        configureView(context);
    }

    public DelayedLoadingImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        configureView(context);
    }

    protected void configureView(Context context) {
        setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // onMeasure can run many times, so a preview is requested only while a URL is set and no
        // content has arrived.
        if (imageUrl != null && !hasContent) {
            ImageCache.getInstance().loadPreview(this, imageUrl);
        }
    }

    public final void setImageURL(@NonNull URL url) {
        setImageDrawable(null);
        imageUrl = url;
        hasContent = false;
        requestLayout();
    }

    public void setBitmap(@NonNull Bitmap bitmap) {
        setImageBitmap(bitmap);
        hasContent = true;
    }

    public final void setDrawable(@NonNull Drawable drawable) {
        setImageDrawable(drawable);
        hasContent = true;
    }
}
