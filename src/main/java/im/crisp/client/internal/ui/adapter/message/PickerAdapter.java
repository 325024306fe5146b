/*
 * Lists a picker's choices as check-box option rows, in one of two modes. Message mode reads the
 * choices of a Select message and acts as the options' listener itself. On a pick it marks the
 * choice, locks the list and sends the updated content over the bus. Identity mode shows a given
 * list of choices and passes picks to an outside listener, so options stay unanswered here.
 */
package im.crisp.client.internal.ui.adapter.message;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.content.Select;

import java.util.Collections;
import java.util.List;

public class PickerAdapter extends RecyclerView.Adapter implements PickerOptionViewHolder.OptionListener {

    private enum PickerMode {
        PICKER_MESSAGE,
        IDENTITY_MESSAGE
    }

    /**
     * Set once by whichever constructor runs; it decides where choices are read from.
     */
    private final PickerMode mode;
    private final PickerOptionViewHolder.OptionListener listener;
    private Select message;
    private final long messageId;
    /**
     * When true, options are drawn locked and show which one was selected.
     */
    private boolean answered;
    private final List<Select.Choice> options;

    public PickerAdapter(Select message, long messageId) {
        this.mode = PickerMode.PICKER_MESSAGE;
        this.listener = this;
        this.messageId = messageId;
        this.message = message;
        // A message that already has a selected choice starts locked, for example when it is bound
        // again after a pick.
        for (Select.Choice choice : message.getChoices()) {
            if (choice.getSelected()) {
                answered = true;
                break;
            }
        }
        options = Collections.emptyList();
    }

    public PickerAdapter(List<Select.Choice> options, PickerOptionViewHolder.OptionListener listener) {
        this.mode = PickerMode.IDENTITY_MESSAGE;
        this.listener = listener;
        this.options = options;
        // Identity mode has no message, so the message-mode paths must not run in it.
        this.messageId = -1L;
        this.message = null;
        answered = false;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View option = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.crisp_row_message_content_picker, parent, false);
        // Holders report picks to this.listener: the adapter itself in message mode, the outside
        // listener in identity mode.
        return new PickerOptionViewHolder(option, this.listener);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        switch (mode) {
            case PICKER_MESSAGE:
                ((PickerOptionViewHolder) holder).bind(this.message.getChoices().get(position), answered);
                break;
            case IDENTITY_MESSAGE:
                ((PickerOptionViewHolder) holder).bind(options.get(position), answered);
                break;
        }
    }

    @Override
    public int getItemCount() {
        switch (mode) {
            case PICKER_MESSAGE:
                return this.message.getChoices().size();
            case IDENTITY_MESSAGE:
                return options.size();
            default:
                return 0;
        }
    }

    /**
     * Reached only in message mode, where holders use this adapter as their listener. Setting
     * answered before the redraw makes every option rebind locked, and the bus receives the
     * changed Select under the message id.
     */
    @Override
    public void onOptionSelected(Select.Choice choice) {
        this.message.selectByChannel(choice);
        answered = true;
        notifyDataSetChanged();
        CrispBus.getInstance().updateMessageContent(this.messageId, this.message);
    }

    /**
     * Redraws only in identity mode; message mode already redraws itself in onOptionSelected.
     */
    public final void refreshIfIdentity() {
        if (mode == PickerMode.IDENTITY_MESSAGE) {
            notifyDataSetChanged();
        }
    }
}
