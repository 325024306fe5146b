/*
 * Shows an image from a URL through a DelayedLoadingImageView that the constructor adds to the
 * card in code. loadImage only passes the URL on to that view. setContentMargin changes just the
 * top margin: 7dp inside a stack chain and 0 otherwise.
 */
package im.crisp.client.internal.ui.adapter.message;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import im.crisp.client.R;
import im.crisp.client.internal.utils.ClientUtils;
import im.crisp.client.internal.utils.DelayedLoadingImageView;

import java.net.URL;

final class UrlImageMessageHolder extends MessageViewHolder {

    public static final int MAX_IMAGE_WIDTH = (int) ClientUtils.dpToPx(180);
    public static final int MAX_IMAGE_HEIGHT = (int) ClientUtils.dpToPx(100);
    public static final int MARGIN_SMALL = (int) ClientUtils.dpToPx(6);
    public static final int MARGIN_GROUPED = (int) ClientUtils.dpToPx(7);

    private DelayedLoadingImageView imageView;

    UrlImageMessageHolder(@NonNull Context context, @NonNull View itemView) {
        super(itemView);
        FrameLayout card = itemView.findViewById(R.id.crisp_message_content);
        // One view is created per holder and kept across rebinds, and each loadImage call hands it
        // a new URL.
        imageView = new DelayedLoadingImageView(context);
        // MATCH_PARENT on both axes makes the image fill the whole card.
        card.addView(imageView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    void setContentMargin(boolean isStackChain) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) content.getLayoutParams();
        lp.setMargins(lp.leftMargin, isStackChain ? MARGIN_GROUPED : 0, lp.rightMargin, lp.bottomMargin);
        content.setLayoutParams(lp);
    }

    /**
     * Binds a message to the view.
     *
     * @param imageURL The image url
     */
    final void loadImage(@NonNull final URL imageURL) {
        imageView.setImageURL(imageURL);
    }

}
