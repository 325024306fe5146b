/*
 * Draws the chat window header from the settings, session and operator held in ChatCache, and
 * closes the host activity from its close button. onCreateView caches the header views and binds
 * them at once, passing in the new view because getView() is still null at that point. Later bus
 * events for settings, session and queued messages rebind through getView() on the UI thread.
 * Binding paints the background as a tile over a gradient or as a plain theme color. Once a
 * session exists, it shows either the ongoing header for the cached operator or the opened header
 * with the operator list.
 */
package im.crisp.client.internal.ui.chat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.cache.ChatCache;
import im.crisp.client.internal.cache.ImageCache;
import im.crisp.client.internal.data.model.AnimationListEvent;
import im.crisp.client.internal.data.model.ArticleSearchEvent;
import im.crisp.client.internal.data.model.ArticleSuggested;
import im.crisp.client.internal.data.model.BucketGenerated;
import im.crisp.client.internal.data.model.SessionJoined;
import im.crisp.client.internal.data.model.Settings;
import im.crisp.client.internal.model.Message;
import im.crisp.client.internal.model.UserProfile;
import im.crisp.client.internal.model.WidgetSettings;
import im.crisp.client.internal.model.content.File;
import im.crisp.client.internal.content.Link;
import im.crisp.client.internal.ui.adapter.chooser.ChannelAdapter;
import im.crisp.client.internal.ui.adapter.chooser.OperatorAvatarAdapter;
import im.crisp.client.internal.utils.ChatState;
import im.crisp.client.internal.utils.ClientUtils;
import im.crisp.client.internal.utils.DateUtils;
import im.crisp.client.internal.utils.ThemeUtils;
import im.crisp.client.internal.utils.TiledDrawable;

import java.util.List;

public final class HeaderFragment extends Fragment {
    /**
     * Holds the repeating tile pattern, layered over the gradient set on the root view.
     */
    private FrameLayout tileContainer;
    /**
     * Opened header: shown while a session exists but no operator is cached, with its title,
     * status and operator avatars filled in by bindHeader.
     */
    private LinearLayout openedHeader;
    private AppCompatTextView openedTitle;
    private AppCompatTextView openedStatus;
    private RecyclerView operatorList;
    /**
     * Ongoing header: shown once an operator is cached, with the operator's avatar, nickname and
     * status and the channel list.
     */
    private LinearLayout ongoingHeader;
    private AppCompatImageView ongoingAvatar;
    private AppCompatTextView ongoingFrom;
    private AppCompatTextView ongoingStatus;
    private RecyclerView channelList;

    @Override
    public View onCreateView(
            @NonNull final LayoutInflater inflater,
            @Nullable final ViewGroup parent,
            @Nullable final Bundle savedInstanceState
    ) {
        // Inflate our layout
        final View view = inflater.inflate(R.layout.crisp_fragment_header, parent, false);

        // Find header views and cache references for later updates.
        this.tileContainer = view.findViewById(R.id.crisp_tile_chat_header);
        this.openedHeader = view.findViewById(R.id.crisp_chat_header_opened);
        this.openedTitle = view.findViewById(R.id.crisp_text_chat_header_opened_text);
        this.openedStatus = view.findViewById(R.id.crisp_text_chat_header_opened_status);
        this.operatorList = view.findViewById(R.id.crisp_recycler_chat_header_operator_avatar);
        this.ongoingHeader = view.findViewById(R.id.crisp_chat_header_ongoing);
        this.ongoingAvatar = view.findViewById(R.id.crisp_image_chat_header_ongoing_operator_avatar);
        this.ongoingFrom = view.findViewById(R.id.crisp_text_chat_header_ongoing_from);
        this.ongoingStatus = view.findViewById(R.id.crisp_text_chat_header_ongoing_status);
        this.channelList = view.findViewById(R.id.crisp_recycler_chat_header_channels);

        final FragmentActivity activity = getActivity();
        if (activity != null) {
            // The inflated view is passed here because getView() returns null until onCreateView
            // returns, so bindHeader would otherwise find no root.
            this.bindHeader(activity, view);
        }
        // The close button finishes the whole host activity, not only this fragment, and does
        // nothing when no activity is attached at click time.
        this.setupCloseButton(view);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The listener is added in onStart and removed in onStop, so header rebinds happen only
        // while the fragment is started.
        CrispBus.getInstance().addListener(this.chatListener);
    }

