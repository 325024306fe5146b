/*
 * Renders one contact channel as a round icon button that opens the channel's link in the given
 * activity when tapped. bind sets the icon and has updateLayout size and space the button. When
 * the Crisp context is available, bind then paints a rounded background and tints both icon and
 * background with pressed and default theme colours. Helpdesk entries use inverted colours and an
 * extra trailing margin.
 */
package im.crisp.client.internal.ui.adapter.chooser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.view.ViewCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.Crisp;
import im.crisp.client.R;
import im.crisp.client.internal.model.ContactChannels;
import im.crisp.client.internal.utils.ClientUtils;
import im.crisp.client.internal.utils.RoundedDrawable;
import im.crisp.client.internal.utils.ThemeUtils;

final class ChannelViewHolder extends RecyclerView.ViewHolder {
    private static final int ICON_SIZE = 30;
    private static final int ICON_MARGIN = 6;
    private static final int HELPDESK_EXTRA_MARGIN = ICON_MARGIN - 2;
    private final AppCompatImageButton channelButton;

    ChannelViewHolder(@NonNull final View itemView) {
        super(itemView);
        channelButton = itemView.findViewById(R.id.crisp_image_channel);
    }

    @SuppressLint("ClickableViewAccessibility")
    final void bind(@NonNull final Activity activity, @NonNull final ContactChannels.ChannelLink channelLink) {
        final int iconResId = channelLink.getIconResId();
        // A zero resource id leaves the button showing whatever image a previous bind gave this
        // recycled holder.
        if (iconResId != 0) {
            channelButton.setImageResource(iconResId);
        }
        updateLayout(channelLink.getType() == ContactChannels.ChannelType.HELPDESK);

        // Without a context, no background or tints are applied, so the button keeps whatever it
        // had before.
        final Context context = Crisp.getContext();
        if (context != null) {
            final int colorFg = context.getResources().getColor(R.color.crisp_white_regular);
            final int colorBg = ThemeUtils.ThemeColor.getThemeColor().getShade600();

            // ColorStateList uses the first state set that matches. Pressed is listed first, and
            // the empty set catches every other state.
            final int[][] states = new int[][]{new int[]{android.R.attr.state_pressed}, new int[]{}};

            channelButton.setBackgroundDrawable(new RoundedDrawable(colorFg, ICON_SIZE));

            final int[] iconColors, backgroundColors;

            // Each array holds the pressed then the default colour. Helpdesk shows a white
            // background with a themed icon, swapped on press; other channels do the reverse.
            if (channelLink.getType() == ContactChannels.ChannelType.HELPDESK) {
                iconColors = new int[]{colorFg, colorBg};
                backgroundColors = new int[]{colorBg, colorFg};
            } else {
                iconColors = new int[]{colorBg, colorFg};
                backgroundColors = new int[]{colorFg, colorBg};
            }

            ColorStateList colorStateList = new ColorStateList(states, iconColors);
            ImageViewCompat.setImageTintList(channelButton, colorStateList);

            colorStateList = new ColorStateList(states, backgroundColors);
            ViewCompat.setBackgroundTintList(channelButton, colorStateList);
        }

        channelButton.setOnClickListener(view -> channelLink.open(activity));
    }

    /**
     * Makes the button 30dp square with a 6dp margin on the leading side. Helpdesk buttons add 4dp
     * (6 - 2) on the trailing side. Under right-to-left layout, the left and right margins swap so
     * that leading stays leading.
     */
    private void updateLayout(final boolean isHelpdeskStacking) {
        final int size = (int) ClientUtils.dpToPx(ICON_SIZE);
        final int margin = (int) ClientUtils.dpToPx(ICON_MARGIN);
        final int helpdeskMargin = (int) ClientUtils.dpToPx(isHelpdeskStacking ? HELPDESK_EXTRA_MARGIN : 0);
        final RecyclerView.LayoutParams imgLayout = new RecyclerView.LayoutParams(size, size);
        if (ClientUtils.isRtl()) {
            imgLayout.setMargins(helpdeskMargin, 0, margin, 0);
        } else {
            imgLayout.setMargins(margin, 0, helpdeskMargin, 0);
        }
        channelButton.setLayoutParams(imgLayout);
    }
}
