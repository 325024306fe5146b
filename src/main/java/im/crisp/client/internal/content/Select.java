/*
 * Represents a choice prompt with a text and a list of Choice entries, each holding a label, a
 * lowercase value and a selected flag. The create factory builds the identity picker from cached
 * widget settings, and the selectBy methods later move or clear the selected flag. The choices
 * list survives Java serialization as a JSON string, next to the transient pending value.
 */
package im.crisp.client.internal.content;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import im.crisp.client.internal.cache.ChatCache;
import im.crisp.client.internal.adapters.GsonProvider;
import im.crisp.client.internal.data.model.Settings;
import im.crisp.client.internal.model.ConversationState;
import im.crisp.client.internal.model.WidgetSettings;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Select message content
 */
public final class Select implements MessageContent {

    @SerializedName("id")
    private String identifier;
    @SerializedName("text")
    private String text;
    @SerializedName("choices")
    private List<Choice> choices;

    /**
     * Transient keeps it out of Gson output, but writeObject still stores it.
     */
    private transient String pendingValue;

    private Select(List<Choice> choices) {
        this.choices = choices;
    }

    /**
     * Returns null when no settings are cached or the identity picker is off. Otherwise adds one
     * Choice per EMAIL or PHONE type in EnumSet declaration order and skips any other type; with
     * both enabled and identity PHONE, the list holds email unselected then phone selected.
     * Identifier and text stay null.
     */
    @Nullable
    public static Select create(@NonNull ConversationState.Prompt.Identity identity) {
        Settings settings = ChatCache.getInstance().getSettings();

        if (settings == null || !settings.settings.hasIdentityPicker()) {
            return null;
        }

        EnumSet<WidgetSettings.IdentityType> identityTypes = settings.settings.getIdentityTypes();
        List<Choice> choices = new ArrayList<>(identityTypes.size());

        for (WidgetSettings.IdentityType identityType : identityTypes) {
            switch (identityType) {
                case EMAIL:
                    choices.add(new Choice(
                            identityType.getLabel(),
                            identity == ConversationState.Prompt.Identity.EMAIL
                    ));
                    break;
                case PHONE:
                    choices.add(new Choice(
                            identityType.getLabel(),
                            identity == ConversationState.Prompt.Identity.PHONE
                    ));
            }
        }
        return new Select(choices);
    }

    public String getText() {
        return text;
    }

    public List<Choice> getChoices() {
        return choices;
    }

    /**
     * Matches through Choice.equals, which compares labels, so choices sharing the channel's label
     * become selected and all others are cleared; a null channel clears them all.
     */
    public final void selectByChannel(@Nullable Choice channel) {
        for (Choice choice : choices) {
            choice.setSelected(choice.equals(channel));
        }
    }

    /**
     * Compares each value with the lowercased label of the type, the same rule Choice uses to
     * derive values, so a type labelled Email selects value email; a null type clears every
     * choice.
     */
    public final void selectByIdentityType(@Nullable WidgetSettings.IdentityType type) {
        String typeValue = type != null ? type.getLabel().toLowerCase() : null;

        for (Choice choice : choices) {
            choice.setSelected(choice.getValue().equals(typeValue));
        }
    }

    public final String getPendingValue() {
        return pendingValue;
    }

    public final void setPendingValue(String value) {
        this.pendingValue = value;
    }

    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeObject(identifier);
        oos.writeObject(text);
        // The list goes through Gson as one JSON string; writeUTF rejects strings whose modified
        // UTF-8 form exceeds 65535 bytes.
        oos.writeUTF(GsonProvider.getGson().toJson(choices));
        oos.writeObject(pendingValue);
    }

    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        this.identifier = (String) ois.readObject();
        this.text = (String) ois.readObject();
        // The anonymous TypeToken keeps the List<Choice> element type at runtime so Gson builds
        // Choice objects, not maps.
        Type choiceListType = new TypeToken<List<Choice>>() {
        }.getType();
        this.choices = GsonProvider.getGson().fromJson(ois.readUTF(), choiceListType);
        this.pendingValue = (String) ois.readObject();
    }

    /**
     * Choice of a {@link Select} content
     */
    public static final class Choice {

        @SerializedName("label")
        private String label;
        @SerializedName("selected")
        private boolean selected;
        @SerializedName("value")
        private String value;

        private Choice(String label, boolean selected, String value) {
            this.label = label;
            this.selected = selected;
            this.value = value;
        }

        /**
         * Derives the value by lowercasing the label, so label Phone gives value phone.
         */
        public Choice(@NonNull String label, boolean selected) {
            this(label, selected, label.toLowerCase());
        }

        public final String getLabel() {
            return label;
        }

        public final String getValue() {
            return value;
        }

        public final boolean getSelected() {
            return this.selected;
        }

        private void setSelected(boolean selected) {
            this.selected = selected;
        }

        /**
         * Equal when the same object or sharing a label; selection and value are ignored.
         */
        @Override
        public boolean equals(@Nullable Object obj) {
            return super.equals(obj) || obj instanceof Choice && label.equals(((Choice) obj).getLabel());
        }
    }
}
