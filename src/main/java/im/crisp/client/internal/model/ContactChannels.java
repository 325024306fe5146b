package im.crisp.client.internal.model;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.Crisp;
import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.cache.ChatCache;
import im.crisp.client.internal.data.model.SessionJoined;
import im.crisp.client.internal.data.model.Settings;

import java.util.ArrayList;

/**
 * Gson-mapped contact channel section of the widget settings. Any field may be null when its
 * setting is absent, and every accessor checks for that before building or opening a link.
 */
public final class ContactChannels {

    @SerializedName("helpdesk")
    private String helpdesk;

    @SerializedName("email")
    private String email;

    @SerializedName("phone")
    private String phone;

    @SerializedName("twitter")
    private String twitter;

    @SerializedName("messenger")
    private String messenger;

    @SerializedName("telegram")
    private String telegram;

    @SerializedName("status")
    private String status;

    /**
     * Method to return all the provided channel links.
     *
     * @return List containing all the channels provided inside settings.
     */
    public final ArrayList<ChannelLink> getChannels() {

        // Capacity 6 matches the six optional channels below. Status is never included here and is
        // reachable only through getStatusChannel(). The order of the checks sets the list order,
        // with twitter last even though it is declared earlier.
        ArrayList<ChannelLink> channels = new ArrayList<>(6);

        if (this.helpdesk != null) {

            // Built with openUrl false, so opening the helpdesk entry from this list requests the
            // helpdesk on the client bus instead of launching the helpdesk URL.
            channels.add(new ChannelLink(ChannelType.HELPDESK, this.helpdesk, false));
        }

        if (this.email != null) {

            channels.add(new ChannelLink(ChannelType.EMAIL, this.email));
        }

        if (this.phone != null) {

            channels.add(new ChannelLink(ChannelType.PHONE, this.phone));
        }

        if (this.messenger != null) {

            channels.add(new ChannelLink(ChannelType.MESSENGER, this.messenger));
        }

        if (this.telegram != null) {

            channels.add(new ChannelLink(ChannelType.TELEGRAM, this.telegram));
        }

        if (this.twitter != null) {

            channels.add(new ChannelLink(ChannelType.TWITTER, this.twitter));
        }

        return channels;
    }

    /**
     * Whether a helpdesk section is provided inside settings.
     *
     * @return Returns true if a helpdesk section is provided.
     */
    public final boolean hasHelpdesk() {

        return this.helpdesk != null;
    }

    /**
     * Method to return the helpdesk section as a channel link.
     *
     * @return Returns the helpdesk channel if provided.
     */
    @Nullable
    public final ChannelLink getHelpdeskChannel() {

        return findHelpdeskChannel(false);
    }

    /**
     * Method to return the helpdesk section as a channel link.
     *
     * @param openUrl Whether opening the link opens the helpdesk URL.
     * @return Returns the helpdesk channel if provided.
     */
    @Nullable
    public final ChannelLink findHelpdeskChannel(boolean openUrl) {

        // Returns null when no helpdesk is configured, so callers must check hasHelpdesk() or the
        // result.
        return this.hasHelpdesk() ? new ChannelLink(ChannelType.HELPDESK, this.helpdesk, openUrl) : null;
    }

    /**
     * Method to return the status section as a channel link.
     *
     * @return Returns the channel for the status page.
     */
    public final ChannelLink getStatusChannel() {

        // Always returns a link, even when status is null. In that case getUri() returns null and
        // open() does nothing.
        return new ChannelLink(ChannelType.STATUS, this.status);
    }

    /**
     * This Enum defines the type of the channel link.
     */
    public enum ChannelType {
        HELPDESK("helpdesk"),
        EMAIL("email"),
        PHONE("phone"),
        TWITTER("twitter"),
        MESSENGER("messenger"),
        TELEGRAM("telegram"),
        STATUS("status");

        public String value;

        /**
         * Create a new ChannelType.
         *
         * @param value Type of channel link.
         */
        ChannelType(String value) {

            this.value = value;
        }
    }

    /**
     * This class contains details about a channel.
     */
    public static final class ChannelLink {

        private final ChannelType type;
        private final String value;
        private final boolean openUrl;

        /**
         * Create a new ChannelLink instance with the given channel {@code type} and {@code value}.
         *
         * @param type  Channel type.
         * @param value Channel value.
         */
        private ChannelLink(ChannelType type, String value) {

            this.type = type;
            this.value = value;
            // Two-argument links default openUrl to true. The flag only changes behaviour for
            // HELPDESK in open().
            this.openUrl = true;
        }

        /**
         * Create a new ChannelLink instance with the given channel {@code type} and {@code value}.
         *
         * @param type    Channel type.
         * @param value   Channel value.
         * @param openUrl Whether opening the link opens the helpdesk URL.
         */
        private ChannelLink(ChannelType type, String value, boolean openUrl) {

            this.type = type;
            this.value = value;
            this.openUrl = openUrl;
        }