    @Override
    public void onStop() {
        super.onStop();

        CrispBus.getInstance().removeListener(this.chatListener);
    }

    private void setupCloseButton(final View parent) {
        final View button = parent.findViewById(R.id.crisp_button_chat_header_close);
        button.setOnClickListener(view -> {
            final FragmentActivity hostActivity = getActivity();
            if (hostActivity != null) {
                hostActivity.finish();
            }
        });
    }

    private final CrispBus.Listener chatListener = new CrispBus.Listener() {
        @Override
        public void onSettings(@NonNull final Settings settings) {
            // Each rebinding event posts bindHeader to the UI thread with a null parent, so the
            // current view comes from getView().
            final Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> bindHeader(activity, null));
            }
        }

        @Override
        public void onDisconnected() {}

        @Override
        public void onHelpdeskRequested() {}

        @Override
        public void onError(@NonNull final Throwable error) {}

        @Override
        public void onSession(@NonNull final SessionJoined session) {
            // A session event triggers the same full rebind from ChatCache, which is what first
            // makes the opened or ongoing header visible.
            final Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> bindHeader(activity, null));
            }
        }

        @Override
        public void onConnected() {}

        @Override
        public void onIdentityRequested(final WidgetSettings.IdentityType identityType) {}

        @Override
        public void onMessageChanged(@NonNull final Message message) {}

        @Override
        public void onMessageDeleted(@NonNull final Message message) {}

        @Override
        public void onMessageSent(@NonNull final Message message) {}

        @Override
        public void onMessagesRead(@NonNull final List<Long> fingerprints) {}

        @Override
        public void onMessageQueued(@NonNull final Message message) {
            // A queued message triggers the same full rebind from ChatCache as settings and
            // session events.
            final Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> bindHeader(activity, null));
            }
        }

        @Override
        public void onMessageUpdated(@NonNull final Message message) {}

        @Override
        public void onMessageFailed(@NonNull final Message message) {}

        @Override
        public void onBucketGenerated(@NonNull final BucketGenerated bucket) {}

        @Override
        public void onArticleSearched(@NonNull final ArticleSearchEvent searchResult) {}

        @Override
        public void onArticleSuggested(@NonNull final ArticleSuggested article) {}

        @Override
        public void onAnimationListed(@NonNull final AnimationListEvent animationListEvent) {}

        @Override
        public void onFile(@NonNull final File fileData) {}

        @Override
        public void onTyping(final boolean active) {}

        @Override
        public void onChatState(final ChatState state) {}

        @Override
        public void onLink(@NonNull final Link link) {}

        @Override
        public void onRefresh() {}
    };

    /**
     * Reads settings, session and operator from ChatCache on every call, so the bind reflects the
     * cache when it runs rather than any event payload. Without settings nothing is changed.
     * Without a session only the background is painted, and the header visibility stays as the
     * layout or a previous bind left it.
     */
    private void bindHeader(@NonNull final Activity activity, @Nullable View parent) {
        final ChatCache cache = ChatCache.getInstance();
        final Settings settings = cache.getSettings();
        final SessionJoined session = cache.getSession();
        final UserProfile operator = cache.getOperator();
        if (settings != null) {
            final View root = parent != null ? parent : getView();
            // A rebind posted before the theme recreate destroyed this view finds none.
            if (root == null) {
                return;
            }
            final ThemeUtils.ThemeColor themeColor = ThemeUtils.ThemeColor.getThemeColor();
            final int regularColor = themeColor.getRegular();
            final int shade900Color = themeColor.getShade900();

            // Apply the tile pattern over a gradient, or a plain color when none is available
            final String tile = settings.settings.tile;
            // Builds the resource name from the tile setting with dashes turned into underscores,
            // e.g. a tile value of a-b looks up crisp_tile_a_b; a null tile gives 0 without any
            // lookup.
            final int tileId = tile != null ? ClientUtils.getDrawableResourceId("crisp_tile_" + tile.replace('-', '_')) : 0;
            // The pattern is used only when the tile is not the literal default and a drawable id
            // was found; otherwise the root gets the plain regular color.
            if (!"default".equals(tile) && tileId != 0) {
                // The gradient runs from the regular color at top left to shade 900 at bottom
                // right, with the tile repeated over it in tileContainer.
                root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                        new int[]{regularColor, shade900Color}));
                final Drawable tileDrawable = ContextCompat.getDrawable(activity, tileId);
                this.tileContainer.setBackground(new TiledDrawable(tileDrawable, Shader.TileMode.REPEAT));
            } else {
                root.setBackgroundColor(regularColor);
            }

            if (session != null) {
                // A cached operator selects the ongoing header, whose status passes forceAvailable
                // true, so it always reads online or away and never shows metrics.
                if (operator != null) {
                    this.ongoingAvatar.setVisibility(View.VISIBLE);
                    this.ongoingHeader.setVisibility(View.VISIBLE);
                    this.openedHeader.setVisibility(View.GONE);
                    this.ongoingFrom.setText(operator.nickname);
                    this.ongoingStatus.setText(buildStatusText(activity, session, true, settings.settings.activityMetrics));
                    // The avatar is requested at 42 dp, converted to pixels and truncated to int.
                    ImageCache.getInstance().loadAvatar(this.ongoingAvatar, (int) ClientUtils.dpToPx(42), operator);
                    final OperatorAvatarAdapter channelAdapter = new OperatorAvatarAdapter(activity, settings.channels.getChannels());
                    this.channelList.setAdapter(channelAdapter);
                } else {
                    this.openedHeader.setVisibility(View.VISIBLE);
                    this.ongoingAvatar.setVisibility(View.GONE);
                    this.ongoingHeader.setVisibility(View.GONE);
                    final String textTheme = settings.settings.textTheme;
                    // The title resource name comes from the text theme, e.g. a text theme x gives
                    // crisp_theme_text_x_chat; an id of 0 falls back to the default chat title.
                    final int titleId = ClientUtils.getStringResourceId("crisp_theme_text_" + textTheme + "_chat");
                    this.openedTitle.setText(titleId != 0 ? titleId : R.string.crisp_theme_text_default_chat);
                    // Here forceAvailable is false, so the activityMetrics setting decides whether
                    // the status may show a response time or a last-available time.
                    this.openedStatus.setText(buildStatusText(activity, session, false, settings.settings.activityMetrics));
                    final ChannelAdapter operatorAdapter = new ChannelAdapter(settings.operators);
                    this.operatorList.setAdapter(operatorAdapter);
                }
            }
        }
    }

    /**
     * Picks one of four strings. When forceAvailable is true or showLastAvailable is false,
     * isUsersAvailable alone chooses online or away. Otherwise an available team shows the
     * formatted average response time, and an unavailable one shows the relative time since
     * getLastAvailable. Example: forceAvailable false, metrics on and no users available gives the
     * last-available string.
     */
    @SuppressLint("StringFormatInvalid")
    private String buildStatusText(
            final Context context,
            final SessionJoined session,
            final boolean forceAvailable,
            final boolean showLastAvailable
    ) {
        final boolean showStatusOnline = session.isUsersAvailable();
        final Resources resources = context.getResources();
        final String statusText;
        if (forceAvailable || !showLastAvailable) {
            // Force fallback to Available or Away
            if (showStatusOnline) {
                statusText = resources.getString(R.string.crisp_chat_chat_header_ongoing_status_online);
            } else {
                statusText = resources.getString(R.string.crisp_chat_chat_header_ongoing_status_away);
            }
        } else {
            // Show lastAvailable if enabled in settings
            if (showStatusOnline) {
                statusText = resources.getString(
                        R.string.crisp_chat_chat_header_ongoing_status_metrics,
                        DateUtils.formatDuration(context, session.getResponseMetrics().getAverage())
                );
            } else {
                statusText = resources.getString(
                        R.string.crisp_chat_chat_header_ongoing_status_last,
                        DateUtils.formatRelativeTime(context, session.getLastAvailable())
                );
            }
        }

        return statusText;
    }
}
