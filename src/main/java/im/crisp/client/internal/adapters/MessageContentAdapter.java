/*
 * Rewrites the JSON tree built for a StorageSyncUpdate on write and leaves reads as they are. Only
 * message updates are touched, and inside them only entries whose type key matches the text
 * message type.
 */
package im.crisp.client.internal.adapters;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import im.crisp.client.internal.model.packet.StorageSyncUpdate;
import im.crisp.client.internal.model.Message;

/**
 * Flattens the content of text messages in message updates:
 * `"content": {"text": "<text>"}` becomes `"content": "<text>"`
 */
public final class MessageContentAdapter extends HookedTypeAdapterFactory<StorageSyncUpdate> {

  MessageContentAdapter() {
    super(StorageSyncUpdate.class);
  }

  @Override
  protected void onRead(JsonElement element, StorageSyncUpdate value) {
    // Nothing to do here
  }

  @Override
  protected void onWrite(StorageSyncUpdate value, JsonElement jsonElement) {
    final StorageSyncUpdate.UpdateType updateType = value.getType();
    // Any other update type is written unchanged, so its data may have a different shape.
    if (updateType != StorageSyncUpdate.UpdateType.MESSAGE) {
      // Only message updates carry message content
      return;
    }
    // The root must be an object with a "data" array, and each entry must be an object with a
    // string "type". Otherwise the Gson accessors throw.
    final JsonObject rootJson = jsonElement.getAsJsonObject();
    final JsonArray dataArray = rootJson.getAsJsonArray("data");
    final int dataSize = dataArray.size();
    for (int i = 0; i < dataSize; ++i) {
      final JsonObject dataJson = dataArray.get(i).getAsJsonObject();
      final String messageType = dataJson.get("type").getAsString();
      if (messageType.equals(Message.MessageType.TEXT.getKey())) {
        // addProperty replaces the existing "content" member in place. Text entries must carry an
        // object content with a "text" string.
        dataJson.addProperty("content", dataJson.get("content").getAsJsonObject().get("text").getAsString());
      }
    }
  }
}
