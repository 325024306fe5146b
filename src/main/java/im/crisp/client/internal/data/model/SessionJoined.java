package im.crisp.client.internal.data.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import im.crisp.client.data.Company;
import im.crisp.client.internal.cache.ChatCache;
import im.crisp.client.internal.adapters.GsonProvider;
import im.crisp.client.internal.data.Event;
import im.crisp.client.internal.model.ComposeResponse;
import im.crisp.client.internal.model.ConversationState;
import im.crisp.client.internal.model.Message;
import im.crisp.client.internal.model.MessagesResponse;
import im.crisp.client.internal.model.ResponseMetrics;
import im.crisp.client.internal.model.SessionContext;
import im.crisp.client.internal.model.SessionStatus;
import im.crisp.client.internal.model.UserProfile;
import im.crisp.client.internal.model.WidgetSettings;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Describes a "session:joined" event.
 */
public final class SessionJoined extends Event implements Serializable {

    /**
     * Event name.
     */
    public static final String EVENT_NAME = "session:joined";

    /**
     * Session identifier.
     */
    @SerializedName("session_id")
    private String sessionId;

    /**
     * Session hash.
     */
    @SerializedName("session_hash")
    private String sessionHash;

    /**
     * Date the session was last active.
     */
    @SerializedName("last_active")
    private Date lastActive;

    /**
     * Session buster value.
     */
    @SerializedName("buster")
    private long buster;

    /**
     * Whether the session was initiated.
     */
    @SerializedName("initiated")
    private boolean initiated;

    /**
     * Socket flag.
     */
    @SerializedName("socket")
    private boolean socket;

    // region Customization

    /**
     * User identity nickname.
     */
    @Nullable
    private String nickname;

    /**
     * User identity email address.
     */
    @Nullable
    private String email;

    /**
     * User identity phone number.
     */
    @Nullable
    private String phone;

    /**
     * User identity avatar.
     */
    @Nullable
    private URL avatar;

    /**
     * User identity company.
     */
    @Nullable
    private Company company;

    /**
     * Session segments.
     */
    @SerializedName("segments")
    private List<String> segments;

    /**
     * Session data.
     */
    @SerializedName("data")
    private JsonObject data;

    // endregion

    /**
     * If people are available.
     */
    @SerializedName("users_available")
    private boolean usersAvailable;

    /**
     * Date people were last available.
     */
    @SerializedName("last_available")
    private Date lastAvailable;

    /**
     * Metrics.
     */
    @SerializedName("response_metrics")
    private ResponseMetrics responseMetrics;

    /**
     * Number of people online.
     */
    @SerializedName("count_operators")
    private int countOperators;

    /**
     * People that are online.
     */
    @SerializedName("active_operators")
    private List<UserProfile> activeOperators;

    /**
     * Session status.
     */
    @Nullable
    @SerializedName("status")
    private SessionStatus status;

    /**
     * Current storage messages and state.
     */
    @NonNull
    @SerializedName("storage")
    private MessagesResponse storage;

    /**
     * Current synchronization messages.
     */
    @SerializedName("sync")
    private ComposeResponse sync;

    /**
     * Session conversational context.
     */
    @SerializedName("context")
    private SessionContext context;

    /**
     * Empty constructor used to instantiate object from JSON.
     */
    public SessionJoined() {
        // The event name is not part of the JSON, so Gson-built instances get it here.
        this.eventName = EVENT_NAME;
    }

    // region Customization

    /**
     * Sets the user's avatar.
     *
     * @param avatar the avatar URL to set; can be null
     */
    public void setAvatar(@Nullable URL avatar) {
        this.avatar = avatar;
    }

    /**
     * Sets the company associated with the user.
     *
     * @param company the company information to set; can be null
     */
    public void setCompany(@Nullable Company company) {
        this.company = company;
    }

    /**
     * Sets the user's phone number and updates its storage state.
     *
     * @param phone the phone number to set; can be null
     */
    public void setPhone(@Nullable String phone) {
        this.phone = phone;
        // Needs a non-null storage. The phone is assigned before this call, so it stays set even
        // if the call throws.
        getStorageState().hideAlertsAndIdentity();
    }

