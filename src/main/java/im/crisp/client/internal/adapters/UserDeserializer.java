package im.crisp.client.internal.adapters;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import im.crisp.client.internal.model.MessageSender;

import java.lang.reflect.Type;

/**
 * Explicit adapter for parsing a single user.
 */
public final class UserDeserializer implements JsonDeserializer<MessageSender> {
    private static final String TYPE_KEY = "type";
    private static final String USER_ID_KEY = "user_id";
    private static final String NICKNAME_KEY = "nickname";
    private static final String AVATAR_KEY = "avatar";
    private static final String WEBSITE_KEY = "website";

    /**
     * Get the user object from a JSON element.
     *
     * @param json    JSON element to use for parsing.
     * @param typeOfT User class type.
     * @param context Deserialization context.
     * @return Converted user object.
     */
    @Override
    public MessageSender deserialize(JsonElement json, Type typeOfT,
                                                    JsonDeserializationContext context) {
        MessageSender user = null;

        // Anything other than a JSON object yields a null sender.
        if (json.isJsonObject()) {
            JsonObject object = json.getAsJsonObject();

            JsonPrimitive nicknameRaw = object.get(NICKNAME_KEY) instanceof JsonPrimitive ?
                    object.getAsJsonPrimitive(NICKNAME_KEY) :
                    null;
            // A nickname that is null or not a string is treated as absent.
            String nickname = nicknameRaw != null && nicknameRaw.isString() ?
                    nicknameRaw.getAsString() :
                    null;

            JsonPrimitive userIdRaw = object.get(USER_ID_KEY) instanceof JsonPrimitive ?
                    object.getAsJsonPrimitive(USER_ID_KEY) :
                    null;
            // A user_id that is null or not a string counts as absent and cannot build a user sender.
            String userId = userIdRaw != null && userIdRaw.isString() ? userIdRaw.getAsString() : null;

            JsonPrimitive typeRaw = object.get(TYPE_KEY) instanceof JsonPrimitive ?
                    object.getAsJsonPrimitive(TYPE_KEY) :
                    null;
            String type = typeRaw != null && typeRaw.isString() ? typeRaw.getAsString() : null;

            // user_id takes precedence over type. The website sender is used only when there is no
            // user_id.
            if (userId != null) {
                user = new MessageSender(nickname, userId);
            } else if (WEBSITE_KEY.equals(type)) {
                // Website
                user = MessageSender.createWebsite();
            }
        }

        // Null when there is neither a string user_id nor the type "website".
        return user;
    }
}
