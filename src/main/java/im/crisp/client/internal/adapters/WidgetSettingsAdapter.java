/*
 * Leaves writing of Settings to the delegate adapter and, after the delegate has read a Settings,
 * replaces an empty or JSON-null settings member with WidgetSettings.createDefault(), so such
 * input yields the default widget settings.
 */
package im.crisp.client.internal.adapters;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import im.crisp.client.internal.data.model.Settings;
import im.crisp.client.internal.model.WidgetSettings;

/**
 * Explicit adapter for correctly coercing free-form bodies to valid object types.
 */
public final class WidgetSettingsAdapter extends HookedTypeAdapterFactory<Settings> {
    WidgetSettingsAdapter() {
        super(Settings.class);
    }

    @Override
    protected void onWrite(Settings message, JsonElement serializedTo) {
    }

    @Override
    protected void onRead(JsonElement serializedFrom, Settings t) {
        JsonObject object = serializedFrom.isJsonObject() ?
                serializedFrom.getAsJsonObject() :
                null;

        if (object != null) {
            JsonElement settings = object.get("settings");

            // For example "settings": {} or "settings": null both take this branch; a non-empty
            // object keeps what the delegate already parsed.
            if (settings.isJsonNull() || (settings.isJsonObject() &&
                    settings.getAsJsonObject().size() == 0)) {
                t.settings = WidgetSettings.createDefault();
            }
        }
    }
}