    /**
     * Sets the user's nickname.
     *
     * @param nickname the nickname to set; can be null
     */
    public void setNickname(@Nullable String nickname) {
        this.nickname = nickname;
    }

    /**
     * Sets the user's email address and updates its storage state.
     *
     * @param email the email address to set; can be null
     */
    public void setEmail(@Nullable String email) {
        this.email = email;
        // Same as setPhone: the email is stored before the storage state is touched.
        getStorageState().hideAlertsAndIdentity();
    }

    // endregion

    /**
     * Gets the storage state associated with this entity.
     *
     * @return the storage state as a {@link ConversationState}; is never null.
     */
    @NonNull
    public final ConversationState getStorageState() {
        // @NonNull is not enforced. A payload without "storage" makes this, and every method using
        // storage, throw NullPointerException.
        return this.storage.getState();
    }

    /**
     * Updates the identity alert and prompt of the storage state from the current settings.
     *
     * @return false if the storage state already has an alert and intent, true otherwise.
     */
    public final boolean refreshAvailability() {
        // An existing alert and intent are kept, so the prompt is computed at most once per state.
        if (this.storage.getState().hasAlertAndIntent()) {
            return false;
        }

        final ChatCache cache = ChatCache.getInstance();
        final Settings settings = cache.getSettings();

        // Missing cached settings count as no identity picker and no identity types.
        final boolean hasIdentityPicker = settings != null && settings.settings.hasIdentityPicker();
        final EnumSet<WidgetSettings.IdentityType> enumSet = settings != null ? settings.settings.getIdentityTypes() : EnumSet.noneOf(WidgetSettings.IdentityType.class);
        final WidgetSettings.IdentityType[] identityTypes = new WidgetSettings.IdentityType[enumSet.size()];
        // EnumSet iterates in enum declaration order, so identityTypes[0] is the first-declared
        // type present in the set.
        enumSet.toArray(identityTypes);

        final ConversationState.Prompt.Identity prompt;
        // No picker, or a picker with no types, means no identity prompt.
        if (!hasIdentityPicker || identityTypes.length == 0) {
            prompt = ConversationState.Prompt.Identity.PROVIDED_OR_NOT_REQUIRED;
        } else {
            switch (identityTypes.length) {
                // Exactly two identity types leave the choice open.
                case 2:
                    prompt = ConversationState.Prompt.Identity.UNDECIDED;
                    break;
                // One type maps to itself: {PHONE} gives PHONE and {EMAIL} gives EMAIL. Any other
                // size except 2 also lands here and uses only the first type.
                default:
                    prompt = identityTypes[0] == WidgetSettings.IdentityType.PHONE ? ConversationState.Prompt.Identity.PHONE : ConversationState.Prompt.Identity.EMAIL;
                    break;
            }
        }
        // hasIdentityPicker is passed as computed, so false is stored when the settings have no
        // picker.
        this.storage.getState().setAlertAndIntent(hasIdentityPicker, prompt);
        // True means the state was just written, as opposed to left untouched at the early return.
        return true;
    }

    /**
     * Returns whether the reply warning is set in the storage state.
     *
     * @return true if the reply warning is set, false otherwise.
     */
    public final boolean isWarnReply() {
        return this.storage.getState().isWarnReply();
    }

    /**
     * Returns whether the storage state marks the email as invalid.
     *
     * @return true if the email is invalid, false otherwise
     */
    public final boolean isEmailInvalid() {
        return this.storage.getState().isEmailInvalid();
    }

    /**
     * Shows the invalid email alert in the storage state.
     */
    public final void showEmailInvalidAlert() {
        this.storage.getState().showEmailInvalidAlert();
    }

    /**
     * Checks the identity prompt of the storage state.
     *
     * @return {@code true} if the identity of the storage state is not
     * {@code PROVIDED_OR_NOT_REQUIRED}, {@code false} otherwise.
     */
    public final boolean isIdentityRequired() {
        return this.storage.getState().getIdentity() != ConversationState.Prompt.Identity.PROVIDED_OR_NOT_REQUIRED;
    }

