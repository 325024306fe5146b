package im.crisp.client.internal.adapters;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import im.crisp.client.internal.cache.ChatCache;
import im.crisp.client.internal.content.MessageContent;
import im.crisp.client.internal.content.TextMessage;
import im.crisp.client.internal.data.model.MessageUpdated;
import im.crisp.client.internal.model.Message;
import im.crisp.client.internal.model.Message.MessageType;

import java.lang.reflect.Type;

/**
 * Explicit deserializer for converting a {@link JsonElement} to a {@link MessageUpdated}.
 */
public final class MessageUpdateDeserializer implements JsonDeserializer<MessageUpdated> {
    /**
     * Get the message object from a JSON element.
     *
     * @param json    JSON element to use for parsing.
     * @param typeOfT Message class type.
     * @param context Deserialization context.
     * @return Converted message object.
     */
    @Override
    public MessageUpdated deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        try {
            // Get values from JSON
            JsonObject object = json.getAsJsonObject();
            // The payload names the message only by its fingerprint, and the type is not read from
            // it.
            long fingerprint = object.getAsJsonPrimitive("fingerprint").getAsLong();

            // The type comes from the cached message, so an update for a fingerprint not yet in
            // ChatCache fails.
            Message message = ChatCache.getInstance().getMessage(fingerprint);
            if (message == null) {
                // This is rewrapped as JsonParseException by the catch below.
                throw new IllegalArgumentException(
                        "message with fingerprint " + fingerprint + "not found"
                );
            }

            MessageType type = message.getType();
            // The cached type must map to a content class before the new content can be read.
            Class<? extends MessageContent> contentClass = MessageType.TYPE_TO_CLASS.get(type);
            if (contentClass == null) {
                throw new JsonParseException(
                        "type field: expected one of [text, file, animation, audio, picker, field]" +
                                " found " + type
                );
            }
            JsonElement contentElement = object.get("content");
            MessageContent content = null;
            // Content field is a simple String for text messages (TextMessage),
            // an inner json object with the content data otherwise
            if (type == MessageType.TEXT) {
                // New text content must be a JSON string. Otherwise content stays null and null is
                // returned.
                if (contentElement.isJsonPrimitive() &&
                        contentElement.getAsJsonPrimitive().isString()) {
                    String text = contentElement.getAsString();
                    content = new TextMessage(text);
                }
            } else {
                // Non-text content must be an object, parsed into the class of the cached
                // message's type.
                content = context.deserialize(contentElement.getAsJsonObject(), contentClass);
            }

            // At this point we have everything, construct model object

            MessageUpdated mu = null;
            // Content is null only for a text message with non-string content.
            if (content != null) {
                mu = new MessageUpdated(fingerprint, content);
            }

            return mu;
        } catch (JsonParseException | IllegalArgumentException ex) {
            // IllegalArgumentException also covers NumberFormatException from a non-numeric
            // fingerprint.
            throw new JsonParseException(ex);
        }
    }
}
