/*
 * Gson-mapped message page plus conversation state; getMessages substitutes an empty list for a
 * missing field and otherwise returns Message.filterNonNull's output.
 */
package im.crisp.client.internal.model;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

public final class MessagesResponse
{
    @SerializedName("message")
    private List<Message> messages;

    @SerializedName("state")
    @NonNull
    private ConversationState state;

    @NonNull
    public ConversationState getState()
    {
        return state;
    }

    @NonNull
    public final List<Message> getMessages()
    {
        return messages != null ? Message.filterNonNull(messages) : Collections.emptyList();
    }
}