    /**
     * Checks that the settings have an identity picker and that the storage state has a reply
     * warning, an invalid email or a required identity.
     *
     * @return {@code true} if these conditions hold, {@code false} otherwise.
     */
    private boolean isIdentityPending() {
        final ChatCache cache = ChatCache.getInstance();
        final Settings settings = cache.getSettings();

        final ConversationState state = this.storage.getState();
        // Null cached settings give false before the state flags are read.
        return settings != null &&
                settings.settings.hasIdentityPicker() && (
                state.isWarnReply() ||
                state.isEmailInvalid() ||
                state.isIdentityRequired());
    }

    /**
     * Determines whether the visitor must still provide an identity: the settings must require an
     * identity and {@code isIdentityPending()} must hold.
     *
     * @return {@code true} if the visitor must still provide an identity, {@code false} otherwise.
     */
    public final boolean mustProvideIdentity() {
        final ChatCache cache = ChatCache.getInstance();
        final Settings settings = cache.getSettings();

        // requiresIdentity is checked first. isIdentityPending then reads the cache again, so both
        // checks see the cached settings at the time of each call.
        return settings != null && settings.settings.requiresIdentity() && this.isIdentityPending();
    }

    /**
     * Sets the session segments.
     *
     * @param segments session segments
     */
    public final void setSegments(@NonNull List<String> segments) {
        // Stores the caller's list reference. Later changes to that list show up here.
        this.segments = segments;
    }

    /**
     * Returns the messages of the storage.
     *
     * @return a list of storage entries as {@link Message} objects.
     */
    public final List<Message> getStorageEntries() {
        return this.storage.getMessages();
    }

    /**
     * Returns the messages of the synchronization.
     *
     * @return a list of messages as {@link Message} objects.
     */
    public final List<Message> getSyncEntries() {
        // sync has no default, so a payload without "sync" throws NullPointerException here.
        return sync.getMessages();
    }

    /**
     * Adds custom properties to the session data.
     *
     * <p>Custom properties can be of different types:</p>
     *      <ul>
     *      <li>{@link Boolean} properties</li>
     *      <li>{@link Integer} properties</li>
     *      <li>{@link String} properties</li>
     *      </ul>
     *
     * @param booleanProperties a {@link HashMap} containing custom properties of type boolean
     * @param integerProperties a {@link HashMap} containing custom properties of type int
     * @param stringProperties  a {@link HashMap} containing custom properties of type String
     * @return a {@link JsonObject} containing the given properties
     */
    public final JsonObject addProperties(@Nullable HashMap<String, Boolean> booleanProperties,
                                          @Nullable HashMap<String, Integer> integerProperties,
                                          @Nullable HashMap<String, String> stringProperties) {
        // data is created lazily so properties can be added when the payload had no "data".
        if (data == null) {
            data = new JsonObject();
        }
        // jsonData holds only this call's properties, while data keeps everything added so far.
        // Types are applied booleans, then integers, then strings, so a key in both the boolean
        // and string maps ends with its string value in both objects.
        final JsonObject jsonData = new JsonObject();
        if (booleanProperties != null) {
            for (final Map.Entry<String, Boolean> booleans : booleanProperties.entrySet()) {
                final String key = booleans.getKey();
                // Unboxing a null map value throws NullPointerException. Entries processed before
                // it stay in data.
                final boolean bool = booleans.getValue();
                data.addProperty(key, bool);
                jsonData.addProperty(key, bool);
            }
        }
        if (integerProperties != null) {
            for (final Map.Entry<String, Integer> integer : integerProperties.entrySet()) {
                final String key = integer.getKey();
                // A null Integer value throws NullPointerException on unboxing, with earlier
                // entries already in data.
                final int value = integer.getValue();
                data.addProperty(key, value);
                jsonData.addProperty(key, value);
            }
        }
        if (stringProperties != null) {
            for (final Map.Entry<String, String> strings : stringProperties.entrySet()) {
                final String key = strings.getKey();
                final String string = strings.getValue();
                // A null string value is stored as JSON null rather than skipped.
                data.addProperty(key, string);
                jsonData.addProperty(key, string);
            }
        }
        return jsonData;
    }

    /**
     * Returns the session buster.
     *
     * @return a {@code long} value representing the buster.
     */
    public final long getBuster() {
        return buster;
    }

    /**
     * Returns the user's nickname.
     *
     * @return the nickname as a string
     */
    public final String getNickname() {
        return nickname;
    }

