/*
 * Displays one image through two matrices: a fit matrix that centres the whole image in the page,
 * and a zoom matrix built from pinch steps; applyMatrix combines the two. A new bitmap or a new
 * size refits, clears the zoom and reports the image's top edge to the listener. Touches are
 * claimed while the image is zoomed or a pinch is in progress.
 */
package im.crisp.client.internal.ui.adapter.gallery;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.annotation.NonNull;

import im.crisp.client.internal.utils.DelayedLoadingImageView;

/**
 * A gallery page: shows one image fitted to the page, and zooms it with a pinch.
 */
@SuppressLint("ViewConstructor")
public final class GalleryPage extends DelayedLoadingImageView {

    private static final float MAX_ZOOM = 4f;

    private final int position;
    private final Listener listener;
    private final Matrix fitMatrix = new Matrix();
    private final Matrix zoomMatrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private Bitmap bitmap;
    private float zoom = 1f;

    public GalleryPage(@NonNull Context context, int position, @NonNull Listener listener) {
        super(context);
        this.position = position;
        this.listener = listener;
        this.scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // The listener hears only of pinches that start unzoomed, so a pinch that
                // continues an existing zoom is not reported again.
                if (zoom == 1f) {
                    listener.onZoomPageAttached(GalleryPage.this);
                }
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the total zoom to 1..MAX_ZOOM and converts it back to a step; e.g. zoom 3
                // with scale factor 2 gives min(4, 6) = 4, so the factor is 4/3 and zoom becomes
                // 4.
                float factor = Math.max(1f, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor())) / zoom;
                zoom *= factor;
                // Scaling about the focus keeps the point under the fingers still.
                zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
    }

    @Override
    protected void configureView(Context context) {
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    public void setBitmap(@NonNull Bitmap bitmap) {
        this.bitmap = bitmap;
        super.setBitmap(bitmap);
        // Fit runs here and on size change, since either the bitmap or the layout may come first.
        fit();
    }

    /**
     * Shows the whole image again.
     */
    public void resetZoom() {
        zoom = 1f;
        zoomMatrix.reset();
        applyMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        return zoom > 1f || scaleDetector.isInProgress() || super.onTouchEvent(event);
    }

    /**
     * Fits the image in the page and reports where its top edge lands.
     */
    private void fit() {
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        RectF image = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // CENTER scales uniformly and centres; e.g. a 1000x500 image in a 500x1000 page scales by
        // 0.5 to 500x250, with its top at 375.
        fitMatrix.setRectToRect(image, new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        fitMatrix.mapRect(image);
        // Any old zoom was built on the previous fit, so it is discarded.
        resetZoom();
        listener.onTopMarginChanged(position, Math.round(image.top));
    }

    private void applyMatrix() {
        Matrix matrix = new Matrix(fitMatrix);
        matrix.postConcat(zoomMatrix);
        setImageMatrix(matrix);
    }

    public interface Listener {

        void onTopMarginChanged(int position, int topMargin);

        void onZoomPageAttached(@NonNull GalleryPage zoomPage);
    }
}
