/*
 * Hooks serialization of outgoing MessageSend packets so that, after the delegate adapter builds
 * the JSON tree, a text message's content member becomes the bare text string; reading is left as
 * the delegate does it.
 */
package im.crisp.client.internal.adapters;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import im.crisp.client.internal.content.TextMessage;
import im.crisp.client.internal.model.Message.MessageType;
import im.crisp.client.internal.model.packet.MessageSend;

/**
 * Explicit adapter for correctly writing outgoing content messages as specified.
 */
public final class ContentMessageAdapter extends HookedTypeAdapterFactory<MessageSend> {
    ContentMessageAdapter() {
        super(MessageSend.class);
    }

    @Override
    protected void onWrite(MessageSend message, JsonElement serializedTo) {
        if (message.getType() == MessageType.TEXT) {
            // JsonObject.add replaces the member the delegate wrote, and the cast relies on TEXT
            // content being a TextMessage.
            serializedTo.getAsJsonObject().add(
                    "content",
                    new JsonPrimitive(((TextMessage) message.getContent()).getText())
            );
        }
    }

    @Override
    protected void onRead(JsonElement serializedFrom, MessageSend t) {
    }
}
