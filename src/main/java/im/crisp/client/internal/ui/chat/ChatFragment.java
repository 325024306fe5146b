/*
 * Hosts the chat screen. It inflates a layout and, on first creation only, adds the header,
 * messages and compose child fragments. It then drives the banners, the alert strip, the media
 * selection panel, the gallery and the dialogs from events. Two listeners, one on the Crisp bus
 * and one on network connectivity, are registered in onStart and removed in onStop, and every
 * callback posts its view work to the UI thread through the host activity. All dialogs share one
 * fragment tag, and the previous holder of that tag is removed before a new dialog is shown. A
 * loading dialog is shown when the view is created and dismissed when a session is joined.
 */
package im.crisp.client.internal.ui.chat;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import im.crisp.client.R;
import im.crisp.client.internal.cache.ChatCache;
import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.bus.CrispSocket;
import im.crisp.client.internal.data.model.AnimationListEvent;
import im.crisp.client.internal.data.model.ArticleSearchEvent;
import im.crisp.client.internal.data.model.ArticleSuggested;
import im.crisp.client.internal.data.model.BucketGenerated;
import im.crisp.client.internal.data.model.SessionJoined;
import im.crisp.client.internal.data.model.Settings;
import im.crisp.client.internal.net.client.NetworkHelper;
import im.crisp.client.internal.error.InitializationException;
import im.crisp.client.internal.model.ContactChannels;
import im.crisp.client.internal.model.Message;
import im.crisp.client.internal.model.SessionStatus;
import im.crisp.client.internal.model.WidgetSettings;
import im.crisp.client.internal.model.content.File;
import im.crisp.client.internal.content.Link;
import im.crisp.client.internal.ui.dialog.DebugDialogFragment;
import im.crisp.client.internal.ui.dialog.ErrorDialogFragment;
import im.crisp.client.internal.ui.dialog.HelpdeskDialog;
import im.crisp.client.internal.ui.dialog.LoadingDialog;
import im.crisp.client.internal.utils.ChatState;
import im.crisp.client.internal.utils.InputValidator;
import im.crisp.client.internal.utils.ThemeUtils;

import java.util.Date;
import java.util.EnumSet;
import java.util.List;

public final class ChatFragment extends Fragment {

  /**
   * Shared tag for the loading, error and helpdesk dialogs. prepareDialogTransaction finds and
   * removes the current holder through it, and dismissPrimaryDialog looks the loading dialog up by
   * it.
   */
  private static final String DIALOG_TAG = "im.crisp.client.dialog";
  /**
   * Back stack name given to gallery transactions, so that popGallery can pop back to and
   * including the gallery entry.
   */
  private static final String GALLERY_TAG = "Gallery";
  /**
   * 3 × 60 × 1000 = 180000 ms. A dead session status must be older than this before the dead
   * banner appears.
   */
  private static final int SESSION_TIMEOUT_MS = 3 * 60 * 1000;

  /**
   * Bundle key written in onSaveInstanceState and read back in onCreateView to restore the media
   * panel's visibility.
   */
  private static final String MEDIA_SELECTION_SHOWN = "mediaSelectionShown";

  /**
   * Zero means no theme style has been recorded yet. The first applyTheme stores the current
   * style, and later calls compare against it to detect a theme change.
   */
  private int themeColorCode = 0;

  private LinearLayout deadStatusBanner;
  private View deadBannerSeparator;
  private LinearLayout offlineBanner;
  private View offlineBannerSeparator;

  private AppCompatTextView alertView;
  private FrameLayout mediaSelectionContainer;

  private FloatingActionButton debugButton;

