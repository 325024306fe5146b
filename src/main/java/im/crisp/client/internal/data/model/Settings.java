package im.crisp.client.internal.data.model;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.adapters.GsonProvider;
import im.crisp.client.internal.data.Event;
import im.crisp.client.internal.model.ContactChannels;
import im.crisp.client.internal.model.UserProfile;
import im.crisp.client.internal.model.WidgetSettings;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

/**
 * Describes a "settings" event.
 */
public final class Settings extends Event {

	/**
	 * Event name.
	 */
	public static final String EVENT_NAME = "settings";

	/**
	 * Settings key.
	 */
	public static final String SETTINGS_KEY = "settings";

	/**
	 * Channels.
	 */
	@SerializedName("channels")
	public ContactChannels channels;

	/**
	 * Domain name.
	 */
	@SerializedName("domain")
	public String domain;

	/**
	 * Mailer address.
	 */
	@SerializedName("mailer")
	public String mailer;

	/**
	 * Online.
	 */
	@SerializedName("online")
	public boolean online;

	/**
	 * People information.
	 */
	@SerializedName("operators")
	public List<UserProfile> operators;

	/**
	 * Widget settings.
	 */
	@SerializedName("settings")
	public WidgetSettings settings;

	/**
	 * Trial.
	 */
	@SerializedName("trial")
	public boolean trial;

	/**
	 * Website.
	 */
	@SerializedName("website")
	public String website;

	/**
	 * Local identifier.
	 */
	@NonNull
	private String key;
	

	/**
	 * Empty constructor used to instantiate object from JSON.
	 */
	public Settings() {
		// The event name is not read from the JSON, so both Gson and Java deserialization depend
		// on it being set.
		this.eventName = EVENT_NAME;
	}

	/**
	 * Returns the local identifier.
	 *
	 * @return the local identifier
	 */
	@NonNull
	public final String getKey() {
		return key;
	}

	/**
	 * Sets the local identifier.
	 *
	 * @param key the local identifier
	 */
	public final void setKey(@NonNull String key) {
		// The key is stored by reference and is not validated; null is not rejected at runtime.
		this.key = key;
	}

	/**
	 * Writes the object fields to {@linkplain ObjectOutputStream};
	 * serializing the object as a UTF-8 encoded JSON string.
	 *
	 * @param oos the output stream to write the character data to.
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException {
		final Gson gson = GsonProvider.getGson();
		// Writes a single JSON string in place of default serialization. Encoded JSON over 65535
		// bytes makes writeUTF throw UTFDataFormatException.
		oos.writeUTF(gson.toJson(this));
	}

	/**
	 * Reads the object fields from {@linkplain ObjectInputStream};
	 * deserializing the object from a UTF-8 encoded JSON string.
	 *
	 * @param ois the input stream to read the character data from.
	 */
	private void readObject(ObjectInputStream ois) throws IOException {
		final Gson gson = GsonProvider.getGson();
		// No constructor runs during Java deserialization, so values come from a Gson-built copy.
		// Any new field must also be copied below, or it is dropped after a round trip.
		final Settings settings = gson.fromJson(ois.readUTF(), Settings.class);
		// eventName is transient and not in the JSON, so it is restored here.
		this.eventName = EVENT_NAME;
		this.channels = settings.channels;
		this.domain = settings.domain;
		this.mailer = settings.mailer;
		this.online = settings.online;
		this.operators = settings.operators;
		this.settings = settings.settings;
		this.trial = settings.trial;
		this.website = settings.website;
		// Survives the round trip only if the Gson output written above includes the key field.
		this.key = settings.key;
	}

}
