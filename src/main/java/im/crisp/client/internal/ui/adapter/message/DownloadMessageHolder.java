/*
 * Shows a file message as a card holding the file name and a download button that opens the file's
 * URL using the context passed to bind. setAlignment colours the card, the name and the button for
 * either side of the chat. Between the two sides the button swaps its fill and text colours: the
 * black shade with preview-background text on the right, and preview-background fill with the
 * theme's shade-900 text on the left.
 */
package im.crisp.client.internal.ui.adapter.message;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;

import im.crisp.client.Crisp;
import im.crisp.client.R;
import im.crisp.client.internal.model.content.File;
import im.crisp.client.internal.utils.RoundedDrawable;
import im.crisp.client.internal.utils.ThemeUtils.ThemeColor;

final class DownloadMessageHolder extends MessageViewHolder {

    private final CardView card;
    private final AppCompatTextView text;
    private final AppCompatTextView downloadButton;

    DownloadMessageHolder(@NonNull View itemView) {
        super(itemView);
        card = itemView.findViewById(R.id.crisp_message_content);
        text = itemView.findViewById(R.id.crisp_text_message);
        downloadButton = itemView.findViewById(R.id.crisp_download_message);
    }

    @Override
    void setAlignment(final boolean rightAligned) {
        super.setAlignment(rightAligned);
        // Only the right-aligned card is raised; the other side stays flat.
        card.setCardElevation(rightAligned ? 4.0f : 0.0f);
        final Resources resources = Crisp.getContext().getResources();
        final ThemeColor themeColor = ThemeColor.getThemeColor();
        final int blackTheme = themeColor.getShade900();
        final int blackShade = resources.getColor(R.color.crisp_theme_black_regular);
        final int background = resources.getColor(R.color.crisp_preview_background);
        card.setCardBackgroundColor(rightAligned ? resources.getColor(R.color.crisp_chat_bubble_mine_background) : themeColor.getRegular());
        text.setTextColor(rightAligned ? resources.getColor(R.color.crisp_chat_bubble_mine_foreground) : resources.getColor(R.color.crisp_chat_bubble_theirs_foreground));
        // A new rounded drawable is built on each call, since the fill colour depends on the side.
        downloadButton.setBackgroundDrawable(new RoundedDrawable(rightAligned ? blackShade : background, RoundedDrawable.DEFAULT_RADIUS));
        downloadButton.setTextColor(rightAligned ? background : blackTheme);
    }

    /**
     * Binds a message to the view.
     *
     * @param context The context used to open the file
     * @param file    The message to bind
     */
    final void bind(@NonNull Context context, @NonNull final File file) {
        text.setText(file.getName());
        // The click listener is replaced on every bind, so a reused holder opens only the file
        // bound last, through the context given with it.
        downloadButton.setOnClickListener(buttonView -> file.openUrl(context));
    }

}
