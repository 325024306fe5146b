/*
 * Keeps a RecyclerView of the chat's messages, stacked from the bottom and built once from the
 * cache's messages grouped by date. Between onStart and onStop a bus listener forwards message
 * events to the adapter as in-place inserts, updates, deletions, status changes and read changes,
 * and it scrolls for new messages and identity requests. Each forwarded action runs on the UI
 * thread and is dropped when the fragment has no activity or no adapter yet; other bus events are
 * ignored.
 */
package im.crisp.client.internal.ui.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.cache.ChatCache;
import im.crisp.client.internal.content.Link;
import im.crisp.client.internal.data.model.AnimationListEvent;
import im.crisp.client.internal.data.model.ArticleSearchEvent;
import im.crisp.client.internal.data.model.ArticleSuggested;
import im.crisp.client.internal.data.model.BucketGenerated;
import im.crisp.client.internal.data.model.SessionJoined;
import im.crisp.client.internal.data.model.Settings;
import im.crisp.client.internal.model.Message;
import im.crisp.client.internal.model.WidgetSettings;
import im.crisp.client.internal.model.content.File;
import im.crisp.client.internal.ui.adapter.message.MessageAdapter;
import im.crisp.client.internal.utils.ChatState;

import java.util.List;

/**
 * The message list: a {@link MessageAdapter} over the cached messages, reloaded on every message
 * event of the bus. Bus callbacks arrive on any thread and are posted to the UI thread.
 */
public final class MessagesFragment extends Fragment {

    private RecyclerView list;
    private MessageAdapter adapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated layout's root is the RecyclerView itself, so it is both the list and the
        // returned view.
        list = (RecyclerView) inflater.inflate(R.layout.crisp_fragment_messages, container, false);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(inflater.getContext());
        // Stacking from the end keeps a short list against the bottom edge and opens on the newest
        // items.
        layoutManager.setStackFromEnd(true);
        list.setLayoutManager(layoutManager);
        // The cache is read only here; after this the adapter changes only through the bus
        // callbacks below.
        adapter = new MessageAdapter(inflater.getContext(), ChatCache.getInstance().getMessagesGroupedByDate());
        list.setAdapter(adapter);
        return list;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the removal in onStop, so events reach the list only while the fragment is
        // started.
        CrispBus.getInstance().addListener(busListener);
    }

    @Override
    public void onStop() {
        CrispBus.getInstance().removeListener(busListener);
        super.onStop();
    }

    private void runOnUiThread(@NonNull Runnable action) {
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                // The adapter is null until onCreateView runs, so events that arrive earlier are
                // dropped rather than failing.
                if (adapter != null) {
                    action.run();
                }
            });
        }
    }

    private void scrollToBottom() {
        // Targets the last adapter position, where the newest item sits in this stacked layout.
        list.scrollToPosition(adapter.getItemCount() - 1);
    }

    private final CrispBus.Listener busListener = new CrispBus.Listener() {

        @Override
        public void onSession(@NonNull SessionJoined session) {
        }

        @Override
        public void onMessageQueued(@NonNull Message message) {
            runOnUiThread(() -> {
                adapter.onMessageInserted(message);
                // Scrolls after inserting, so a newly queued message is always brought into view.
                scrollToBottom();
            });
        }

        @Override
        public void onMessageUpdated(@NonNull Message message) {
            runOnUiThread(() -> adapter.onMessageUpdated(message));
        }

        @Override
        public void onMessageChanged(@NonNull Message message) {
            // A change is rendered exactly like an update.
            runOnUiThread(() -> adapter.onMessageUpdated(message));
        }

        @Override
        public void onMessageDeleted(@NonNull Message message) {
            runOnUiThread(() -> adapter.onMessageDeleted(message));
        }

        @Override
        public void onMessageSent(@NonNull Message message) {
            // Sent and failed are forwarded to the same adapter method, onMessageStatusChanged.
            runOnUiThread(() -> adapter.onMessageStatusChanged(message));
        }

        @Override
        public void onMessageFailed(@NonNull Message message) {
            runOnUiThread(() -> adapter.onMessageStatusChanged(message));
        }

        @Override
        public void onMessagesRead(@NonNull List<Long> fingerprints) {
            runOnUiThread(() -> {
                // The event carries only fingerprints; the cache lookup runs inside the UI action,
                // just before each message is marked as read.
                for (Message message : ChatCache.getInstance().getMessagesByIds(fingerprints)) {
                    adapter.onMessageRead(message);
                }
            });
        }

        @Override
        public void onIdentityRequested(WidgetSettings.IdentityType identityType) {
            runOnUiThread(() -> {
                adapter.selectIdentityType(identityType);
                // -1 means the adapter has no identity row, and the list then stays where it is.
                final int position = adapter.getIdentityPosition();
                if (position != -1) {
                    list.scrollToPosition(position);
                }
            });
        }

        // Left empty, like the callbacks after it: this list reacts only to message events and
        // identity requests.
        @Override
        public void onSettings(@NonNull Settings settings) {
        }

        @Override
        public void onHelpdeskRequested() {
        }

        @Override
        public void onBucketGenerated(@NonNull BucketGenerated bucketGenerated) {
        }

        @Override
        public void onAnimationListed(@NonNull AnimationListEvent animationListEvent) {
        }

        @Override
        public void onArticleSearched(@NonNull ArticleSearchEvent articleSearchEvent) {
        }

        @Override
        public void onArticleSuggested(@NonNull ArticleSuggested articleSuggested) {
        }

        @Override
        public void onError(@NonNull Throwable throwable) {
        }

        @Override
        public void onConnected() {
        }

        @Override
        public void onDisconnected() {
        }

        @Override
        public void onTyping(boolean isTyping) {
        }

        @Override
        public void onChatState(ChatState chatState) {
        }

        @Override
        public void onLink(@NonNull Link link) {
        }

        @Override
        public void onFile(@NonNull File file) {
        }

        @Override
        public void onRefresh() {
        }
    };
}
