package im.crisp.client.internal.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;

import im.crisp.client.internal.adapters.GsonProvider;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base model serialized to and from JSON.
 */
public abstract class BaseModel implements Serializable {

    /**
     * Event name.
     */
    @NonNull
    transient protected String eventName;

    /**
     * Returns the event name of this model.
     *
     * @return the event name
     */
    @NonNull
    public final String getEventName() {
        // Set by each subclass constructor. The field is transient, so Java serialization skips
        // it, and subclasses that deserialize must set it again.
        return eventName;
    }

    /**
     * Converts the model to a JSONObject.
     *
     * @return the converted JSON object, or null in case of error
     */
    @Nullable
    public JSONObject toJsonObject() {
        JSONObject model = null;
        try {
            Gson gson = GsonProvider.getGson();
            // Whatever fields the shared Gson instance writes for the runtime subclass become the
            // JSON keys.
            model = new JSONObject(gson.toJson(this));

        } catch (JSONException exception) {
            // JSON errors are printed and swallowed, so callers must handle a null result rather
            // than an exception.
            exception.printStackTrace();
        }
        return model;
    }

    /**
     * Converts the model to a JSONObject using the lenient Gson instance.
     *
     * @return the converted JSON object, or null in case of error
     */
    @Nullable
    public JSONObject toJsonObjectLenient() {
        JSONObject model = null;
        try {
            Gson gson = GsonProvider.getLenientGson();
            model = new JSONObject(gson.toJson(this));
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
        return model;
    }

    /**
     * Parses a model of the given class from a JSONObject.
     */
    @Nullable
    public static <T> T fromJsonObject(JSONObject jsonObject, Class<T> classOfT) {
        Gson gson = GsonProvider.getGson();
        // A null jsonObject throws NullPointerException. Keys missing from the JSON leave fields
        // at their Java defaults, even those marked @NonNull.
        return gson.fromJson(jsonObject.toString(), classOfT);
    }

}
