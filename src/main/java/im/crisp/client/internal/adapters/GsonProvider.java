/*
 * Builds two shared Gson instances at class load from one adapter setup: a strict one and a
 * lenient one. Callers pick one through the two getters instead of creating their own.
 */
package im.crisp.client.internal.adapters;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import im.crisp.client.internal.data.model.MessageReceived;
import im.crisp.client.internal.data.model.MessageSent;
import im.crisp.client.internal.data.model.MessageUpdated;
import im.crisp.client.internal.model.ConversationState;
import im.crisp.client.internal.model.Message;
import im.crisp.client.internal.model.MessageSender;

import java.util.Date;

/**
 * Provides the Gson instances that know every adapter of this package.
 */
public final class GsonProvider {

    private static final Gson GSON = createBuilder().create();
    /**
     * Lenient mode lets Gson accept malformed JSON such as unquoted names or single-quoted
     * strings.
     */
    private static final Gson LENIENT_GSON = createBuilder().setLenient().create();

    /**
     * The private constructor keeps this holder from being instantiated.
     */
    private GsonProvider() {
    }

    /**
     * A fresh builder is returned on each call because setLenient changes the builder, and a
     * shared one would make GSON lenient too. registerTypeAdapter binds one exact type, while each
     * factory is asked about every type and handles only the ones it recognises.
     */
    private static GsonBuilder createBuilder() {
        return new GsonBuilder()
                .registerTypeAdapter(Date.class, new DateAdapter())
                .registerTypeAdapter(Message.Origin.class, new OriginAdapter())
                .registerTypeAdapter(MessageSender.class, new UserDeserializer())
                .registerTypeAdapter(Message.class, new MessageDeserializer())
                .registerTypeAdapter(MessageReceived.class, new ReceivedMessageDeserializer())
                .registerTypeAdapter(MessageSent.class, new SentMessageDeserializer())
                .registerTypeAdapter(MessageUpdated.class, new MessageUpdateDeserializer())
                .registerTypeAdapter(ConversationState.Prompt.Game.class, new GameStatusAdapter())
                .registerTypeAdapter(ConversationState.Prompt.Identity.class, new IdentityStatusAdapter())
                .registerTypeAdapterFactory(new ContentMessageAdapter())
                .registerTypeAdapterFactory(new MessageContentAdapter())
                .registerTypeAdapterFactory(new WidgetSettingsAdapter());
    }

    public static Gson getGson() {
        return GSON;
    }

    public static Gson getLenientGson() {
        return LENIENT_GSON;
    }
}
