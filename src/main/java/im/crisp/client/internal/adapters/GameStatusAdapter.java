package im.crisp.client.internal.adapters;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import im.crisp.client.internal.model.ConversationState.Prompt;

import java.lang.reflect.Type;

/**
 * Explicit adapter for parsing game prompt status response.
 */
public final class GameStatusAdapter
        implements JsonDeserializer<Prompt.Game>, JsonSerializer<Prompt.Game> {
    /**
     * The JSON string that marks a game that can still be offered.
     */
    private static final String DEFAULT_VALUE = "default";

    /**
     * Parse game status into usable {@link JsonElement}.
     *
     * @param src       Object to be serialized.
     * @param typeOfSrc Type of object.
     * @param context   Serialization context.
     * @return Serialized field as JSON.
     */
    @Override
    public JsonElement serialize(Prompt.Game src, Type typeOfSrc, JsonSerializationContext context) {
        JsonElement out;
        // ALREADY_PLAYED_OR_DECLINED maps to false and POSSIBLE maps to "default". Any other value
        // is written as JSON null.
        switch (src) {
            case ALREADY_PLAYED_OR_DECLINED:
                out = new JsonPrimitive(false);
                break;
            case POSSIBLE:
                out = new JsonPrimitive(DEFAULT_VALUE);
                break;
            default:
                out = JsonNull.INSTANCE;
                break;
        }

        return out;
    }

    /**
     * Parse game status object from a JSON element.
     *
     * @param json    JSON element to use for parsing.
     * @param typeOfT Game status class type.
     * @param context Deserialization context.
     * @return parsed game status.
     */
    @Override
    public Prompt.Game deserialize(JsonElement json, Type typeOfT,
                                                     JsonDeserializationContext context) {
        // JSON null maps to a null status, not to an enum constant.
        if (json.isJsonNull()) return null;

        boolean isValid = false;

        try {
            // An object or array throws IllegalStateException here, which is rewrapped as
            // JsonParseException.
            JsonPrimitive primitive = json.getAsJsonPrimitive();
            Prompt.Game state = null;

            if (primitive.isBoolean()) {
                // Only false is accepted. A true value leaves isValid unset and falls through to
                // the error below.
                if (!json.getAsBoolean()) {
                    isValid = true;
                    state = Prompt.Game.ALREADY_PLAYED_OR_DECLINED;
                }
            } else if (primitive.isString() && DEFAULT_VALUE.equals(json.getAsString())) {
                isValid = true;
                state = Prompt.Game.POSSIBLE;
            }

            if (isValid) return state;
        } catch (IllegalStateException ex) {
            throw new JsonParseException(ex);
        }
        // Reached for true, numbers and any string other than "default".
        throw new JsonParseException(
                "game field: expected false boolean, default String or null, found " + json.getClass()
        );
    }
}
