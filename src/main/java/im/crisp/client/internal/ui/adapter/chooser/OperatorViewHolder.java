/*
 * Shows one operator slot in the avatar strip. The slot is either a 32dp avatar loaded through the
 * image cache or a text badge with the operator count on a themed round background.
 */
package im.crisp.client.internal.ui.adapter.chooser;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.cache.ImageCache;
import im.crisp.client.internal.model.UserProfile;
import im.crisp.client.internal.utils.ClientUtils;
import im.crisp.client.internal.utils.RoundedDrawable;
import im.crisp.client.internal.utils.ThemeUtils;

final class OperatorViewHolder extends RecyclerView.ViewHolder {
    private final AppCompatImageView avatarView;
    private final AppCompatTextView moreText;

    OperatorViewHolder(@NonNull final View itemView) {
        super(itemView);
        avatarView = itemView.findViewById(R.id.crisp_image_operator);
        moreText = itemView.findViewById(R.id.crisp_text_more);
    }

    final void bind(final UserProfile item) {
        // Both views are switched on every bind, because a recycled holder may last have shown the
        // other one.
        moreText.setVisibility(View.GONE);
        avatarView.setVisibility(View.VISIBLE);

        final int avatarSize = (int) ClientUtils.dpToPx(32);
        ImageCache.getInstance().loadAvatar(avatarView, avatarSize, item);
    }

    final void bindMore(final int count) {
        avatarView.setVisibility(View.GONE);
        moreText.setVisibility(View.VISIBLE);

        // A count of 7 reads "7+". The adapter passes the full operator count, not the number of
        // hidden operators.
        final String moreLabel = count + "+";
        moreText.setText(moreLabel);
        moreText.setBackgroundDrawable(new RoundedDrawable(ThemeUtils.ThemeColor.getThemeColor().getShade600(), 32));
    }
}
