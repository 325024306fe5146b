/*
 * Shows a quick-reply field: a prompt text, an input and a submit button in a themed card. bind
 * chooses between two states by whether the message already has a value. Without one, the field
 * stays editable, each edit is stored as the message's localized text and pushed through CrispBus,
 * and Done or the button submits. With one, the value shows bold and locked beside a check icon,
 * with no submit button. Submitting sets the value, rebinds into the locked state and pushes the
 * message again.
 */
package im.crisp.client.internal.ui.adapter.message;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.cardview.widget.CardView;

import im.crisp.client.Crisp;
import im.crisp.client.R;
import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.content.QuickReply;
import im.crisp.client.internal.utils.ChatState;
import im.crisp.client.internal.utils.ClientUtils;
import im.crisp.client.internal.utils.RoundedDrawable;
import im.crisp.client.internal.utils.ThemeUtils.ThemeColor;

final class FieldMessageHolder extends MessageViewHolder {

    private final CardView card;
    private final TextView text;
    private final LinearLayoutCompat fieldContainer;
    private final AppCompatImageView checkIcon;
    private final AppCompatEditText input;
    private final AppCompatButton submitButton;

    /**
     * Set by bind and read by the listeners at call time, so they always act on the message bound
     * last.
     */
    private QuickReply message;
    private long messageId;
    /**
     * Kept so that the next bind can detach it before attaching a new one.
     */
    private TextWatcher draftWatcher;

    FieldMessageHolder(@NonNull View itemView) {
        super(itemView);
        card = itemView.findViewById(R.id.crisp_message_content);
        text = itemView.findViewById(R.id.crisp_text_message);
        fieldContainer = itemView.findViewById(R.id.crisp_field_message);
        checkIcon = itemView.findViewById(R.id.crisp_check_field_message);
        input = itemView.findViewById(R.id.crisp_text_field_message);
        submitButton = itemView.findViewById(R.id.crisp_button_field_message);
    }

    /**
     * Binds a message to the view.
     *
     * @param message   The message to bind
     * @param messageId The message ID
     */
    final void bind(@NonNull QuickReply message, long messageId) {
        this.message = message;
        this.messageId = messageId;

        text.setText(ChatState.getSmiledString(message.getText()));
        input.setHint(message.getExplain());

        final String value = message.getValue();
        final String localizedText = message.getLocalizedText();

        // A submitted value wins; otherwise the stored draft brings back what the user typed
        // before the holder was rebound. The previous bind's watcher is still attached at this
        // point, and message and messageId already refer to the new message, so this setText also
        // stores the shown text as the new message's localized text.
        input.setText(value != null ? value : localizedText);

        // Any non-null value locks the field, so submitting an empty input locks it with an empty
        // value.
        final boolean isMutable = value == null;

        applyStyle(isMutable);
        setupListeners(isMutable);
    }

    private void applyStyle(boolean isMutable) {
        final Resources resources = Crisp.getContext().getResources();
        final ThemeColor themeColor = ThemeColor.getThemeColor();
        final int theme = themeColor.getRegular();

        card.setCardBackgroundColor(theme);
        input.setHintTextColor(theme);
        // The button always gets the shade-700 fill with 2dp corners, even when it is hidden.
        submitButton.setBackgroundDrawable(new RoundedDrawable(themeColor.getShade700(), ClientUtils.dpToPx(2)));

        // Editable fields get a filled rounded background; submitted ones get the disabled border
        // and the check icon.
        if (isMutable) {
            final int backgroundColor = resources.getColor(R.color.crisp_chat_messages_field_theirs_textfield_background);
            fieldContainer.setBackground(new RoundedDrawable(backgroundColor, ClientUtils.dpToPx(2)));
            checkIcon.setVisibility(View.GONE);
        } else {
            final Drawable disabledBorder = resources.getDrawable(R.drawable.crisp_field_border_disabled);
            fieldContainer.setBackground(disabledBorder);
            checkIcon.setVisibility(View.VISIBLE);
        }

        final int fieldTextColor = isMutable
                ? resources.getColor(R.color.crisp_primarytext_regular)
                : resources.getColor(R.color.crisp_chat_bubble_theirs_foreground);
        input.setTextColor(fieldTextColor);

        // Submitted values are shown in bold. The style goes on the regular face, since a normal
        // style alone keeps a face that a previous bind made bold.
        input.setTypeface(Typeface.create(input.getTypeface(), Typeface.NORMAL), isMutable ? Typeface.NORMAL : Typeface.BOLD);
        submitButton.setVisibility(isMutable ? View.VISIBLE : View.GONE);
    }

    private void setupListeners(boolean isMutable) {
        input.setEnabled(isMutable);
        // The watcher of the previous bind is replaced, so each edit is pushed once.
        input.removeTextChangedListener(draftWatcher);
        input.addTextChangedListener(draftWatcher = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                final Editable inputText = input.getText();
                if (inputText != null) {
                    updateValue(inputText.toString());
                }
            }

        });
        // Passing null drops the listeners of an earlier editable bind, so Done and clicks do
        // nothing on a submitted field.
        input.setOnEditorActionListener(isMutable ? (textView, actionId, keyEvent) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                final Editable inputText = input.getText();
                if (inputText != null) {
                    submit(inputText.toString());
                }
            }
            // Returning false lets the editor run its default Done handling after the submit.
            return false;
        } : null);
        submitButton.setEnabled(isMutable);
        submitButton.setOnClickListener(isMutable ? view -> {
            final Editable inputText = input.getText();
            if (inputText != null) {
                submit(inputText.toString());
            }
        } : null);
    }

    private void updateValue(@NonNull final String value) {
        // Runs on every text change, including setText from bind, so the draft follows the input
        // text.
        message.setLocalizedText(value);
        CrispBus.getInstance().updateMessageContent(messageId, message, false);
    }

    private void submit(@NonNull final String value) {
        message.setValue(value);

        // The value is non-null now, so this rebind takes the locked branch and updates the view
        // before the message is pushed.
        bind(message, messageId);

        CrispBus.getInstance().updateMessageContent(messageId, message);
    }

}
