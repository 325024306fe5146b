/*
 * Hosts a two-tab panel that switches between an embedded SmileyFragment and GifFragment. Two
 * checkboxes act as the tabs. selectedTab holds the choice, and updateTabVisibility makes the
 * chosen box checked and disabled, leaves the other unchecked and enabled, and shows only the
 * matching placeholder. Colors come from the current theme and are reapplied when a settings event
 * arrives while the fragment is started. A link event resets the panel to the smileys tab.
 */
package im.crisp.client.internal.ui.chat;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import im.crisp.client.R;
import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.data.model.AnimationListEvent;
import im.crisp.client.internal.data.model.ArticleSearchEvent;
import im.crisp.client.internal.data.model.ArticleSuggested;
import im.crisp.client.internal.data.model.BucketGenerated;
import im.crisp.client.internal.data.model.SessionJoined;
import im.crisp.client.internal.data.model.Settings;
import im.crisp.client.internal.model.Message;
import im.crisp.client.internal.model.WidgetSettings;
import im.crisp.client.internal.model.content.File;
import im.crisp.client.internal.content.Link;
import im.crisp.client.internal.utils.ChatState;
import im.crisp.client.internal.utils.ClientUtils;
import im.crisp.client.internal.utils.RoundedDrawable;
import im.crisp.client.internal.utils.ThemeUtils;

import java.util.List;

public final class MediaSelectionFragment extends Fragment {
    private enum MediaType {
        SMILEYS,
        GIFS
    }

    private FrameLayout background;
    private View separator;
    private AppCompatCheckBox smileysCheckBox;
    private AppCompatCheckBox gifsCheckBox;
    private FrameLayout smileysPlaceholder;
    private FrameLayout gifsPlaceholder;

    /**
     * Starts on smileys and is not saved in the instance state, so a recreated fragment opens on
     * smileys again.
     */
    private MediaType selectedTab = MediaType.SMILEYS;

    @Override
    public View onCreateView(
            @NonNull final LayoutInflater inflater,
            @Nullable final ViewGroup parent,
            @Nullable final Bundle savedInstanceState
    ) {
        final View view = inflater.inflate(R.layout.crisp_fragment_media_selection, parent, false);
        this.background = view.findViewById(R.id.crisp_background_media_selection);
        this.separator = view.findViewById(R.id.crisp_separator_media_selection);
        this.smileysCheckBox = view.findViewById(R.id.crisp_checkbox_smileys);
        this.gifsCheckBox = view.findViewById(R.id.crisp_checkbox_gifs);
        this.smileysPlaceholder = view.findViewById(R.id.crisp_fragment_smileys_placeholder);
        this.gifsPlaceholder = view.findViewById(R.id.crisp_fragment_gifs_placeholder);

        // Child fragments are added only on first creation; after recreation the child
        // FragmentManager restores them itself, and adding them again would put a second copy in
        // each placeholder.
        if (savedInstanceState == null) {
            this.addTabFragments();
        }

        // Checked state and visibility are set before setupListeners attaches the change
        // listeners, so these first setChecked calls trigger no tab change.
        this.updateTabVisibility();
        this.applyTheme();
        this.setupListeners();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        CrispBus.getInstance().addListener(this.chatListener);
    }

    @Override
    public void onStop() {
        super.onStop();

        CrispBus.getInstance().removeListener(this.chatListener);
    }

    private void addTabFragments() {
        // Embed the smileys and GIFs fragments in their placeholders
        final FragmentManager fragManager = this.getChildFragmentManager();
        final FragmentTransaction fragTransaction = fragManager.beginTransaction();

        final SmileyFragment smileyFrag = new SmileyFragment();
        fragTransaction.add(R.id.crisp_fragment_smileys_placeholder, smileyFrag);

        final GifFragment gifFrag = new GifFragment();
        fragTransaction.add(R.id.crisp_fragment_gifs_placeholder, gifFrag);

        fragTransaction.commit();
    }

