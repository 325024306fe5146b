/*
 * Profile of a chat participant, built from a MessageSender or as a default. Avatar resolution
 * gives a usable URL in most cases: an explicit avatar wins, then an operator avatar for a known
 * user id, then the user's own avatar. PLACEHOLDER stands in for a missing user id, and isUnknown
 * tests for it. Java serialization writes the whole profile as one Gson JSON string.
 */
package im.crisp.client.internal.model;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.cache.ChatCache;
import im.crisp.client.internal.adapters.GsonProvider;
import im.crisp.client.internal.net.client.avatar.AvatarRest;
import im.crisp.client.internal.data.model.Settings;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.Date;

@SuppressWarnings("unused")
public final class UserProfile implements Serializable
{
    /**
     * Marker user id meaning "no real user"; compared by equals in isUnknown, so any exact match
     * counts as unknown.
     */
    static final String PLACEHOLDER = "¯\\_(ツ)_/¯";

    @SerializedName("nickname")
    public String nickname;

    @SerializedName("avatar")
    @Nullable
    private URL avatar;

    @SerializedName("timestamp")
    public Date timestamp;

    @SerializedName("user_id")
    public String userId;

    /**
     * userId is set before resolveAvatar because resolveAvatar reads it to pick an operator
     * avatar.
     */
    private UserProfile(@Nullable URL avatar, String nickname, Date timestamp, String userId)
    {
        this.userId = userId;
        this.avatar = resolveAvatar(avatar);
        this.nickname = nickname;
        this.timestamp = timestamp;
    }

    public static UserProfile createDefault()
    {
        Settings settings = ChatCache.getInstance().getSettings();
        String nickname = settings != null ? settings.website : "John Doe";

        // Long.MIN_VALUE gives the earliest representable date, so the default profile sorts
        // before any real timestamp.
        return new UserProfile(AvatarRest.getOwnAvatarUrl(), nickname, new Date(Long.MIN_VALUE), PLACEHOLDER);
    }

    public static UserProfile fromSender(@Nullable MessageSender sender)
    {
        if (sender == null)
        {
            return UserProfile.createDefault();
        }
        URL senderAvatar = sender.getAvatar();
        String senderId = sender.getUserId();
        // Avatar given: used as is. No avatar and no id: own avatar. No avatar but an id: null
        // here, then resolveAvatar turns it into that id's operator avatar.
        URL profileAvatar = (senderAvatar != null) ? senderAvatar : (senderId == null ? AvatarRest.getOwnAvatarUrl() : null);
        String profileId = senderId != null ? senderId : PLACEHOLDER;

        return new UserProfile(profileAvatar, sender.getNickname(), new Date(), profileId);
    }

    public final boolean isUnknown()
    {
        return userId == null || userId.equals(PLACEHOLDER);
    }

    public final String getInitials()
    {
        // nickname must be non-null. Only the first two words count: "Ann Marie Lee" gives "AM";
        // extra spaces around or between them are skipped. A nickname of only spaces gives "?".
        String[] names = nickname.trim().split(" +");
        if (names[0].isEmpty())
        {
            return "?";
        }
        char firstInitial = names[0].toUpperCase().charAt(0);
        if (names.length == 1)
        {
            return String.valueOf(firstInitial);
        }
        char lastInitial = names[1].toUpperCase().charAt(0);
        char[] initials = {firstInitial, lastInitial};
        return String.valueOf(initials);
    }

    /**
     * split drops trailing empty strings, so a nickname of only spaces yields an empty array and
     * "?"; "Ann Lee" gives "Ann".
     */
    public final String getFirstName()
    {
        String[] names = nickname.split(" ");
        if (names.length == 0)
        {
            return "?";
        }
        return names[0];
    }

    private URL resolveAvatar(@Nullable URL avatar)
    {
        if (avatar != null)
        {
            return avatar;
        }
        return userId != null ? AvatarRest.getOperatorAvatarUrl(userId) : AvatarRest.getOwnAvatarUrl();
    }

    // Serialization
    private void writeObject(ObjectOutputStream oos) throws IOException
    {
        oos.writeUTF(GsonProvider.getGson().toJson(this));
    }

    /**
     * Gson allocates the temporary profile without calling the constructor, so resolveAvatar does
     * not run again and the stored avatar, even null, is kept.
     */
    private void readObject(ObjectInputStream ois) throws IOException
    {
        UserProfile profile = GsonProvider.getGson().fromJson(ois.readUTF(), UserProfile.class);
        this.avatar = profile.avatar;
        this.nickname = profile.nickname;
        this.timestamp = profile.timestamp;
        this.userId = profile.userId;
    }
}
