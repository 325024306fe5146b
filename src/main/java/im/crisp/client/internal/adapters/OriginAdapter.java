package im.crisp.client.internal.adapters;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import im.crisp.client.internal.model.Message;

import java.lang.reflect.Type;

/**
 * Explicit adapter for parsing messages origins into their model form.
 */
public class OriginAdapter
        implements JsonDeserializer<Message.Origin>,
        JsonSerializer<Message.Origin> {
    /**
     * Get the message origin from a json element.
     *
     * @param json    JSON element to use for parsing.
     * @param typeOfT Origin class type.
     * @param context Deserialization context.
     * @return Converted message origin.
     */
    @Override
    public Message.Origin deserialize(JsonElement json, Type typeOfT,
                                   JsonDeserializationContext context) {
        // Any primitive is taken in its string form, e.g. 5 becomes "5".
        return new Message.Origin(json.getAsString());
    }

    /**
     * Parse message origin into usable {@link JsonPrimitive}.
     *
     * @param src       Origin to parse.
     * @param typeOfSrc Type of origin to parse.
     * @param context   Serialization context.
     * @return Serialized message origin as JSON.
     */
    @Override
    public JsonElement serialize(Message.Origin src, Type typeOfSrc, JsonSerializationContext context) {
        // Written back as a bare string, so serialize and deserialize round-trip.
        return new JsonPrimitive(src.getValue());
    }
}