  public View onCreateView(@NonNull LayoutInflater inflater,
                           @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {
    final View root = inflater.inflate(R.layout.crisp_fragment_chat, container, false);
    // Dead status banner
    deadStatusBanner = root.findViewById(R.id.crisp_banner_status_dead);
    final AppCompatTextView message = root.findViewById(R.id.crisp_link_banner_dead);
    // Underlines whatever text the layout already gave this link.
    message.setText(InputValidator.underline(message.getText().toString()));
    deadBannerSeparator = root.findViewById(R.id.crisp_separator_banner_dead);
    // Offline banner
    offlineBanner = root.findViewById(R.id.crisp_banner_offline);
    offlineBannerSeparator = root.findViewById(R.id.crisp_separator_banner_offline);
    // Alert
    alertView = root.findViewById(R.id.crisp_alert);
    // Media selection
    mediaSelectionContainer = root.findViewById(R.id.crisp_fragment_media_selection_placeholder);
    // Debug
    debugButton = root.findViewById(R.id.crisp_fab_debug);
    debugButton.setVisibility(View.GONE);
    debugButton.setOnClickListener(v -> {
      // getParentFragmentManager throws when the fragment is not attached, hence the isAdded check
      // before showing the dialog.
      if (isAdded()) {
        final DialogFragment debugDialog = DebugDialogFragment.newInstance();
        debugDialog.show(getParentFragmentManager(), null);
      }
    });
    // Restore state or add children fragments.
    if (savedInstanceState != null) {
      final boolean isMediaSelectionShown = savedInstanceState.getBoolean(MEDIA_SELECTION_SHOWN);
      if (isMediaSelectionShown) {
        // The fragment manager has already restored the media selection child.
        mediaSelectionContainer.setVisibility(View.VISIBLE);
      } else {
        // Removes a media selection child that was restored even though its container had been
        // hidden.
        hideMediaSelection();
      }
    } else {
      addChildFragments();
      // A fresh view has no media selection child, so this only hides the container.
      hideMediaSelection();
    }
    // On the first call this records the theme style and colours the separators. It does not
    // recreate the activity.
    applyTheme();
    // Show the loading dialog until a session is joined
    showPrimaryDialog();
    return root;
  }

  @Override
  public void onStart() {
    super.onStart();
    final CrispBus bus = CrispBus.getInstance();
    // Registered in onStart and removed in onStop, so bus and connectivity events only reach this
    // fragment while it is started.
    bus.addListener(sessionListener);

    // Listen to connectivity changes
    NetworkHelper.addListener(connectionListener);
  }

  @Override
  public void onStop() {
    final CrispBus bus = CrispBus.getInstance();
    bus.removeListener(sessionListener);

    // Stop listening to connectivity changes
    NetworkHelper.removeListener(connectionListener);
    super.onStop();
  }

  @Override
  public void onSaveInstanceState(@NonNull Bundle bundle) {
    super.onSaveInstanceState(bundle);
    // Visibility of the container stands in for whether the media selection child is present.
    // hideMediaSelection and showMediaSelection keep the two in step.
    bundle.putBoolean(MEDIA_SELECTION_SHOWN, mediaSelectionContainer.getVisibility() == View.VISIBLE);
  }

  /**
   * Receives bus events. Each handler that acts needs the host activity for runOnUiThread and does
   * nothing when the fragment has none.
   */
  private final CrispBus.Listener sessionListener = new CrispBus.Listener() {
    @Override
    public void onSession(@NonNull SessionJoined session) {
      final FragmentActivity activity = getActivity();
      if (activity != null) {
        // Dismiss the loading dialog and show the chat
        activity.runOnUiThread(() -> {
          View v = getView();
          if (v != null) {
            // Removes the loading dialog shown in onCreateView and makes the root view visible.
            // Both are skipped if the view is already gone.
            dismissPrimaryDialog();
            v.setVisibility(View.VISIBLE);
          }
        });
        final SessionStatus status = session.getStatus();
        final ChatCache chatCache = ChatCache.getInstance();
        final Settings settings = chatCache.getSettings();
        // The banner needs health-dead enabled, a DEAD status, and a status date older than the
        // timeout. A status 5 minutes old gives 300000 > 180000 and the banner shows. One 2
        // minutes old gives 120000, which is not greater, so the banner is hidden. Null settings
        // or status also hide it.
        if (settings != null
            && settings.settings.statusHealthDead
            && status != null
            && (status.getType() == SessionStatus.StatusType.DEAD)
            && (new Date().getTime() - status.getDate().getTime() > SESSION_TIMEOUT_MS)) {
          // Dead link
          activity.runOnUiThread(() -> showDeadBannerAction(activity, settings.channels.getStatusChannel()));
        } else {
          // Hiding also clears the click listener, so a stale channel link cannot be opened.
          activity.runOnUiThread(ChatFragment.this::hideDeadBanner);
        }
        // Update storage alerts
        activity.runOnUiThread(ChatFragment.this::updateAlerts);
      }
    }

    @Override
    public void onMessageSent(@NonNull Message message) {
      // Do nothing
    }

    @Override
    public void onMessageQueued(@NonNull Message message) {
      // Do nothing
    }

    @Override
    public void onMessageChanged(@NonNull Message message) {
      // Do nothing
    }

    @Override
    public void onMessageUpdated(@NonNull Message message) {
      // Do nothing
    }

    @Override
    public void onMessageFailed(@NonNull Message message) {
      // Do nothing
    }

    @Override
    public void onMessagesRead(@NonNull List<Long> fingerprints) {
      // Do nothing
    }

    @Override
    public void onBucketGenerated(@NonNull BucketGenerated bucket) {
      // Do nothing
    }

    @Override
    public void onMessageDeleted(@NonNull Message message) {
      // Do nothing
    }

    @Override
    public void onSettings(@NonNull Settings settings) {
      final FragmentActivity activity = getActivity();
      if (activity != null) {
        // New settings may carry a new theme, in which case applyTheme recreates the activity.
        activity.runOnUiThread(ChatFragment.this::applyTheme);
      }
    }

    @Override
    public void onError(@NonNull Throwable e) {
      // Only initialization errors are handled here; other throwables are ignored by this
      // fragment. The exception's retry action becomes the error dialog's positive button.
      if (e instanceof InitializationException) {
        final FragmentActivity activity = getActivity();
        if (activity != null) {
          activity.runOnUiThread(() -> showConfirmDialog(((InitializationException) e).getRetryAction()));
        }
      }
    }

    @Override
    public void onConnected() {
      final FragmentActivity activity = getActivity();
      if (activity != null) {
        activity.runOnUiThread(() -> {
          // A socket connection alone does not clear the offline banner. The device must also
          // report network connectivity.
          if (NetworkHelper.isConnected(activity.getApplicationContext())) {
            setOfflineBannerVisible(false);
          }
        });
      }
    }

    @Override
    public void onDisconnected() {
      final FragmentActivity activity = getActivity();
      if (activity != null) {
        // A socket disconnection shows the offline banner with no further check, as does a network
        // loss in the connectivity listener.
        activity.runOnUiThread(() -> setOfflineBannerVisible(true));
      }
    }

    @Override
    public void onAnimationListed(@NonNull AnimationListEvent animationList) {
      // Do nothing
    }

    @Override
    public void onArticleSearched(@NonNull ArticleSearchEvent event) {
      // Do nothing
    }

    @Override
    public void onArticleSuggested(@NonNull ArticleSuggested event) {
      // Do nothing
    }

    @Override
    public void onHelpdeskRequested() {
      final FragmentActivity activity = getActivity();
      if (activity != null) {
        activity.runOnUiThread(ChatFragment.this::showInfoDialog);
      }
    }

    @Override
    public void onTyping(boolean visible) {
      final FragmentActivity activity = getActivity();
      if (activity != null) {
        // Each typing event flips the media panel, using the container's current visibility to
        // choose between hiding and showing.
        activity.runOnUiThread(ChatFragment.this::toggleMediaSelection);
      }
    }

    @Override
    public void onChatState(ChatState chatState) {
      final FragmentActivity activity = getActivity();
      if (activity != null) {
        // A chat state change or a link event always closes the media panel, whatever its state.
        activity.runOnUiThread(ChatFragment.this::hideMediaSelection);
      }
    }

    @Override
    public void onLink(@NonNull Link link) {
      final FragmentActivity activity = getActivity();
      if (activity != null) {
        activity.runOnUiThread(ChatFragment.this::hideMediaSelection);
      }
    }

    @Override
    public void onIdentityRequested(WidgetSettings.IdentityType identityType) {
      // Do nothing
    }

    @Override
    public void onRefresh() {
      final FragmentActivity activity = getActivity();
      if (activity != null) {
        // Removes a gallery opened by showGallery, together with anything added after it on the
        // back stack.
        activity.runOnUiThread(ChatFragment.this::popGallery);
      }
    }

    @Override
    public void onFile(@NonNull File file) {
      final FragmentActivity activity = getActivity();
      if (activity != null) {
        activity.runOnUiThread(() -> showGallery(file));
      }
    }
  };

  /**
   * Follows device network changes. Together with the bus listener it decides whether the offline
   * banner is shown.
   */
  private final NetworkHelper.ConnectivityListener connectionListener = new NetworkHelper.ConnectivityListener() {

    @Override
    public void onConnected() {
      // A returning network alone is not enough. The banner stays until the socket is also
      // connected and available, and the bus listener's onConnected checks the reverse case.
      if (!CrispSocket.getInstance().isConnected()) {
        return;
      }
      final FragmentActivity activity = getActivity();
      if (activity != null) {
        activity.runOnUiThread(() -> {
          // Checked again on the UI thread, because the socket may have changed state between
          // posting and running.
          if (CrispSocket.isAvailable()) {
            setOfflineBannerVisible(false);
          }
        });
      }
    }

    @Override
    public void onDisconnected() {
      final FragmentActivity activity = getActivity();
      if (activity != null) {
        activity.runOnUiThread(() -> setOfflineBannerVisible(true));
      }
    }
  };

  /**
   * The three children are added in one transaction. This runs only when there is no saved state,
   * since the fragment manager restores them otherwise.
   */
  private void addChildFragments() {
    final FragmentTransaction ft = getChildFragmentManager().beginTransaction();
    final Fragment header = new HeaderFragment();
    ft.add(R.id.crisp_fragment_header_placeholder, header);
    final Fragment messages = new MessagesFragment();
    ft.add(R.id.crisp_fragment_messages_placeholder, messages);
    final Fragment compose = new ComposeFragment();
    ft.add(R.id.crisp_fragment_compose_placeholder, compose);
    ft.commit();
  }

  private void applyTheme() {
    // The divider colour comes from the theme's shade 600 passed through addAlpha with 0.18. It is
    // applied to both banner separators and to the debug button.
    int divider = ThemeUtils.ThemeColor.addAlpha(ThemeUtils.ThemeColor.getThemeColor().getShade600(), 0.18f);
    deadBannerSeparator.setBackgroundColor(divider);
    offlineBannerSeparator.setBackgroundColor(divider);
    debugButton.setBackgroundColor(divider);
    // Recreate the activity if the theme changed
    if (themeColorCode == 0) {
      themeColorCode = ThemeUtils.getStyleNoActionBar();
    } else if (ThemeUtils.getStyleNoActionBar() != themeColorCode) {
      final FragmentActivity activity = getActivity();
      if (activity != null) {
        dismissPrimaryDialog();
        activity.recreate();
      }
    }
  }

  private void hideMediaSelection() {
    // The container is hidden at once, while the child removal is committed and runs later.
    mediaSelectionContainer.setVisibility(View.GONE);
    final FragmentManager fragmentManager = getChildFragmentManager();
    final Fragment mediaSelectionFragment = fragmentManager.findFragmentById(R.id.crisp_fragment_media_selection_placeholder);
    // Without a media selection child only the container is hidden and no transaction is made.
    if (mediaSelectionFragment != null) {
      final FragmentTransaction ft = fragmentManager.beginTransaction();
      ft.remove(mediaSelectionFragment);
      ft.commit();
    }
  }

  private void showMediaSelection() {
    final FragmentTransaction ft = getChildFragmentManager().beginTransaction();
    // A new MediaSelectionFragment is added on every call. toggleMediaSelection only calls this
    // while the container is hidden, when hideMediaSelection has already removed the previous
    // child.
    final Fragment mediaSelection = new MediaSelectionFragment();
    ft.add(R.id.crisp_fragment_media_selection_placeholder, mediaSelection);
    ft.commit();
    mediaSelectionContainer.setVisibility(View.VISIBLE);
  }

  private void toggleMediaSelection() {
    // Visibility is the toggle's state. A visible container is hidden and its child removed; any
    // other visibility adds a new child.
    final boolean doHide = mediaSelectionContainer.getVisibility() == View.VISIBLE;
    if (doHide) {
      hideMediaSelection();
    } else {
      showMediaSelection();
    }
  }

  /**
   * Removes the dialog currently holding the shared tag and records that removal on the back
   * stack, so popping the entry brings the removed dialog back. Each show method calls this before
   * showing its own dialog under the same tag.
   */
  private void prepareDialogTransaction(@NonNull FragmentManager fragmentManager) {
    final FragmentTransaction ft = fragmentManager.beginTransaction();
    final Fragment previous = fragmentManager.findFragmentByTag(DIALOG_TAG);
    if (previous != null) {
      ft.remove(previous);
    }
    ft.addToBackStack(null);
    ft.commit();
  }

  private void showPrimaryDialog() {
    // Every dialog and gallery method returns early when the fragment is detached, because the
    // parent fragment manager is unavailable then.
    if (!isAdded()) {
      return;
    }
    final FragmentManager fragmentManager = getParentFragmentManager();
    prepareDialogTransaction(fragmentManager);
    LoadingDialog.newInstance().show(fragmentManager, DIALOG_TAG);
  }

  private void dismissPrimaryDialog() {
    if (!isAdded()) {
      return;
    }
    final FragmentManager fragmentManager = getParentFragmentManager();
    final DialogFragment dialog = (DialogFragment) fragmentManager.findFragmentByTag(DIALOG_TAG);
    // Only a loading dialog is dismissed. An error or helpdesk dialog holding the shared tag stays
    // open.
    if (dialog instanceof LoadingDialog) {
      dialog.dismiss();
    }
  }

  private void showConfirmDialog(Runnable action) {
    if (!isAdded()) {
      return;
    }
    final FragmentManager fragmentManager = getParentFragmentManager();
    prepareDialogTransaction(fragmentManager);
    // The positive button runs the retry action from the initialization error. The negative button
    // finishes the host activity.
    ErrorDialogFragment.newInstance(new ErrorDialogFragment.ErrorListener() {
      @Override
      public void onPositiveClick() {
        action.run();
      }

      @Override
      public void onNegativeClick() {
        final FragmentActivity activity = getActivity();
        if (activity != null) {
          activity.finish();
        }
      }
    }).show(fragmentManager, DIALOG_TAG);
  }

  private void showInfoDialog() {
    if (!isAdded()) {
      return;
    }
    final FragmentManager fragmentManager = getParentFragmentManager();
    prepareDialogTransaction(fragmentManager);
    HelpdeskDialog.newInstance().show(fragmentManager, DIALOG_TAG);
  }

  private void showGallery(@NonNull final File file) {
    if (!isAdded()) {
      return;
    }
    final Fragment gallery = GalleryFragment.newInstance(file);
    final FragmentTransaction ft = getParentFragmentManager().beginTransaction();
    // The gallery goes into the parent's gallery container and onto the back stack under
    // GALLERY_TAG, so popGallery can remove it.
    ft.add(R.id.crisp_fragment_gallery, gallery);
    ft.addToBackStack(GALLERY_TAG);
    ft.commit();
  }

  private void popGallery() {
    if (!isAdded()) {
      return;
    }
    // The inclusive pop removes the gallery entry and every entry above it, and
    // popBackStackImmediate runs the pop before returning.
    getParentFragmentManager().popBackStackImmediate(GALLERY_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
  }

  private void showDeadBannerAction(@NonNull final Context context,
                                    @NonNull final ContactChannels.ChannelLink channelLink) {
    // Clicking the banner opens the status channel link with the activity captured when the
    // session arrived.
    deadStatusBanner.setOnClickListener(v -> channelLink.open(context));
    deadStatusBanner.setVisibility(View.VISIBLE);
  }

  private void hideDeadBanner() {
    deadStatusBanner.setOnClickListener(null);
    deadStatusBanner.setVisibility(View.GONE);
  }

  private void setOfflineBannerVisible(boolean shown) {
    offlineBanner.setVisibility(shown ? View.VISIBLE : View.GONE);
  }

  private void updateAlerts() {
    // Posted from the bus, it may run after the theme recreate has detached this fragment.
    if (!isAdded()) {
      return;
    }
    final ChatCache chatCache = ChatCache.getInstance();
    final SessionJoined sessionInfo = chatCache.getSession();
    final Settings settings = chatCache.getSettings();
    // Without both settings and a session there is nothing to warn about, so the alert is hidden
    // and its click listener cleared.
    if (settings == null
        || sessionInfo == null) {
      // Hide all alerts
      alertView.setOnClickListener(null);
      alertView.setVisibility(View.GONE);
      return;
    }
    final Resources res = getResources();
    // There are three alert states. An invalid email gives the red alert that requests
    // verification, a reply warning gives a yellow one, and anything else hides the alert.
    if (sessionInfo.isEmailInvalid()) {
      alertView.setBackgroundColor(res.getColor(R.color.crisp_chat_alert_red_background));
      alertView.setText(res.getText(R.string.crisp_chat_chat_alerts_email_invalid));
      // Clicking the red alert asks the bus for email verification.
      alertView.setOnClickListener(v -> {
        CrispBus.getInstance().requestEmailVerification();
      });
      alertView.setVisibility(View.VISIBLE);
    } else if (sessionInfo.isWarnReply()) {
      final EnumSet<WidgetSettings.IdentityType> identityTypes = settings.settings.getIdentityTypes();
      // The phone texts are used only when PHONE is the single identity type. {PHONE} gives the
      // phone wording and a phone request. {PHONE, EMAIL}, {EMAIL} or an empty set all fall
      // through to the email wording and an email request.
      final boolean isPhoneOnly = identityTypes.contains(WidgetSettings.IdentityType.PHONE)
          && (identityTypes.size() == 1);
      // Selects the "force" text when identity is required and the "default" text otherwise, in
      // both the phone and email branches.
      final boolean requiresIdentity = settings.settings.requiresIdentity();
      alertView.setBackgroundColor(res.getColor(R.color.crisp_chat_alert_yellow_background));
      if (isPhoneOnly) {
        CharSequence warnMsg;
        if (requiresIdentity) {
          warnMsg = res.getText(R.string.crisp_chat_chat_alerts_warn_reply_phone_force);
        } else {
          warnMsg = res.getText(R.string.crisp_chat_chat_alerts_warn_reply_phone_default);
        }
        alertView.setText(warnMsg);
        alertView.setOnClickListener(v -> {
          CrispBus.getInstance().requestIdentity(WidgetSettings.IdentityType.PHONE);
        });
      } else {
        CharSequence warnMsg;
        if (requiresIdentity) {
          warnMsg = res.getText(R.string.crisp_chat_chat_alerts_warn_reply_email_force);
        } else {
          warnMsg = res.getText(R.string.crisp_chat_chat_alerts_warn_reply_email_default);
        }
        alertView.setText(warnMsg);
        alertView.setOnClickListener(v -> {
          CrispBus.getInstance().requestIdentity(WidgetSettings.IdentityType.EMAIL);
        });
      }
      alertView.setVisibility(View.VISIBLE);
    } else {
      // Neither flag is set, so the alert is hidden and any earlier click action is removed.
      alertView.setOnClickListener(null);
      alertView.setVisibility(View.GONE);
    }
  }
}