    private void applyTheme() {
        final ThemeUtils.ThemeColor themeColor = ThemeUtils.ThemeColor.getThemeColor();
        final int primaryColor = themeColor.getRegular();
        final int whiteColor = getResources().getColor(R.color.crisp_white_regular);
        final int shade600Color = themeColor.getShade600();

        separator.setBackgroundColor(shade600Color);

        // Each checkbox gets its own white RoundedDrawable, which the tint list below recolors by
        // checked state.
        final RoundedDrawable smileysDrawable = new RoundedDrawable(whiteColor, ClientUtils.dpToPx(2));
        final RoundedDrawable gifsDrawable = new RoundedDrawable(whiteColor, ClientUtils.dpToPx(2));
        smileysCheckBox.setBackgroundDrawable(smileysDrawable);
        gifsCheckBox.setBackgroundDrawable(gifsDrawable);

        // ColorStateList uses the first spec that matches the view's state; the empty spec matches
        // any state, so it must stay last or the checked color would never apply.
        final int[][] backgroundColorStateSpecs = new int[][]{
                // Checked
                new int[]{ android.R.attr.state_checked },
                // Default
                new int[]{ }
        };
        final int[] backgroundColors = new int[]{
                // Checked
                primaryColor,
                // Default
                whiteColor
        };
        final ColorStateList backgroundTintList =
                new ColorStateList(backgroundColorStateSpecs, backgroundColors);
        ViewCompat.setBackgroundTintList(smileysCheckBox, backgroundTintList);
        ViewCompat.setBackgroundTintList(gifsCheckBox, backgroundTintList);
    }

    private void setupListeners() {
        // Tapping the panel background tells the bus that typing has stopped.
        this.background.setOnClickListener((view) -> CrispBus.getInstance().notifyTyping(false));

        // Only the newly checked box acts; the false events that updateTabVisibility causes by
        // unchecking the other box are ignored, which stops the two listeners from calling each
        // other in a loop.
        this.smileysCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                selectedTab = MediaType.SMILEYS;
                updateTabVisibility();
            }
        });

        this.gifsCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                selectedTab = MediaType.GIFS;
                updateTabVisibility();
            }
        });
    }

    /**
     * Keeps exactly one tab checked. The selected box is disabled, so tapping it again cannot
     * uncheck it and leave no tab shown. Calling setChecked(true) on a box that is already checked
     * fires no listener.
     */
    private void updateTabVisibility() {
        switch (selectedTab) {
            case SMILEYS:
                gifsCheckBox.setChecked(false);
                smileysCheckBox.setChecked(true);
                gifsCheckBox.setEnabled(true);
                smileysCheckBox.setEnabled(false);
                gifsPlaceholder.setVisibility(View.GONE);
                smileysPlaceholder.setVisibility(View.VISIBLE);
                break;
            case GIFS:
                smileysCheckBox.setChecked(false);
                gifsCheckBox.setChecked(true);
                gifsCheckBox.setEnabled(false);
                smileysCheckBox.setEnabled(true);
                smileysPlaceholder.setVisibility(View.GONE);
                gifsPlaceholder.setVisibility(View.VISIBLE);
                break;
        }
    }

    private final CrispBus.Listener chatListener = new CrispBus.Listener() {
        @Override
        public void onSettings(@NonNull final Settings settings) {
            final Activity activity = getActivity();
            if (activity != null) {
                // Reapplies the theme colors on the UI thread after a settings update, and skips
                // the update when no activity is attached.
                activity.runOnUiThread(MediaSelectionFragment.this::applyTheme);
            }
        }

        @Override
        public void onDisconnected() {}

        @Override
        public void onHelpdeskRequested() {}

        @Override
        public void onError(@NonNull final Throwable error) {}

        @Override
        public void onSession(@NonNull final SessionJoined session) {}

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
        public void onMessageQueued(@NonNull final Message message) {}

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
        public void onLink(@NonNull final Link link) {
            // A link event sets the selection back to smileys and reapplies checked state and
            // visibility.
            selectedTab = MediaType.SMILEYS;
            updateTabVisibility();
        }

        @Override
        public void onRefresh() {}
    };
}
