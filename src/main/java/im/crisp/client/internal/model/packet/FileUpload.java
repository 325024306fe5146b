package im.crisp.client.internal.model.packet;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.data.OutboundAction;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.UUID;

/**
 * Describes a "bucket:url:upload:generate" packet: asks for a bucket to upload a picked file to.
 * It is also kept in the chat cache while the upload runs, so it is written by hand like the
 * message contents.
 */
public final class FileUpload extends OutboundAction {

    /**
     * Event name.
     */
    public static final String EVENT_NAME = "bucket:url:upload:generate";

    @SerializedName("id")
    private String id;

    @SerializedName("name")
    private String name;

    @SerializedName("type")
    private String type;

    @SerializedName("size")
    private int size;

    /**
     * Content URI of the picked file; android.net.Uri is not serializable.
     */
    private transient Uri uri;

    /**
     * Resource URL of the bucket, once generated.
     */
    @Nullable
    private transient URL url;

    private FileUpload(@NonNull Uri uri, @NonNull String name, @NonNull String type, int size) {
        this.eventName = EVENT_NAME;
        this.id = UUID.randomUUID().toString();
        this.uri = uri;
        this.name = name;
        this.type = type;
        this.size = size;
    }

    /**
     * Reads the name, size and type of a picked file.
     *
     * @return the upload, or null when the file cannot be read
     */
    @Nullable
    public static FileUpload fromUri(@NonNull Context context, @NonNull Uri uri) {
        final ContentResolver resolver = context.getContentResolver();
        final String type = resolver.getType(uri);
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            if (type == null || cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            final String name = cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
            final int size = cursor.getInt(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE));
            return new FileUpload(uri, name, type, size);
        }
    }

    public final String getId() {
        return id;
    }

    public final String getName() {
        return name;
    }

    public final String getType() {
        return type;
    }

    public final int getSize() {
        return size;
    }

    public final Uri getUri() {
        return uri;
    }

    @Nullable
    public final URL getUrl() {
        return url;
    }

    public final void setUrl(@Nullable URL url) {
        this.url = url;
    }

    /**
     * Order is id, name, type, size, uri, url, and readObject must mirror it.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeObject(id);
        oos.writeObject(name);
        oos.writeObject(type);
        oos.writeInt(size);
        oos.writeObject(uri.toString());
        oos.writeObject(url);
    }

    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        this.eventName = EVENT_NAME;
        this.id = (String) ois.readObject();
        this.name = (String) ois.readObject();
        this.type = (String) ois.readObject();
        this.size = ois.readInt();
        this.uri = Uri.parse((String) ois.readObject());
        this.url = (URL) ois.readObject();
    }
}
