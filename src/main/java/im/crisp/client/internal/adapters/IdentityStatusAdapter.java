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
 * Explicit adapter for parsing identity prompt status response.
 */
public final class IdentityStatusAdapter
        implements JsonDeserializer<Prompt.Identity>, JsonSerializer<Prompt.Identity> {
    private static final String DEFAULT_VALUE = "default";
    private static final String EMAIL_VALUE = "email";
    private static final String PHONE_VALUE = "phone";

    /**
     * Parse identity state into usable {@link JsonElement}.
     *
     * @param src       Object to be serialized.
     * @param typeOfSrc Type of object.
     * @param context   Serialization context.
     * @return Serialized field as JSON.
     */
    @Override
    public JsonElement serialize(Prompt.Identity src, Type typeOfSrc, JsonSerializationContext context) {
        JsonElement out;
        // PROVIDED_OR_NOT_REQUIRED maps to false and UNDECIDED maps to "default". EMAIL and PHONE
        // are written as their own strings, and anything else becomes JSON null.
        switch (src) {
            case PROVIDED_OR_NOT_REQUIRED:
                out = new JsonPrimitive(false);
                break;
            case UNDECIDED:
                out = new JsonPrimitive(DEFAULT_VALUE);
                break;
            case EMAIL:
                out = new JsonPrimitive(EMAIL_VALUE);
                break;
            case PHONE:
                out = new JsonPrimitive(PHONE_VALUE);
                break;
            default:
                out = JsonNull.INSTANCE;
                break;
        }

        return out;
    }

    /**
     * Parsed identity state object from a JSON element.
     *
     * @param json    JSON element to use for parsing.
     * @param typeOfT Identity status class type.
     * @param context Deserialization context.
     * @return parsed identity status.
     */
    @Override
    public Prompt.Identity deserialize(JsonElement json, Type typeOfT,
                                                         JsonDeserializationContext context) {
        // Unlike the game status, JSON null is not accepted here. getAsJsonPrimitive throws on it,
        // and that becomes a JsonParseException.
        boolean isValid = false;

        try {
            JsonPrimitive primitive = json.getAsJsonPrimitive();
            Prompt.Identity state = null;

            if (primitive.isBoolean()) {
                // Only false is valid. A true value falls through to the error below.
                if (!json.getAsBoolean()) {
                    isValid = true;
                    state = Prompt.Identity.PROVIDED_OR_NOT_REQUIRED;
                }
            } else if (primitive.isString()) {
                // Any string is assumed valid, and the default branch of the switch resets the
                // flag for unknown values.
                isValid = true;
                String value = json.getAsString();
                switch (value) {
                    case DEFAULT_VALUE:
                        state = Prompt.Identity.UNDECIDED;
                        break;
                    case EMAIL_VALUE:
                        state = Prompt.Identity.EMAIL;
                        break;
                    case PHONE_VALUE:
                        state = Prompt.Identity.PHONE;
                        break;
                    default:
                        isValid = false;
                        break;
                }
            }

            if (isValid) return state;
        } catch (IllegalStateException ex) {
            throw new JsonParseException(ex);
        }
        // Reached for true, numbers and strings other than "default", "email" or "phone".
        throw new JsonParseException(
                "identity field: expected false boolean or String, found " + json.getClass()
        );
    }
}
