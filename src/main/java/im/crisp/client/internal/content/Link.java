/*
 * Holds a link message's type and URL, filled either by the constructor or by Gson from the type
 * and url JSON keys, and saved by the custom Java serialization hooks.
 */
package im.crisp.client.internal.content;

import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;

/**
 * Link message content
 */
public final class Link implements MessageContent {

    @SerializedName("type")
    private String type;
    @SerializedName("url")
    private URL url;

    public Link(String type, URL url) {
        this.type = type;
        this.url = url;
    }

    public String getType() {
        return type;
    }

    public URL getUrl() {
        return url;
    }

    /**
     * Field order here must match readObject exactly, since the stream carries no field names.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeObject(type);
        oos.writeObject(url);
    }

    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        this.type = (String) ois.readObject();
        this.url = (URL) ois.readObject();
    }
}
