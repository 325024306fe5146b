/*
 * Binds a text message bubble. The colours depend on which side the bubble is aligned to, the text
 * passes through ChatState.getSmiledString before display, and an optional link appears below the
 * text as a tappable preview.
 */
package im.crisp.client.internal.ui.adapter.message;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;

import im.crisp.client.R;
import im.crisp.client.internal.model.Link;
import im.crisp.client.internal.utils.ChatState;
import im.crisp.client.internal.utils.ThemeUtils.ThemeColor;

/**
 * Holder of a text message, with its first link preview below the text.
 */
final class TextMessageHolder extends MessageViewHolder {

    private final Resources resources;
    private final CardView card;
    private final AppCompatTextView text;
    private final AppCompatTextView preview;

    TextMessageHolder(@NonNull Context context, @NonNull View itemView) {
        super(itemView);
        resources = context.getResources();
        card = itemView.findViewById(R.id.crisp_message_content);
        text = itemView.findViewById(R.id.crisp_text_message);
        preview = itemView.findViewById(R.id.crisp_text_preview);
    }

    @Override
    void setAlignment(final boolean rightAligned) {
        super.setAlignment(rightAligned);
        // Own messages use a fixed colour resource; the others take the regular colour of the
        // current theme, read on each call.
        card.setCardBackgroundColor(rightAligned ? resources.getColor(R.color.crisp_chat_bubble_mine_background) : ThemeColor.getThemeColor().getRegular());
        final int foreground = resources.getColor(rightAligned ? R.color.crisp_chat_bubble_mine_foreground : R.color.crisp_chat_bubble_theirs_foreground);
        // Text and preview share one foreground colour, so the link stays readable on either
        // background.
        text.setTextColor(foreground);
        preview.setTextColor(foreground);
    }

    final void bindText(@NonNull String message) {
        text.setText(ChatState.getSmiledString(message));
    }

    /**
     * Shows the link under the text; a tap opens it.
     */
    final void bind(@NonNull Context context, @Nullable Link link) {
        if (link == null) {
            // Clears the listener as well as hiding the view, so a holder reused for another
            // message keeps no old link to open.
            preview.setVisibility(View.GONE);
            preview.setOnClickListener(null);
            return;
        }
        preview.setText(link.getTitle());
        // Passing 0 removes any left drawable, so a link without an icon resource does not keep an
        // earlier one.
        preview.setCompoundDrawablesWithIntrinsicBounds(link.hasIconRes() ? link.getIconRes() : 0, 0, 0, 0);
        preview.setOnClickListener(v -> link.open(context));
        // Made visible last, once the text, icon and listener are all set.
        preview.setVisibility(View.VISIBLE);
    }
}
