/*
 * Holds an audio message's type, URL and duration, mapped to JSON by Gson through the
 * SerializedName keys and written to Java serialization by hand in a fixed field order.
 */
package im.crisp.client.internal.content;

import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;

/**
 * Audio message content
 */
public final class Audio implements MessageContent {

    @SerializedName("type")
    private String type;
    @SerializedName("url")
    private URL url;
    @SerializedName("duration")
    private int duration;

    public final URL getUrl() {
        return this.url;
    }

    public final int getDuration() {
        return this.duration;
    }

    /**
     * Writes type, URL and duration in that order; readObject must read the same order, so
     * changing one means changing both.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeObject(type);
        oos.writeObject(url);
        oos.writeInt(duration);
    }

    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        this.type = (String) ois.readObject();
        this.url = (URL) ois.readObject();
        this.duration = ois.readInt();
    }
}