    /**
     * Gets the list of currently active operators.
     *
     * @return a list of {@link UserProfile} representing the active operators.
     */
    public final List<UserProfile> getActiveOperators() {
        return activeOperators;
    }

    /**
     * Returns the date people were last available.
     *
     * @return the last available date.
     */
    public Date getLastAvailable() {
        return lastAvailable;
    }

    /**
     * Sets the date people were last available.
     *
     * @param lastAvailable the last available date.
     */
    public void setLastAvailable(Date lastAvailable) {
        this.lastAvailable = lastAvailable;
    }

    /**
     * Returns the response metrics associated with this event.
     *
     * @return {@linkplain ResponseMetrics} instance
     */
    public final ResponseMetrics getResponseMetrics() {
        return responseMetrics;
    }

    /**
     * Returns the session hash, {@code session_hash} key.
     *
     * @return a string representing the session hash.
     */
    public final String getSessionHash() {
        return sessionHash;
    }

    /**
     * Returns the session identifier; {@code session_id} key.
     *
     * @return a string representing the session ID.
     */
    public final String getSessionId() {
        return sessionId;
    }

    /**
     * Returns the current status of the session; {@link SessionStatus} instance.
     *
     * @return The {@link SessionStatus} of the session,
     * or {@code null} if the status is unavailable.
     */
    public final SessionStatus getStatus() {
        return status;
    }

    /**
     * Checks if the users are currently available.
     *
     * @return {@code true} if the users are available, {@code false} otherwise.
     */
    public final boolean isUsersAvailable() {
        return usersAvailable;
    }

    /**
     * Sets the availability status of the users.
     *
     * @param usersAvailable {@code true} if the users are available, {@code false} otherwise.
     */
    public final void setUsersAvailable(boolean usersAvailable) {
        this.usersAvailable = usersAvailable;
    }

    /**
     * Writes the object fields to {@linkplain ObjectOutputStream};
     * serializing the object as a UTF-8 encoded JSON string.
     *
     * @param oos the output stream to write the character data to.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        final Gson gson = GsonProvider.getGson();
        // The whole object is written as one JSON string instead of default field serialization.
        // writeObject takes a string of any length, a long message storage included, where
        // writeUTF stops at 65535 encoded bytes.
        oos.writeObject(gson.toJson(this));
    }

    /**
     * Reads the object fields from {@linkplain ObjectInputStream};
     * deserializing the object from a UTF-8 encoded JSON string.
     *
     * @param ois the input stream to read the character data from.
     */
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        final Gson gson = GsonProvider.getGson();
        // Java serialization gives no constructor call here, so a Gson-built copy supplies the
        // values. Every field must be copied below; a new field not listed here is lost after
        // deserialization.
        final SessionJoined sessionJoined = gson.fromJson((String) ois.readObject(), SessionJoined.class);
        // eventName is transient and absent from the JSON, so it must be restored explicitly.
        this.eventName = EVENT_NAME;
        this.sessionId = sessionJoined.sessionId;
        this.sessionHash = sessionJoined.sessionHash;
        this.lastActive = sessionJoined.lastActive;
        this.buster = sessionJoined.buster;
        this.initiated = sessionJoined.initiated;
        this.socket = sessionJoined.socket;
        this.nickname = sessionJoined.nickname;
        this.email = sessionJoined.email;
        this.phone = sessionJoined.phone;
        this.avatar = sessionJoined.avatar;
        this.company = sessionJoined.company;
        this.segments = sessionJoined.segments;
        this.data = sessionJoined.data;
        this.usersAvailable = sessionJoined.usersAvailable;
        this.lastAvailable = sessionJoined.lastAvailable;
        this.responseMetrics = sessionJoined.responseMetrics;
        this.countOperators = sessionJoined.countOperators;
        this.activeOperators = sessionJoined.activeOperators;
        this.status = sessionJoined.status;
        this.storage = sessionJoined.storage;
        this.sync = sessionJoined.sync;
        this.context = sessionJoined.context;
        // The inherited eventData is copied too, so it must stay visible to Gson for the round
        // trip.
        this.eventData = sessionJoined.eventData;
    }

}
