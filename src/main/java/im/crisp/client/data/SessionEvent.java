/*
 * A named, colored event whose free-form data object is filled through typed setters and written
 * by Gson under the annotated keys.
 */
package im.crisp.client.data;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

/**
 * An event pushed to the chat session with {@link im.crisp.client.Crisp#pushSessionEvent(SessionEvent)}.
 */
public final class SessionEvent {

    @SerializedName("name")
    private final String name;

    @SerializedName("color")
    private final Color color;

    /**
     * The data object starts empty, so it is written as an empty object when no setter is called.
     */
    @SerializedName("data")
    private final JsonObject data = new JsonObject();

    /**
     * @param name  the event name
     * @param color the color the event is shown with
     */
    public SessionEvent(@NonNull String name, @NonNull Color color) {
        this.name = name;
        this.color = color;
    }

    /**
     * addProperty replaces an existing key, so setting the same key twice keeps only the last
     * value, even if its type differs.
     */
    public void setInt(@NonNull String key, int value) {
        data.addProperty(key, value);
    }

    public void setBool(@NonNull String key, boolean value) {
        data.addProperty(key, value);
    }

    public void setString(@NonNull String key, @NonNull String value) {
        data.addProperty(key, value);
    }

    /**
     * The SerializedName values make Gson write each color in lowercase, for example BLUE as
     * "blue".
     */
    public enum Color {
        @SerializedName("black")
        BLACK,
        @SerializedName("blue")
        BLUE,
        @SerializedName("brown")
        BROWN,
        @SerializedName("green")
        GREEN,
        @SerializedName("grey")
        GREY,
        @SerializedName("orange")
        ORANGE,
        @SerializedName("pink")
        PINK,
        @SerializedName("purple")
        PURPLE,
        @SerializedName("red")
        RED,
        @SerializedName("yellow")
        YELLOW
    }
}
