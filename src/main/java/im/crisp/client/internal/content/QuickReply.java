/*
 * Holds one quick reply: id, text, explanation and value come from JSON, while the localized text
 * is set later by callers and lives only in memory and in the Java serialized form. The private
 * writeObject and readObject pair defines that serialized form as five objects in a fixed order.
 */
package im.crisp.client.internal.content;

import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Quick Reply content
 */
public final class QuickReply implements MessageContent {

    @SerializedName("id")
    private String id;
    @SerializedName("text")
    private String text;
    @SerializedName("explain")
    private String explain;
    @SerializedName("value")
    private String value;

    // Left out of the JSON form, but kept by Java serialization.
    private transient String localizedText;

    public final String getExplain() {
        return explain;
    }

    public final String getText() {
        return text;
    }

    public final String getValue() {
        return value;
    }

    /**
     * Value is the only JSON field with a setter, so callers may overwrite what the server sent.
     */
    public final void setValue(String value) {
        this.value = value;
    }

    public final String getLocalizedText() {
        return localizedText;
    }

    public final void setLocalizedText(String text) {
        this.localizedText = text;
    }

    /**
     * Writes the five fields in the order readObject expects; adding a field requires adding it at
     * the same position in both.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeObject(id);
        oos.writeObject(text);
        oos.writeObject(explain);
        oos.writeObject(value);
        oos.writeObject(localizedText);
    }

    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        this.id = (String) ois.readObject();
        this.text = (String) ois.readObject();
        this.explain = (String) ois.readObject();
        this.value = (String) ois.readObject();
        this.localizedText = (String) ois.readObject();
    }
}