        /**
         * Method to return the type of channel.
         *
         * @return Channel type.
         */
        public final ChannelType getType() {

            return this.type;
        }

        /**
         * Method to return the resource ID for the icon of a channel.
         *
         * @return Resource ID, or 0 if there is none.
         */
        @DrawableRes
        public int getIconResId() {

            Context context = Crisp.getContext();

            // Status has no icon. A missing context also returns 0, so callers must treat 0 as "no
            // icon".
            if (context == null || this.type == ChannelType.STATUS) {

                return 0;
            }

            // The drawable is looked up by name in the host package. For example, EMAIL resolves
            // "crisp_channel_email", and getIdentifier yields 0 when no such drawable exists.
            return context.getResources().getIdentifier("crisp_channel_" + this.type.value, "drawable", context.getPackageName());
        }

        /**
         * Method to return the URI of the channel.
         *
         * @return URI for the channel.
         */
        @Nullable
        public final Uri getUri() {

            // A null value yields null for every type, including EMAIL, although the EMAIL URI is
            // not built from the value.
            if (this.value == null) {

                return null;
            }

            String uri = null;

            switch (this.type) {

                case HELPDESK:
                case STATUS:

                    uri = "https://" + this.value;

                    break;
                case EMAIL: {

                    ChatCache chatCache = ChatCache.getInstance();
                    SessionJoined session = chatCache.getSession();
                    Settings settings = chatCache.getSettings();

                    if (session == null || settings == null) {
                        break;
                    }

                    // The address is derived from the session hash and the settings mailer domain,
                    // not from this.value. Without both a joined session and settings, the result
                    // is null.
                    String sessionAddress = "s." + session.getSessionHash() + ".i@" + settings.mailer;
                    uri = "mailto:" + sessionAddress;

                    break;
                }
                case PHONE:

                    uri = "tel:" + this.value;

                    break;
                case MESSENGER:

                    uri = "https://m.me/" + this.value;

                    break;
                case TELEGRAM:

                    uri = "https://telegram.me/" + this.value;

                    break;
                case TWITTER:

                    uri = "https://twitter.com/" + this.value;

                    break;
            }

            return uri != null ? Uri.parse(uri) : null;
        }

        /**
         * Use this method to open a certain channel using a compatible app or browser.
         *
         * @param context Client context.
         */
        public final void open(@NonNull Context context) {

            if (this.value == null) {

                return;
            }

            String uri = null;

            switch (this.type) {

                case HELPDESK:

                    // Deliberate fall-through. With openUrl true, a helpdesk link continues into
                    // the STATUS case and opens its https URL. With openUrl false it only
                    // requests the helpdesk on the bus.
                    if (!this.openUrl) {

                        CrispBus.getInstance().requestHelpdesk();

                        return;
                    }

                case STATUS:

                    uri = "https://" + this.value;

                    break;
                case EMAIL: {

                    ChatCache chatCache = ChatCache.getInstance();
                    SessionJoined session = chatCache.getSession();
                    Settings settings = chatCache.getSettings();

                    if (session == null || settings == null) {
                        return;
                    }

                    String sessionAddress = "s." + session.getSessionHash() + ".i@" + settings.mailer;
                    // ACTION_SENDTO gets a bare "mailto:" URI so only email apps resolve it. The
                    // session address travels in EXTRA_EMAIL instead.
                    String emailURI = "mailto:";

                    Intent intent = new Intent(Intent.ACTION_SENDTO);

                    intent.setData(Uri.parse(emailURI));
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{sessionAddress});

                    // Started only if some activity resolves the intent; otherwise the call
                    // silently does nothing.
                    if (intent.resolveActivity(context.getPackageManager()) != null) {

                        context.startActivity(intent);
                    }

                    return;
                }
                case PHONE: {

                    String phoneURI = "tel:" + this.value;

                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse(phoneURI));

                    if (intent.resolveActivity(context.getPackageManager()) != null) {

                        context.startActivity(intent);
                    }

                    return;
                }
                case MESSENGER:

                    uri = "https://m.me/" + this.value;

                    break;
                case TELEGRAM:

                    uri = "https://telegram.me/" + this.value;

                    break;
                case TWITTER:

                    uri = "https://twitter.com/" + this.value;

                    break;
            }

            // Only the https cases reach this point. EMAIL and PHONE return early with their own
            // intents, and HELPDESK without openUrl returns after requesting the helpdesk, so uri
            // is set here.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));

            if (intent.resolveActivity(context.getPackageManager()) != null) {

                context.startActivity(intent);
            }
        }
    }
}
