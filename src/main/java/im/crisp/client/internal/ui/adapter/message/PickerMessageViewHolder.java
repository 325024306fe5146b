/*
 * Message row that holds a picker: a themed card with the question text and a nested RecyclerView
 * of options. Each bind builds a new PickerAdapter from the Select and its id, so the option state
 * comes from the message and not from whatever the recycled row showed before.
 */
package im.crisp.client.internal.ui.adapter.message;

import android.graphics.Rect;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.content.Select;
import im.crisp.client.internal.utils.ChatState;
import im.crisp.client.internal.utils.ClientUtils;
import im.crisp.client.internal.utils.ThemeUtils;

final class PickerMessageViewHolder extends MessageViewHolder {

    /**
     * 8 dp gap between options, converted to pixels once.
     */
    private static final int spacing = (int) ClientUtils.dpToPx(8);

    private final CardView card;
    private final TextView text;
    private final RecyclerView picker;

    private PickerAdapter pickerAdapter;

    /**
     * Puts the gap above every option except the first, so none appears above the list or below
     * its last option.
     */
    private static final class SpacingDecoration extends RecyclerView.ItemDecoration {

        private final int spacing;

        SpacingDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            final int position = parent.getChildLayoutPosition(view);
            outRect.bottom = 0;
            if (position == 0) {
                outRect.top = 0;
            } else {
                outRect.top = this.spacing;
            }
        }
    }

    PickerMessageViewHolder(@NonNull View itemView) {
        super(itemView);

        this.card =
                itemView.findViewById(R.id.crisp_message_content);

        this.text =
                itemView.findViewById(R.id.crisp_text_message);

        this.picker = itemView.findViewById(R.id.crisp_picker_message);
        // Added once, in the constructor; adding it on each bind would stack the gaps.
        this.picker.addItemDecoration(new SpacingDecoration(spacing));
    }

    final void bind(@NonNull final Select message, final long messageId) {
        // The card takes the theme's regular color again on each bind.
        applyThemeColor();
        text.setText(ChatState.getSmiledString(message.getText()));
        this.pickerAdapter = new PickerAdapter(message, messageId);
        picker.setAdapter(pickerAdapter);
    }

    private void applyThemeColor() {
        card.setCardBackgroundColor(ThemeUtils.ThemeColor.getThemeColor().getRegular());
    }
}
