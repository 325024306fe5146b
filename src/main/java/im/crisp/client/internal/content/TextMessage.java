/*
 * Wraps a plain text message whose JSON key is the shared TEXT_KEY constant, and saves that one
 * string through custom Java serialization.
 */
package im.crisp.client.internal.content;

import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Text message
 */
public final class TextMessage implements MessageContent {

    /**
     * Also serves as the SerializedName of text, so changing it renames the JSON field.
     */
    public static final String TEXT_KEY = "text";

    @SerializedName(TEXT_KEY)
    private String text;

    public TextMessage(String text) {
        this.text = text;
    }

    public final String getText() {
        return this.text;
    }

    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeObject(this.text);
    }

    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        this.text = (String) ois.readObject();
    }
}
