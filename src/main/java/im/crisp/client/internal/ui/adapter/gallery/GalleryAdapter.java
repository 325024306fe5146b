/*
 * Feeds a ViewPager with one GalleryPage per file. Every page shares one listener, so each can
 * report its top margin and the start of its zoom back to the gallery.
 */
package im.crisp.client.internal.ui.adapter.gallery;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import im.crisp.client.internal.model.content.File;

import java.util.List;

/**
 * Pages of the gallery: one {@link GalleryPage} per image, loading its image once measured.
 */
public final class GalleryAdapter extends PagerAdapter {

    private final Context context;
    private final List<File> files;
    private final GalleryPage.Listener listener;

    public GalleryAdapter(@NonNull Context context, @NonNull List<File> files, @NonNull GalleryPage.Listener listener) {
        this.context = context;
        this.files = files;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // Each page gets its position so the listener's top-margin callbacks can be matched to a
        // page.
        final GalleryPage page = new GalleryPage(context, position, listener);
        page.setImageURL(files.get(position).getUrl());
        // The page fills the container, and the page itself is returned as the key that
        // isViewFromObject later compares by identity.
        container.addView(page, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The key object is the view itself, so the page created in instantiateItem is removed
        // directly.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}
