/*
 * Asks the user for an email or a phone number: a picker lists the message's choices, and choosing
 * one opens a form with a title, an input, a back button and a submit button. The holder keeps a
 * Stage of PICK, ASK_EMAIL or ASK_PHONE. Both onOptionSelected overloads record the choice on the
 * Select message, push it through CrispBus and open the form, while the back button clears the
 * choice and returns to the picker. CrispBus receives the matching identity prompt each time the
 * form or the picker opens. Typed text is stored as the message's pending value, and submit sends
 * the text only if InputValidator accepts it.
 */
package im.crisp.client.internal.ui.adapter.message;

import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.Crisp;
import im.crisp.client.R;
import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.model.ConversationState;
import im.crisp.client.internal.model.WidgetSettings;
import im.crisp.client.internal.content.Select;
import im.crisp.client.internal.utils.ClientUtils;
import im.crisp.client.internal.utils.InputValidator;
import im.crisp.client.internal.utils.RoundedDrawable;
import im.crisp.client.internal.utils.ThemeUtils.ThemeColor;

import java.util.List;

final class IdentityMessageHolder extends MessageViewHolder implements PickerOptionViewHolder.OptionListener {

    /**
     * 8dp gap between picker rows.
     */
    private static final int ITEM_SPACING = (int) ClientUtils.dpToPx(8);

    /**
     * Puts the gap above every row except the first, and never below, so the list has no space at
     * either end.
     */
    private static final class SpacingDecoration extends RecyclerView.ItemDecoration {

        private final int spacing;

        SpacingDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            //  Ignore the bottom
            outRect.bottom = 0;

