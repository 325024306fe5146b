/*
 * Sender of a message as mapped from JSON, holding an optional type, nickname, avatar URL and user
 * id. The two factories build senders for messages the client itself produces. They use the
 * website name from cached settings as the nickname and PLACEHOLDER as the user id, so
 * UserProfile.isUnknown treats them as having no real user.
 */
package im.crisp.client.internal.model;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.cache.ChatCache;
import im.crisp.client.internal.data.model.Settings;

import java.net.URL;

@SuppressWarnings("unused")
public final class MessageSender
{
    @SerializedName("type")
    @Nullable
    private String type;

    @SerializedName("nickname")
    @Nullable
    private String nickname;

    @SerializedName("avatar")
    @Nullable
    private URL avatar;

    @SerializedName("user_id")
    @Nullable
    private String userId;

    public MessageSender(@Nullable String nickname, @Nullable String userId)
    {
        this.nickname = nickname;
        this.userId = userId;
    }

    @Nullable
    public final String getUserId()
    {
        return userId;
    }

    @Nullable
    public final URL getAvatar()
    {
        return avatar;
    }

    @Nullable
    public final String getNickname()
    {
        return nickname;
    }

    /**
     * Same result as createWebsite whenever settings are cached; only the fallback nickname
     * "system" differs when they are not.
     */
    public static MessageSender createSystem()
    {
        Settings settings = ChatCache.getInstance().getSettings();
        return settings != null ? new MessageSender(settings.website, UserProfile.PLACEHOLDER) : new MessageSender("system", UserProfile.PLACEHOLDER);
    }

    public static MessageSender createWebsite()
    {
        Settings settings = ChatCache.getInstance().getSettings();
        return settings != null ? new MessageSender(settings.website, UserProfile.PLACEHOLDER) : new MessageSender("website", UserProfile.PLACEHOLDER);
    }

}
