/*
 * Turns a received message JSON object into a MessageReceived. fingerprint, is_me and read are
 * read as primitives here, while sender, origin, preview, timestamp, user and type go through the
 * Gson context, so whichever adapters it holds for those types decide their form. The type then
 * picks the content class from MessageType.TYPE_TO_CLASS. Parse, state and number-format failures
 * all leave as JsonParseException.
 */
package im.crisp.client.internal.adapters;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import im.crisp.client.internal.content.MessageContent;
import im.crisp.client.internal.content.TextMessage;
import im.crisp.client.internal.data.model.MessageReceived;
import im.crisp.client.internal.model.Link;
import im.crisp.client.internal.model.Message;
import im.crisp.client.internal.model.Message.MessageType;
import im.crisp.client.internal.model.MessageSender;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;

/**
 * Explicit deserializer for converting a {@link JsonElement} to a {@link MessageReceived}.
 */
public final class ReceivedMessageDeserializer implements JsonDeserializer<MessageReceived> {
    /**
     * Get the message object from a JSON element.
     *
     * @param json    JSON element to use for parsing.
     * @param typeOfT Message class type.
     * @param context Deserialization context.
     * @return Converted message object.
     */
    @Override
    public MessageReceived deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        try {
            // Get values from JSON
            JsonObject object = json.getAsJsonObject();
            // A non-numeric string such as "abc" makes getAsLong throw NumberFormatException,
            // which the catch below rewraps.
            long fingerprint = object.getAsJsonPrimitive("fingerprint").getAsLong();
            Message.Sender from = context.deserialize(object.getAsJsonPrimitive("from"),
                    Message.Sender.class);
            // An absent is_me key means false rather than an error; read below follows the same
            // rule.
            boolean isMe = object.has("is_me") &&
                    object.getAsJsonPrimitive("is_me").getAsBoolean();
            Message.Origin origin = context.deserialize(object.getAsJsonPrimitive("origin"),
                    Message.Origin.class);
            // An absent preview key gives a null list; when present it is read as an array of
            // links through Message.TYPE_LIST.
            List<Link> preview = object.has("preview") ?
                    context.deserialize(object.getAsJsonArray("preview"), Message.TYPE_LIST) :
                    null;
            boolean read = object.has("read") &&
                    object.getAsJsonPrimitive("read").getAsBoolean();
            Date timestamp = context.deserialize(object.getAsJsonPrimitive("timestamp"), Date.class);
            MessageSender user = context.deserialize(object.getAsJsonObject("user"),
                    MessageSender.class);
            Message.MessageType type = context.deserialize(object.getAsJsonPrimitive("type"),
                    Message.MessageType.class);
            // A type with no content class in the map fails here, before any content is read.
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
                // A text message whose content is not a JSON string leaves content null, so the
                // method returns null instead of throwing.
                if (contentElement.isJsonPrimitive() &&
                        contentElement.getAsJsonPrimitive().isString()) {
                    String text = contentElement.getAsString();
                    content = new TextMessage(text);
                }
            } else {
                // getAsJsonObject throws IllegalStateException when the content is not an object,
                // for example a string; the catch turns that into JsonParseException.
                content = context.deserialize(contentElement.getAsJsonObject(), contentClass);
            }

            // At this point we have everything, construct model object

            MessageReceived message = null;
            // A null result therefore means the content could not be built.
            if (content != null) {
                message = new MessageReceived(
                        content, fingerprint, from, isMe, origin, preview,
                        timestamp, type, read, user
                );
            }

            return message;
        } catch (JsonParseException | IllegalStateException | NumberFormatException ex) {
            // Existing JsonParseExceptions are wrapped again too, so the original becomes the
            // cause.
            throw new JsonParseException(ex);
        }
    }
}
