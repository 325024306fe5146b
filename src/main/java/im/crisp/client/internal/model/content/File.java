/*
 * Describes a file message by name, MIME type and URL, decides whether it can be shown as an image
 * by matching its type against a fixed list, and opens its URL in an external viewer.
 * Serialization writes name, type and URL in a fixed order that readObject reads back the same
 * way.
 */
package im.crisp.client.internal.model.content;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.content.MessageContent;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

/**
 * File message content
 */
public final class File implements MessageContent {

    /**
     * Each entry is the lowercase string of one MimeType constant, which isImage compares against.
     */
    private static final List<String> SUPPORTED_MIME_TYPES = Arrays.asList(
      MimeType.BMP.mimeType,
      MimeType.XBMP.mimeType,
      MimeType.GIF.mimeType,
      MimeType.XICON.mimeType,
      MimeType.JPG.mimeType,
      MimeType.JPEG.mimeType,
      MimeType.PNG.mimeType,
      MimeType.TIFF.mimeType
    );

    @SerializedName("name")
    private String name;
    @SerializedName("type")
    private String type;
    @SerializedName("url")
    private URL url;

    public File(@NonNull String name, @NonNull String type, @NonNull URL url) {
        this.name = name;
        this.type = type;
        this.url = url;
    }

    /**
     * Lowercases the type before the lookup, so IMAGE/PNG counts as an image while a type outside
     * the list, such as application/pdf, does not.
     */
    public final boolean isImage() {
        return SUPPORTED_MIME_TYPES.contains(type.toLowerCase());
    }

    public String getName() {
        return name;
    }

    public URL getUrl() {
        return url;
    }

    /**
     * Opens the file URL with a matching activity, if one exists.
     * @param launchContext The context to use for launching the activity.
     */
    public final void openUrl(@NonNull Context launchContext) {
        if (url == null) {
            return;
        }
        // Converts the java.net.URL to an Android Uri through its string form for the VIEW intent.
        Intent openIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.toString()));
        // Starting the activity only when one resolves avoids ActivityNotFoundException; with no
        // matching handler the call does nothing.
        if (openIntent.resolveActivity(launchContext.getPackageManager()) != null) {
            launchContext.startActivity(openIntent);
        }
    }

    /**
     * Order is name, type, URL, and readObject must follow it.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeObject(name);
        oos.writeObject(type);
        oos.writeObject(url);
    }

    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        this.name = (String) ois.readObject();
        this.type = (String) ois.readObject();
        this.url = (URL) ois.readObject();
    }

    public enum MimeType {
        BMP("image/bmp"),
        XBMP("image/x-bitmap"),
        GIF("image/gif"),
        XICON("image/x-icon"),
        JPG("image/jpg"),
        JPEG("image/jpeg"),
        PNG("image/png"),
        TIFF("image/tiff");

        /**
         * Private, yet the outer class's list reads it because both belong to one top-level class.
         */
        private final String mimeType;

        MimeType(String type) {
            this.mimeType = type;
        }
    }
}
