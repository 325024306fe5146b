/*
 * Binds one picker choice to a check box that forms the whole option view. Before an answer, the
 * box is enabled and reports a check to the listener. After an answer, the box is locked and shows
 * whether this choice was the one picked, with its background, alignment and padding changed to
 * match.
 */
package im.crisp.client.internal.ui.adapter.message;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.Crisp;
import im.crisp.client.R;
import im.crisp.client.internal.content.Select;
import im.crisp.client.internal.utils.ChatState;
import im.crisp.client.internal.utils.ClientUtils;
import im.crisp.client.internal.utils.RoundedDrawable;

public class PickerOptionViewHolder extends RecyclerView.ViewHolder{

    public interface OptionListener {
        void onOptionSelected(Select.Choice choice);
    }

    /**
     * Paddings in pixels: 8 dp vertical and 16 dp horizontal for open options; 8 dp and 16 dp for
     * the start and end of locked ones.
     */
    private static final int verticalPadding = (int) ClientUtils.dpToPx(8);
    private static final int horizontalPadding = (int) ClientUtils.dpToPx(16);

    private static final int smallPadding = (int) ClientUtils.dpToPx(8);
    private static final int largePadding = (int) ClientUtils.dpToPx(16);

    private final AppCompatCheckBox checkBox;
    private final OptionListener listener;

    PickerOptionViewHolder(@NonNull View itemView, OptionListener listener) {
        super(itemView);
        // The inflated option layout must have a check box as its root, or this cast fails.
        this.checkBox = (AppCompatCheckBox) itemView;
        this.listener = listener;
    }

    public final void bind(@NonNull final Select.Choice choice, boolean alreadyAnswered) {
        this.checkBox.setText(ChatState.getSmiledString(choice.getLabel()));
        Context context = Crisp.getContext();
        Resources resources = context.getResources();
        int normalColor = resources.getColor(R.color.crisp_chat_messages_picker_theirs_button_normal_background);
        int disabledColor = resources.getColor(R.color.crisp_chat_messages_picker_theirs_button_disabled_background);
        if (!alreadyAnswered) {
            this.checkBox.setBackgroundDrawable(
                    new RoundedDrawable(normalColor, ClientUtils.dpToPx(2))
            );
            this.checkBox.setGravity(Gravity.CENTER_HORIZONTAL);
            this.checkBox.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
            // The listener is set before setChecked(false), so a recycled box that was checked
            // fires it with false. The isChecked test ignores that case, so only a real check
            // reports the choice.
            this.checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    this.listener.onOptionSelected(choice);
                }
            });
            this.checkBox.setChecked(false);
            this.checkBox.setEnabled(true);
        } else {
            this.checkBox.setEnabled(false);
            // Removing the listener first keeps the setChecked below from reporting a pick while
            // the saved state is drawn.
            this.checkBox.setOnCheckedChangeListener(null);
            final boolean isSelected = choice.getSelected();
            this.checkBox.setChecked(isSelected);
            // The picked choice keeps the normal color and the rest get the disabled one.
            this.checkBox.setBackgroundDrawable(
                    new RoundedDrawable(
                            isSelected ? normalColor : disabledColor,
                            ClientUtils.dpToPx(2)
                    )
            );
            this.checkBox.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            // Small padding goes on the start side and large padding on the end: left 8 dp and
            // right 16 dp in left-to-right layouts, swapped in right-to-left.
            final boolean rtl = ClientUtils.isRtl();
            this.checkBox.setPadding(
                    rtl ? largePadding : smallPadding,
                    verticalPadding,
                    rtl ? smallPadding : largePadding,
                    verticalPadding
            );
        }
    }
}
