/*
 * Models a link attached to a message, filled from JSON by Gson or built from a Uri by fromUri,
 * and also stored through custom Java serialization. Display code reads the title, the preview
 * image and the optional icon, and open decides where a tap goes. open first asks isHelpdeskUrl,
 * which compares this url with the helpdesk channel in the cached settings, and posts a helpdesk
 * request on the bus instead of launching a browser. writeObject and readObject must keep the same
 * field order, since the stream holds no field names.
 */
package im.crisp.client.internal.model;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.Crisp;
import im.crisp.client.R;
import im.crisp.client.internal.cache.ChatCache;
import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.adapters.GsonProvider;
import im.crisp.client.internal.data.model.Settings;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

@SuppressWarnings("unused")
public final class Link implements Serializable
{

    /**
     * Matched exactly after lowercasing the host, so only these four host strings count; any other
     * subdomain of them is not embeddable.
     */
    private static final List<String> EMBEDDABLE_HOSTS = Arrays.asList("youtube.com",
            "www.youtube.com",
            "dailymotion.com",
            "www.dailymotion.com");

    /**
     * Transient and 0 by default, where 0 means no icon; it survives Java serialization only
     * because writeObject writes it explicitly.
     */
    @DrawableRes
    private transient int iconRes = 0;

    @SerializedName("preview")
    @Nullable
    private Preview preview;

    @SerializedName("title")
    private String title;

    @SerializedName("url")
    private URL url;

    @SerializedName("website")
    private String website;

    private Link(@NonNull URL url, @NonNull String title)
    {
        this.url = url;
        this.title = title;
    }

    private Link(@NonNull URL url, @NonNull String title, @DrawableRes int iconRes)
    {
        this(url, title);
        this.iconRes = iconRes;
    }

    /**
     * Returns null when the Uri text is not a valid URL; otherwise the title comes from a string
     * resource, so a context must be available.
     */
    public static Link fromUri(@NonNull Uri uri)
    {
        try
        {
            URL url = new URL(uri.toString());
            return new Link(url, Crisp.getContext().getResources().getString(R.string.crisp_chat_chat_welcome_helpdesk), R.drawable.crisp_channel_helpdesk);
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
        }

        return null;
    }

    public final String getTitle()
    {
        return title;
    }

    /**
     * Both the preview and its image must be present; a preview with only an excerpt or embed
     * still reports false.
     */
    public final boolean hasPreview()
    {
        return preview != null && preview.image != null;
    }

    @Nullable
    public final URL getImageUrl()
    {
        return hasPreview() ? preview.image : null;
    }

    /**
     * url must be non-null here, because getHost is called on it directly.
     */
    public final boolean isEmbeddable()
    {
        return EMBEDDABLE_HOSTS.contains(url.getHost().toLowerCase());
    }

    /**
     * Any missing link in the chain (no cached settings, no helpdesk channel, no Uri, or an
     * unparsable Uri) gives false.
     */
    public final boolean isHelpdeskUrl()
    {
        Settings settings = ChatCache.getInstance().getSettings();
        if (settings != null)
        {
            ContactChannels.ChannelLink helpdeskChannel = settings.channels.findHelpdeskChannel(false);
            if (helpdeskChannel != null)
            {
                Uri uri = helpdeskChannel.getUri();
                if (uri != null)
                {
                    try
                    {
                        URL helpdeskUrl = new URL(uri.toString());
                        return this.url.getHost().equals(helpdeskUrl.getHost()) && this.url.getPath().isEmpty();
                    }
                    catch (MalformedURLException ignored) {}
                }
            }
        }
        return false;
    }

    public final URL getUrl()
    {
        return url;
    }

    public final boolean hasIconRes()
    {
        return iconRes != 0;
    }

    @DrawableRes
    public final int getIconRes()
    {
        return iconRes;
    }

    public final void open(@NonNull Context context)
    {
        if (url == null)
        {
            return;
        }
        // The helpdesk check comes before the Intent is built, so helpdesk links never leave the
        // app.
        if (isHelpdeskUrl())
        {
            CrispBus.getInstance().requestHelpdesk();
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.toString()));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);

        // resolveActivity returns null when no installed app can view the URL, and the tap then
        // does nothing instead of throwing ActivityNotFoundException.
        if (intent.resolveActivity(context.getPackageManager()) != null)
        {
            context.startActivity(intent);
        }
    }

    /**
     * Nested preview data, read by Gson from the link JSON.
     */
    private static final class Preview
    {
        @SerializedName("embed")
        @Nullable
        private URL embed;

        @SerializedName("excerpt")
        @Nullable
        private String excerpt;

        @SerializedName("image")
        private URL image;
    }

    // Serialization
    private void writeObject(ObjectOutputStream oos) throws IOException
    {
        oos.writeObject(title);
        oos.writeObject(website);
        oos.writeObject(url);
        // Preview is not Serializable, so it travels as a Gson JSON string; a null preview is
        // written as "null" and read back as null.
        oos.writeUTF(GsonProvider.getGson().toJson(preview));
        oos.writeInt(iconRes);
    }

    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
    {
        this.title = (String) ois.readObject();
        this.website = (String) ois.readObject();
        this.url = (URL) ois.readObject();
        this.preview = GsonProvider.getGson().fromJson(ois.readUTF(), Preview.class);
        this.iconRes = ois.readInt();
    }
}
