/*
 * Gson-mapped reply carrying a compose state and messages; getMessages never returns null, giving
 * an empty list when the field is absent, else Message.filterNonNull's result.
 */
package im.crisp.client.internal.model;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

public final class ComposeResponse
{

    @SerializedName("compose")
    private ComposeBody.Compose compose;

    @SerializedName("messages")
    @Nullable
    private List<Message> messages;

    public final List<Message> getMessages()
    {
        return messages != null ? Message.filterNonNull(messages) : Collections.emptyList();
    }

}
