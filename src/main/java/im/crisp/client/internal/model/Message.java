package im.crisp.client.internal.model;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import im.crisp.client.Crisp;
import im.crisp.client.internal.cache.ChatCache;
import im.crisp.client.internal.adapters.GsonProvider;
import im.crisp.client.internal.data.model.SessionJoined;
import im.crisp.client.internal.data.model.Settings;
import im.crisp.client.internal.content.Audio;
import im.crisp.client.internal.model.content.File;
import im.crisp.client.internal.content.MessageContent;
import im.crisp.client.internal.content.QuickReply;
import im.crisp.client.internal.content.Select;
import im.crisp.client.internal.content.TextMessage;
import im.crisp.client.internal.utils.ClientUtils;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A chat message, either received through Gson or built locally. Transient fields hold local
 * state, and writeObject/readObject write the stream by hand instead of relying on default
 * serialization.
 */
public final class Message
    implements Serializable {

    /**
     * Gson type for a generic List<Link>, which a plain class literal cannot express because of
     * erasure.
     */
    public static final Type TYPE_LIST = new TypeToken<List<Link>>() {}.getType();

    //region Message fields ===========================================================================

    @SerializedName("content")
    private MessageContent content;

    @SerializedName("fingerprint")
    private long fingerprint;

    @SerializedName("from")
    private Sender from;

    @SerializedName("is_me")
    private boolean isMe;

    @SerializedName("origin")
    private Origin origin;

    @SerializedName("preview")
    @Nullable
    private List<Link> preview;

    @SerializedName("timestamp")
    private Date timestamp;

    @SerializedName("type")
    private MessageType type;

    @SerializedName("read")
    private boolean read;

    @SerializedName("user")
    @Nullable
    private MessageSender user;

    /**
     * Set equal to timestamp by both constructors, but setDisplayDate may move it independently.
     */
    private transient Date displayDate;

    private transient boolean persisted;

    private transient boolean ready;

    private transient boolean typing; // Whether this message represents message typing event

    private transient boolean handled = false;

    private transient boolean visible = true;

    private transient boolean selected = false;

    //endregion

    /**
     * Create a new message.
     *
     * @param content   Message content.
     * @param timestamp Creation date.
     * @param isMe      Whether the origin is inside the client.
     * @param type      Type of the message.
     * @param user      User sending the message.
     */
    public Message(MessageContent content, long fingerprint, Sender from, boolean isMe, Origin origin, @Nullable List<Link> preview, Date timestamp, MessageType type, boolean read, @Nullable MessageSender user) {

        this.content = content;
        this.fingerprint = fingerprint;
        this.from = from;
        this.isMe = isMe;
        this.origin = origin;
        this.preview = preview;
        this.timestamp = timestamp;
        this.displayDate = timestamp;
        this.type = type;
        this.read = read;
        this.user = user;
    }

    /**
     * Create a new message with the given {@code content}.
     *
     * @param origin      Origin type of the message.
     * @param content     Message content.
     * @param fromAgent   Whether the message is from agent or user.
     */
    private Message(Origin origin, MessageContent content, boolean fromAgent) {

        // Building a local message requires a joined session. Without one this throws
        // IllegalStateException("no_session").
        SessionJoined session = ChatCache.getInstance().getSession();

        if (session == null) {

            throw new IllegalStateException("no_session");
        }

        this.origin = origin;
        this.content = content;

        // Lookup is by exact runtime class, so a content class not listed in CLASS_TO_TYPE leaves
        // type null.
        this.type = MessageType.CLASS_TO_TYPE.get(content.getClass());

        Date timestamp = new Date();
        this.timestamp = timestamp;
        this.displayDate = timestamp;

        // The fingerprint is derived from the creation time. equals() and hasFingerprint() compare
        // messages on it.
        this.fingerprint = ClientUtils.generateId(timestamp);

        // Agent messages come from the operator with the system sender. Otherwise the message is
        // the user's own (isMe true), and the session id becomes its user id.
        this.from = fromAgent ? Sender.OPERATOR : Sender.USER;
        this.isMe = !fromAgent;
        this.preview = null;
        this.read = false;
        this.persisted = true;
        this.ready = true;

        String sessionId = session.getSessionId();
        String nickname = session.getNickname();

        this.user = fromAgent ? MessageSender.createSystem() : new MessageSender(nickname, sessionId);
    }

    //region From content =============================================================================

    /**
     * Create a new message with the given {@code content}.
     *
     * @param content Message content.
     */
    public static Message fromContent(MessageContent content, boolean fromAgent) {

        return new Message(new Origin(Origin.OriginType.CHAT), content, fromAgent);
    }

    /**
     * Create a new message with the given {@code content}.
     *
     * @param content Message content.
     */
    public static Message fromUserContent(MessageContent content) {

        return fromContent(content, false);
    }

    //endregion

    /**
     * Create the welcome message that's displayed from the operator.
     *
     * @param timestamp Creation date.
     */
    public static Message createWelcome(@NonNull Date timestamp) {

        ChatCache chatCache = ChatCache.getInstance();

        Settings settings = chatCache.getSettings();
        // Without settings the "default" mode is used, giving resource
        // "crisp_theme_welcome_default_chat", and the format argument is null.
        String mode = settings != null ? settings.settings.welcomeMessage : "default";

        TextMessage welcomeMessage = new TextMessage(
                Crisp.getContext().getResources().getString(
                        ClientUtils.getStringResourceId("crisp_theme_welcome_" + mode + "_chat"),
                        new Object[]{ settings != null ? settings.website : null }
                )
        );

        // Holds a helpdesk link only when one is configured and its URI could be built.
        Uri uri = (settings != null && settings.channels.hasHelpdesk()) ? settings.channels.getHelpdeskChannel().getUri() : null;
        Link link = (uri != null) ? Link.fromUri(uri) : null;

        // The preview is always a one-element list. When there is no link, that element is null,
        // and getFirstPreview() returns null. The fixed fingerprint makes any two welcome messages
        // equal under equals().
        return new Message(welcomeMessage, ClientUtils.WELCOME_MESSAGE_ID, Sender.OPERATOR, false, new Origin(Origin.OriginType.CHAT), Collections.singletonList(link), timestamp, MessageType.TEXT, true, MessageSender.createSystem());
    }

    /**
     * Create the message asking the user for their details. (E.g. Email or phone number)
     *
     * @param timestamp Creation date.
     */
    public static Message createUserPicker(@NonNull Date timestamp) {

        return createPicker(timestamp, false);
    }

    /**
     * Create the message asking the user for their details. (E.g. Email or phone number)
     *
     * @param timestamp Creation date.
     * @param fromAgent Whether to pick the identity from the widget settings instead of the session state.
     */
    public static Message createPicker(@NonNull Date timestamp, boolean fromAgent) {

        ChatCache chatCache = ChatCache.getInstance();

        Settings settings = chatCache.getSettings();
        SessionJoined session = chatCache.getSession();

        // Returns null when settings are missing, the identity picker is off, or there is no
        // session. The user path also requires that the session still needs an identity; the
        // agent path skips that check.
        if (settings == null || !settings.settings.hasIdentityPicker() || session == null || (!fromAgent && !session.isIdentityRequired())) {

            return null;
        }

        ConversationState.Prompt.Identity identity;

        if (fromAgent) {

            // Pick the identity from the configured identity types and store it in the session state

            Collection<WidgetSettings.IdentityType> identityTypes = settings.settings.getIdentityTypes();
            // Email wins. Phone is chosen whenever email is not among the configured identity
            // types, even if phone is not listed either.
            identity = identityTypes.contains(WidgetSettings.IdentityType.EMAIL) ? ConversationState.Prompt.Identity.EMAIL : ConversationState.Prompt.Identity.PHONE;
            // Writes the chosen identity back into the session storage state, so the user path
            // later reads the same identity.
            session.getStorageState().setIdentity(identity);
        } else {

            identity = session.getStorageState().getIdentity();
        }

        Select selectContent = Select.create(identity);

        // Select.create may produce nothing for this identity, which also means no picker message.
        if (selectContent == null) {

            return null;
        }

        return new Message(selectContent, ClientUtils.IDENTITY_PICKER_ID, Sender.OPERATOR, false, new Origin(Origin.OriginType.CHAT), null, timestamp, MessageType.PICKER, true, MessageSender.createSystem());
    }

    /**
     * Method to create a dummy message to represent the operator typing a reply.
     *
     * @return Dummy typing message.
     */
    public static Message createTyping() {

        // The fixed fingerprint and MAX_DATE make every typing placeholder equal to every
        // other under equals(), so one can be found and removed by fingerprint.
        Message message = new Message(new TextMessage("typing…"), ClientUtils.TYPING_INDICATOR_ID, Sender.OPERATOR, false, new Origin(Origin.OriginType.CHAT), null, ClientUtils.MAX_DATE, MessageType.TEXT, true, MessageSender.createSystem());

        message.typing = true;

        return message;
    }

    /**
     * Method to filter out `null` messages from a list.
     *
     * @param messages List of messages containing `null` values.
     * @return List of non-null messages.
     */
    public static List<Message> filterNonNull(@NonNull List<Message> messages) {

        // Preserves order and returns a new list; the input list is left unchanged.
        ArrayList<Message> clean = new ArrayList<>(messages.size());

        for (Message message : messages) {

            if (message != null) {

                clean.add(message);
            }
        }

        return clean;
    }

    /**
     * Method to return the content of the message.
     *
     * @return Message content.
     */
    public final MessageContent getContent() {

        return this.content;
    }

    /**
     * Identification number for this message, also used to compare messages.
     *
     * @return Identification number for this message.
     */
    public final long getFingerprint() {

        return this.fingerprint;
    }

    /**
     * Method to return the origin details of the message.
     *
     * @return Class containing the origin details.
     */
    public final Origin getOrigin() {

        return this.origin;
    }

    /**
     * Method to return the known previews of a message.
     *
     * @return Preview links.
     */
    @Nullable
    public final List<Link> getPreview() {

        return this.preview;
    }

    /**
     * Method to return the first know preview of a message.
     *
     * @return First preview link.
     */
    @Nullable
    public final Link getFirstPreview() {

        // Returns null when preview is absent, empty, or its first element is null.
        return this.preview != null && !this.preview.isEmpty() ? this.preview.get(0) : null;
    }

    @NonNull
    public final Date getDisplayDate() {

        return this.displayDate;
    }

    /**
     * Method to return the date of message creation.
     *
     * @return Creation date of this message.
     */
    public final Date getTimestamp() {

        return this.timestamp;
    }

    public final MessageType getType() {

        return this.type;
    }

    @Nullable
    public final MessageSender getUser() {

        return this.user;
    }

    /**
     * Method to return whether the message is persisted.
     *
     * @return `true` if the message is persisted otherwise `false`.
     */
    public final boolean isPersisted() {

        return this.persisted;
    }

    /**
     * Method to return whether the message is ready.
     *
     * @return `true` if the message is ready otherwise `false`.
     */
    public final boolean isReady() {

        return this.ready;
    }

    /**
     * Method to return whether the message was sent by a user or operator.
     *
     * @return From type.
     */
    public final Sender getFrom() {

        return this.from;
    }

    /**
     * Method to return whether the message was sent from the client or operator.
     *
     * @return `true` if the message was sent from the client otherwise `false`.
     */
    public final boolean isOutgoing() {

        // True for any message marked isMe, and also for user-sent messages not marked as from
        // this client.
        return this.isMe || this.from == Sender.USER;
    }

    /**
     * Method to return whether the message was sent from the operator side, by a user or the system.
     *
     * @return `true` if the message was sent from the operator side otherwise `false`.
     */
    public final boolean isFromOperator() {
        return !this.isMe || this.from == Sender.OPERATOR;
    }

    /**
     * Method to return whether the message was sent from the operator by a non-system user.
     *
     * @return `true` if the message was sent from operator by a non-system user otherwise `false`.
     */
    public final boolean isFromVisitor() {
        // Shares its first condition with isFromAgent(). When that condition holds, exactly one of
        // the two methods is true, split on whether the user id is the placeholder id.
        return (!this.isMe || this.from == Sender.OPERATOR) && this.user != null && !UserProfile.PLACEHOLDER.equals(this.user.getUserId());
    }

    /**
     * Method to return whether the message was sent from the operator with no user or the system user.
     *
     * @return `true` if the message was sent from operator with no user or the system user otherwise `false`.
     */
    public final boolean isFromAgent() {
        return (!this.isMe || this.from == Sender.OPERATOR) && (this.user == null || UserProfile.PLACEHOLDER.equals(this.user.getUserId()));
    }

    /**
     * Method to return whether the message was sent from the client or operator.
     *
     * @return `true` if the message was sent from the client otherwise `false`.
     */
    public final boolean isMe() {

        return this.isMe;
    }

    /**
     * Method to return whether the message is an image file.
     *
     * @return `true` if the message is an image file otherwise `false`.
     */
    public final boolean isFileAvailable() {

        // Assumes a FILE message always holds File content. Any other content class with type FILE
        // throws ClassCastException.
        return this.type == MessageType.FILE && this.content != null && ((File) this.content).isImage();
    }

    /**
     * Method to return whether the message has been read.
     *
     * @return `true` if messages has been read otherwise `false`.
     */
    public final boolean isRead() {

        return this.read;
    }

    /**
     * Method to return whether the message is selected.
     *
     * @return `true` if messages has been selected otherwise `false`.
     */
    public final boolean isSelected() {

        return this.selected;
    }

    /**
     * Method to toggle the selected state on the message.
     *
     * @param selected `true` if messages has been selected otherwise `false`.
     */
    public final void setSelected(boolean selected) {

        this.selected = selected;
    }

    //#region Setters =================================================================================

    /**
     * Method to set the message content.
     *
     * @param content Content to be set.
     */
    public final void setContent(@NonNull MessageContent content) {

        this.content = content;
    }

    /**
     * Method to set whether this message is persisted.
     *
     * @param persisted Whether this should be persisted.
     */
    public final void setPersisted(boolean persisted) {

        this.persisted = persisted;
    }

    /**
     * Method to set whether this message is ready.
     *
     * @param ready Whether this message is ready.
     */
    public final void setReady(boolean ready) {

        this.ready = ready;
    }

    /**
     * Method to set the display date.
     *
     * @param displayDate Display date.
     */
    public final void setDisplayDate(@NonNull Date displayDate) {

        this.displayDate = displayDate;
    }

    /**
     * Method to set whether the message has been read.
     *
     * @param read `true` if messages has been read otherwise `false`.
     */
    public final void setRead(boolean read) {

        this.read = read;
    }

    /**
     * Method to return whether a message is handled.
     *
     * @return `true` message is handled otherwise `false`.
     */
    public final boolean isHandled() {

        return this.handled;
    }

    /**
     * Method to set whether the message is handled.
     *
     * @param handled `true` if message is handled otherwise `false`.
     */
    public final void setHandled(boolean handled) {

        this.handled = handled;
    }

    /**
     * Method to return whether this message is visible.
     *
     * @return `true` whether the message is visible else `false`.
     */
    public final boolean isVisible() {

        return this.visible;
    }

    /**
     * Method to set whether this message is visible.
     *
     * @param visible `true` whether the message is visible else `false`.
     */
    public final void setVisible(boolean visible) {

        this.visible = visible;
    }

    //#endregion

    /**
     * Method to return whether the currently set fingerprint matches with provided.
     *
     * @param fingerprint Fingerprint to validate against.
     * @return `true` if matches otherwise `false`.
     */
    public final boolean hasFingerprint(long fingerprint) {

        return fingerprint == this.fingerprint;
    }

    //region Overrides ================================================================================

    @Override
    public boolean equals(@Nullable Object obj) {

        // Equal by reference or by fingerprint; all other fields are ignored.
        return super.equals(obj) || obj instanceof Message && ((Message) obj).getFingerprint() == this.fingerprint;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(this.fingerprint);
    }

    //endregion

    public static final String CONTENT_KEY = "content";
    public static final String TYPE_KEY = "type";

    public enum Sender {
        @SerializedName("user")
        USER,
        @SerializedName("operator")
        OPERATOR
    }

    public enum MessageType {
        @SerializedName("text")
        TEXT("text"),
        @SerializedName("file")
        FILE("file"),
        @SerializedName("animation")
        ANIMATION("animation"),
        @SerializedName("audio")
        AUDIO("audio"),
        @SerializedName("picker")
        PICKER("picker"),
        @SerializedName("field")
        FIELD("field");

        private final String key;

        MessageType(String key) { this.key = key; }

        public final String getKey() { return this.key; }

        /**
         * Must stay the exact inverse of TYPE_TO_CLASS. Local messages are typed through this map,
         * and readObject rebuilds content through the other one.
         */
        public static final Map<Class, MessageType> CLASS_TO_TYPE = new HashMap<Class, MessageType>() {{
            put(TextMessage.class, TEXT);
            put(File.class, FILE);
            put(im.crisp.client.internal.content.Link.class, ANIMATION);
            put(Audio.class, AUDIO);
            put(Select.class, PICKER);
            put(QuickReply.class, FIELD);
        }};

        public static final Map<MessageType, Class> TYPE_TO_CLASS = new HashMap<MessageType, Class>() {{
            put(TEXT, TextMessage.class);
            put(FILE, File.class);
            put(ANIMATION, im.crisp.client.internal.content.Link.class);
            put(AUDIO, Audio.class);
            put(PICKER, Select.class);
            put(FIELD, QuickReply.class);
        }};
    }

    public static final class Origin {

        public enum OriginType {
            @SerializedName("network")
            NETWORK("network"),
            @SerializedName("chat")
            CHAT("chat"),
            @SerializedName("diff")
            DIFF("diff"),
            @SerializedName("email")
            EMAIL("email"),
            @SerializedName("history")
            HISTORY("history"),
            @SerializedName("other")
            OTHER("other");

            private final String value;

            OriginType(String value) {
                this.value = value;
            }

            public String getValue() {
                return value;
            }
        }

        private OriginType type;

        private String value;

        public Origin(@NonNull String value) {

            // Unknown strings map to OTHER but keep the raw value, e.g. "foo" gives type OTHER and
            // value "foo". A null value throws NullPointerException here.
            for (OriginType type : OriginType.values()) {

                if (value.equals(type.getValue())) {

                    this.type = type;
                    break;
                }
            }

            if (this.type == null) {

                this.type = OriginType.OTHER;
            }

            this.value = value;
        }

        public Origin(@NonNull OriginType type) {
            this.type = type;
            this.value = type.getValue();
        }

        public OriginType getType() {
            return this.type;
        }

        public String getValue() {
            return this.value;
        }
    }

    //region Serializable =============================================================================

    private void writeObject(ObjectOutputStream out) {
        // The write order here is the stream format. readObject must read the same fields in the
        // same order, or previously stored messages stop reading. writeUTF caps each JSON string
        // at 65535 encoded bytes, so very large content fails with an exception.
        try {
            Gson gson = GsonProvider.getGson();
            out.writeLong(fingerprint);
            out.writeUTF(gson.toJson(from));
            out.writeBoolean(isMe);
            out.writeUTF(gson.toJson(origin));
            out.writeObject(preview);
            out.writeLong(timestamp.getTime());
            out.writeUTF(gson.toJson(type));
            out.writeUTF(gson.toJson(content));
            out.writeBoolean(read);
            out.writeUTF(gson.toJson(user));
            out.writeLong(displayDate.getTime());
            out.writeBoolean(persisted);
            out.writeBoolean(ready);
            // handled, visible and selected are not written to the stream.
            out.writeBoolean(typing);
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    private void readObject(ObjectInputStream in) {
        try {
            Gson gson = GsonProvider.getGson();

            // Java deserialization runs neither this class's constructors nor its field
            // initializers. Fields not read back (handled, visible, selected) therefore come back
            // false, including visible.
            this.fingerprint = in.readLong();
            this.from = gson.fromJson(in.readUTF(), Sender.class);
            this.isMe = in.readBoolean();
            this.origin = gson.fromJson(in.readUTF(), Origin.class);
            this.preview = (List<Link>) in.readObject();
            this.timestamp = new Date(in.readLong());
            this.type = gson.fromJson(in.readUTF(), MessageType.class);
            // An unknown or null type aborts the read with ClassNotFoundException, which is
            // rethrown unchecked.
            Class contentClass = MessageType.TYPE_TO_CLASS.get(this.type);
            if (contentClass == null)
                throw new ClassNotFoundException("type field: expected one of [text, file, animation, audio, picker, field] found " + this.type);
            this.content = (MessageContent) gson.fromJson(in.readUTF(), contentClass);
            this.read = in.readBoolean();
            // An absent user was written as JSON null and reads back as null.
            this.user = gson.fromJson(in.readUTF(), MessageSender.class);
            this.displayDate = new Date(in.readLong());
            this.persisted = in.readBoolean();
            this.ready = in.readBoolean();
            this.typing = in.readBoolean();
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    /**
     * The cast to the erased T is unchecked at runtime, so a checked exception escapes methods
     * that do not declare it. The method never returns; the RuntimeException return type only lets
     * callers write "throw".
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
    }

    //endregion
}
