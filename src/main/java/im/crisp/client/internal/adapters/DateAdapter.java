package im.crisp.client.internal.adapters;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Date;

/**
 * Explicit adapter for parsing dates into millis since epoch form.
 */
public final class DateAdapter
        implements JsonDeserializer<Date>, JsonSerializer<Date> {
    /**
     * Parse date object into usable {@link JsonPrimitive}.
     *
     * @param src       Date to be serialized.
     * @param typeOfSrc Type of date.
     * @param context   Serialization context.
     * @return Serialized date as JSON.
     */
    @Override
    public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
        // Written as epoch milliseconds, e.g. one second after the epoch becomes 1000.
        return new JsonPrimitive(src.getTime());
    }

    /**
     * Get the date object from a JSON element.
     *
     * @param json    JSON element to use for parsing.
     * @param typeOfT Date class type.
     * @param context Deserialization context.
     * @return parsed date.
     */
    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        try {
            // The value is epoch milliseconds. getAsLong also accepts a numeric string such as
            // "1000".
            return new Date(json.getAsLong());
        } catch (ClassCastException ex) {
            throw new JsonParseException(ex);
        }
    }
}