            //  Do not add a spacing to the first item
            if (parent.getChildLayoutPosition(view) == 0) {
                outRect.top = 0;
            } else {
                outRect.top = spacing;
            }
        }

    }

    private final CardView card;
    private final LinearLayout pickContainer;
    private final RecyclerView pickerList;
    private final LinearLayout askContainer;
    private final AppCompatImageButton backButton;
    private final AppCompatTextView titleText;
    private final LinearLayoutCompat askFieldContainer;
    private final AppCompatEditText input;
    private final AppCompatButton submitButton;

    private PickerAdapter adapter;
    private Select identityMessage;
    private long messageId;

    IdentityMessageHolder(@NonNull View itemView) {
        super(itemView);
        card = itemView.findViewById(R.id.crisp_message_content);
        pickContainer = itemView.findViewById(R.id.crisp_pick_identity_message);
        pickerList = itemView.findViewById(R.id.crisp_picker_pick_identity_message);
        // Added once here, since each addItemDecoration call adds another decoration and adding it
        // in bind would stack gaps on reused holders.
        pickerList.addItemDecoration(new SpacingDecoration(ITEM_SPACING));
        askContainer = itemView.findViewById(R.id.crisp_ask_identity_message);
        backButton = itemView.findViewById(R.id.crisp_back_button_ask_identity_message);
        backButton.setOnClickListener(v -> showPicker());
        titleText = itemView.findViewById(R.id.crisp_title_ask_identity_message);
        askFieldContainer = itemView.findViewById(R.id.crisp_field_ask_identity_message);
        input = itemView.findViewById(R.id.crisp_text_field_ask_identity_message);
        // Attached once for the holder's life; it reads identityMessage and messageId at call
        // time, so it follows the current bind. It also fires on every setText, including the
        // clears on stage changes, which store an empty pending value.
        input.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                identityMessage.setPendingValue(editable.toString());
                CrispBus.getInstance().updateMessageContent(messageId, identityMessage, false);
            }

        });
        // Returning false lets the editor run its default Done handling after the submit attempt.
        input.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submitInput();
            }
            return false;
        });
        submitButton = itemView.findViewById(R.id.crisp_button_field_ask_identity_message);
        submitButton.setOnClickListener(v -> submitInput());

        // Gives stage a value before the first bind; bind sets it again anyway.
        stage = Stage.PICK;
    }

    /**
     * Binds a message to the view.
     *
     * @param identityMessage The message to bind
     * @param messageId       The message ID
     */
    final void bind(Select identityMessage, long messageId) {
        this.identityMessage = identityMessage;
        this.messageId = messageId;

        applyTheme();

        final List<Select.Choice> options = identityMessage.getChoices();
        // A new adapter per bind replaces the choices a reused holder showed before.
        adapter = new PickerAdapter(options, this);
        pickerList.setAdapter(adapter);

        // Restores the pending value before any choice is reopened; the Choice overload never
        // clears the input, so this text survives into the form.
        input.setText(identityMessage.getPendingValue());

        // A single option skips the picker. Otherwise the first already-selected choice reopens
        // its form. With none selected, the picker shows, also on a holder reused from a form.
        stage = Stage.PICK;
        askContainer.setVisibility(View.GONE);
        pickContainer.setVisibility(View.VISIBLE);
        // For example, a message with only an email choice opens the email form at once.
        if (options.size() == 1) {
            onOptionSelected(options.get(0));
        } else {
            for (Select.Choice option : options) {
                if (option.getSelected()) {
                    onOptionSelected(option);
                    break;
                }
            }
        }
    }

    private void applyTheme() {
        final ThemeColor themeColor = ThemeColor.getThemeColor();
        final int theme = themeColor.getRegular();
        final int primary = themeColor.getShade700();

        // The back and submit buttons differ in size, so each gets its own drawable and bounds.
        final Drawable backgroundPrimary = new RoundedDrawable(primary, 2.0f);

        card.setCardBackgroundColor(theme);
        askFieldContainer.setBackground(new RoundedDrawable(Crisp.getContext().getResources().getColor(R.color.crisp_chat_messages_field_theirs_textfield_background), 2.0f));
        backButton.setBackgroundDrawable(backgroundPrimary);
        input.setHintTextColor(theme);
        submitButton.setBackgroundDrawable(new RoundedDrawable(primary, 2.0f));
    }

    private enum Stage {

        PICK,
        ASK_EMAIL,
        ASK_PHONE

    }

    private Stage stage;

    /**
     * Selects by identity type instead of by choice. The input is cleared only when the stage
     * really changes: PICK to ASK_EMAIL clears it, while ASK_EMAIL chosen again keeps the text. A
     * value other than EMAIL or PHONE leaves the stage as it was.
     */
    public final void onOptionSelected(WidgetSettings.IdentityType option) {
        identityMessage.selectByIdentityType(option);
        CrispBus.getInstance().updateMessageContent(messageId, identityMessage, false);

        final Stage lastStage = stage;

        switch (option) {
            case EMAIL:
                stage = Stage.ASK_EMAIL;
                break;
            case PHONE:
                stage = Stage.ASK_PHONE;
                break;
        }

        if (lastStage != stage) {
            input.setText("");
        }

        showAskForm();
    }

    private void showAskForm() {
        pickContainer.setVisibility(View.GONE);

        // These defaults apply if the stage is still PICK, as with a choice whose label matches
        // neither type: no title or hint, plain text input and an UNDECIDED prompt.
        String title = null;
        String hint = null;
        int inputType = InputType.TYPE_CLASS_TEXT;
        ConversationState.Prompt.Identity prompt = ConversationState.Prompt.Identity.UNDECIDED;
        final Resources resources = Crisp.getContext().getResources();

        switch (stage) {
            case ASK_EMAIL:
                title = resources.getString(R.string.crisp_chat_chat_message_text_identity_ask_email);
                hint = resources.getString(R.string.crisp_chat_chat_message_text_identity_ask_field_email);
                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                prompt = ConversationState.Prompt.Identity.EMAIL;
                break;
            case ASK_PHONE:
                title = resources.getString(R.string.crisp_chat_chat_message_text_identity_ask_phone);
                hint = resources.getString(R.string.crisp_chat_chat_message_text_identity_ask_field_phone);
                inputType = InputType.TYPE_CLASS_PHONE;
                prompt = ConversationState.Prompt.Identity.PHONE;
                break;
        }

        titleText.setText(title);
        input.setHint(hint);
        // The input type picks the keyboard: the email variant for addresses and the phone pad for
        // numbers.
        input.setInputType(inputType);
        askContainer.setVisibility(View.VISIBLE);
        // Focus moves to the input so the user can type straight away.
        input.requestFocus();

        // The prompt is published only after the form is visible, and showPicker sets it back to
        // UNDECIDED.
        CrispBus.getInstance().setIdentityPrompt(prompt);
    }

    private void showPicker() {
        // Undoes onOptionSelected: the message is pushed again after selectByChannel(null), the
        // picker replaces the form, the input and its pending value are emptied, and the prompt
        // returns to UNDECIDED.
        identityMessage.selectByChannel(null);
        CrispBus.getInstance().updateMessageContent(messageId, identityMessage, false);
        stage = Stage.PICK;
        askContainer.setVisibility(View.GONE);
        pickContainer.setVisibility(View.VISIBLE);
        adapter.refreshIfIdentity();
        input.setText("");
        CrispBus.getInstance().setIdentityPrompt(ConversationState.Prompt.Identity.UNDECIDED);
    }

    private void submitInput() {
        final Editable inputText = input.getText();
        if (inputText != null) {
            final String value = inputText.toString();
            // Input that fails validation is dropped without feedback, and in the PICK stage
            // nothing is sent.
            switch (stage) {
                case ASK_EMAIL:
                    if (InputValidator.isEmail(value)) {
                        CrispBus.getInstance().sendEmail(value);
                    }
                    break;
                case ASK_PHONE:
                    if (InputValidator.isPhone(value)) {
                        CrispBus.getInstance().sendPhone(value);
                    }
                    break;
            }
        }
    }

    // Picker

    @Override
    public void onOptionSelected(Select.Choice option) {
        // Maps a choice to a stage by comparing its label with the IdentityType labels. Unlike the
        // other overload, it never clears the input, so a pending value restored by bind stays in
        // the reopened form.
        identityMessage.selectByChannel(option);
        CrispBus.getInstance().updateMessageContent(messageId, identityMessage, false);

        if (WidgetSettings.IdentityType.EMAIL.getLabel().equals(option.getLabel())) {
            stage = Stage.ASK_EMAIL;
        } else if (WidgetSettings.IdentityType.PHONE.getLabel().equals(option.getLabel())) {
            stage = Stage.ASK_PHONE;
        }

        showAskForm();
    }

}
