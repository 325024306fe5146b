package im.crisp.client.internal.adapters;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Wraps up a delegate factory with ability to hook type adapter results.
 *
 * @param <C> Class type to be hooked.
 */
public abstract class HookedTypeAdapterFactory<C> implements TypeAdapterFactory {
    /**
     * The raw class that this factory claims.
     */
    private final Class<C> type;

    /**
     * Create adapter with target type information.
     *
     * @param type Target type.
     */
    HookedTypeAdapterFactory(Class<C> type) {
        this.type = type;
    }

    @SuppressWarnings("unchecked")
    @Override
    public final <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
        // Only an exact raw-type match is hooked. Subclasses and other types get null, so Gson
        // falls through to the next factory.
        return (typeToken.getRawType() == type)
                ? (TypeAdapter<T>) createDelegateAdapter(gson, (TypeToken<C>) typeToken)
                : null;
    }

    @SuppressWarnings("unchecked")
    private TypeAdapter<C> createDelegateAdapter(Gson gson, TypeToken<C> typeToken) {
        final TypeAdapter<C> delegate;
        final TypeAdapter<JsonElement> elementAdapter;

        // getDelegateAdapter skips this factory. Calling getAdapter here would resolve back to
        // this factory and recurse.
        delegate = (TypeAdapter<C>) gson.getDelegateAdapter(this, typeToken);
        elementAdapter = gson.getAdapter(JsonElement.class);

        return new TypeAdapter<C>() {
            @Override
            public void write(JsonWriter jsonWriter, C t) throws IOException {
                // Writing goes through a tree so that onWrite can change the JSON before it is
                // emitted.
                JsonElement tree = delegate.toJsonTree(t);
                onWrite(t, tree);
                elementAdapter.write(jsonWriter, tree);
            }

            @Override
            public C read(JsonReader jsonReader) throws IOException {
                // The raw tree is read first, so onRead sees the incoming JSON, including fields
                // the delegate ignores.
                JsonElement tree = elementAdapter.read(jsonReader);
                C instance = delegate.fromJsonTree(tree);
                // The hook runs after the delegate has filled the instance, so changes made by the
                // hook win.
                onRead(tree, instance);
                return instance;
            }
        };
    }

    /**
     * Hook on write operation.
     *
     * @param t            Type written.
     * @param serializedTo {@link JsonElement} the type is serialized to.
     */
    protected abstract void onWrite(C t, JsonElement serializedTo);

    /**
     * Hook on read operation.
     *
     * @param serializedFrom {@link JsonElement} the type is constructed from.
     * @param t              Constructed type, already imperatively hydrated with JSON data.
     */
    protected abstract void onRead(JsonElement serializedFrom, C t);
}
