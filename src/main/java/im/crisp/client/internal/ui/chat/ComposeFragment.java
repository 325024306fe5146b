package im.crisp.client.internal.ui.chat;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.view.ViewCompat;
import androidx.core.widget.CompoundButtonCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentResultListener;

import com.google.android.material.snackbar.Snackbar;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import im.crisp.client.Crisp;
import im.crisp.client.R;
import im.crisp.client.internal.cache.ChatCache;
import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.data.model.AnimationListEvent;
import im.crisp.client.internal.data.model.ArticleSearchEvent;
import im.crisp.client.internal.data.model.ArticleSuggested;
import im.crisp.client.internal.data.model.BucketGenerated;
import im.crisp.client.internal.data.model.SessionJoined;
import im.crisp.client.internal.data.model.Settings;
import im.crisp.client.internal.model.packet.FileUpload;
import im.crisp.client.internal.net.client.UploadTask;
import im.crisp.client.internal.model.Message;
import im.crisp.client.internal.model.WidgetSettings;
import im.crisp.client.internal.model.content.File;
import im.crisp.client.internal.content.Link;
import im.crisp.client.internal.content.TextMessage;
import im.crisp.client.internal.ui.chat.dialog.AttachmentDialogFragment;
import im.crisp.client.internal.utils.ChatState;
import im.crisp.client.internal.utils.ThemeUtils.ThemeColor;

/**
 * This fragment encloses all the issues relative to composing a new message,
 * from taking care of plugging all the callback listeners to the message
 * input to handling the upload of the attachments.
 */
public final class ComposeFragment extends Fragment
        implements UploadTask.UploadListener {

    /**
     * Root of the inflated compose layout. setInputEnabled lowers its alpha to 0.25 while input is
     * disabled.
     */
    private LinearLayout rootLayout;

    /**
     * Thin line meant to separate the chat
     * message list from the compose layout.
     */
    private View separator;

    /**
     * Input where the user can insert the text of the message they want to compose.
     */
    private EditText messageInput;

    /**
     * Button used to open the smiley/sticker chooser.
     */
    private AppCompatCheckBox smileyButton;

    /**
     * Holds both the attachment button and the upload spinner, so hiding it hides both when file
     * transfer is off in the cached settings.
     */
    private FrameLayout attachmentContainer;

    /**
     * Button used to pick an attachment to send.
     */
    private AppCompatImageButton attachmentButton;

    /**
     * Spinner based progress indicator to show
     * during attachment upload.
     */
    private ProgressBar attachmentProgress;

    /**
     * Animation of the attachment progress bar.
     */
    private ObjectAnimator progressAnimator;

    /**
     * Button used to send the message if there are no attachment buttons (e.g. file transfer disabled).
     */
    private AppCompatImageButton sendNoAttachmentButton;

    /**
     * Button used to send the message if there are attachment buttons (e.g. file transfer enabled).
     */
    private AppCompatImageButton sendAttachmentButton;

    /**
     * Future task for uploading an attachment.
     */
    private UploadTask uploadTask;

    /**
     * This contract is used to acquire an attachment from
     * device or foreign providers.
     */
    private final ActivityResultLauncher<Integer> attachmentLauncher = registerForActivityResult(
            new AttachmentPickContract(),
            result -> onAttachmentPicked(result)
    );

    /**
     * Message currently being composed.
     */
    private Message pendingMessage;

    /**
     * Established whether the state
     * should trigger typing events.
     */
    private boolean suppressSmileyToggle;

    /**
     * This listener is used to receive the result
     * from the respective {@code AlertDialog}.
     */
    private final FragmentResultListener attachmentDialogListener = (requestKey, result) -> {
        // A missing key reads as 0, which matches neither button constant, so any other dialog
        // outcome launches no picker.
        switch (result.getInt(AttachmentDialogFragment.RESULT_EXTRA)) {
            case DialogInterface.BUTTON_POSITIVE:
                attachmentLauncher.launch(AttachmentPickContract.PICK_IMAGE_REQUEST);
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                attachmentLauncher.launch(AttachmentPickContract.PICK_ANY_REQUEST);
                break;
        }
    };

    /**
     * Reports the normalized compose text as typing events.
     */
    private final TextWatcher whitespaceTrimmingWatcher = new TextWatcher() {
        // whitespace is used with matches(), so it only accepts text that is exactly one
        // whitespace character.
        private final Pattern whitespace = Pattern.compile("\\s");
        private final Pattern trailingWhitespace = Pattern.compile("\\s+$");
        private final String leadingWhitespaceRegex = "^\\s+";
        private final String whitespaceRegex = "\\s+";

        private String beforeText;
        private String changedText;
        private String lastSent;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Text about to be replaced. It is empty for a pure insertion.
            beforeText = s.subSequence(start, start + count).toString();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Text just inserted. The watcher calls this before afterTextChanged, so both fields
            // are set by the time afterTextChanged reads them.
            changedText = s.subSequence(start, start + count).toString();
        }

        @Override
        public void afterTextChanged(Editable s) {
            String string = s.toString();
            int length = string.length();

            // Uses the raw length, so text made only of spaces still shows the send button.
            updateSendButtonVisibility(length != 0);

            // Emptying the input after a report sends "not typing" once. Resetting lastSent lets
            // the same text be reported again later.
            if (length == 0 && lastSent != null) {
                lastSent = null;
                CrispBus.getInstance().setTyping(null, false);
            } else if (whitespace.matcher(beforeText).matches() ||
                    whitespace.matcher(changedText).matches()) {
                // Typing events are only sent when a single whitespace character was inserted or
                // removed, that is, at word boundaries. Typing "hi" sends nothing until the space
                // after it. Example normalization: "  hello   world  " becomes "hello   world  ",
                // then "hello   world", then "hello world".
                string = string.replaceFirst(leadingWhitespaceRegex, "");
                length = string.length();
                if (length > 0) {
                    Matcher matcher = trailingWhitespace.matcher(string);
                    if (matcher.find()) {
                        string = string
                                .substring(0, matcher.start())
                                .replaceAll(whitespaceRegex, " ");
                    } else {
                        string = string.substring(0, length).replaceAll(whitespaceRegex, " ");
                    }
                    // Extra trailing spaces normalize to the same text, so they send no duplicate
                    // event.
                    if (!string.equals(lastSent)) {
                        lastSent = string;
                        CrispBus.getInstance().setTyping(string, true);
                    }
                }
            }
        }
    };

    /**
     * Used to react to session-related events.
     */
    private final CrispBus.Listener sessionListener = new CrispBus.Listener() {

        @Override
        public void onSettings(@NonNull Settings settings) {
            // Bus callbacks are switched onto the UI thread before touching views, and are dropped
            // when the fragment has no activity. Colors and listeners are reapplied because
            // attachment visibility, send-button choice and the typing watcher all depend on the
            // settings.
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    applyThemeColors();
                    bindListeners();
                });
            }
        }

        @Override
        public void onRefresh() {

        }

        @Override
        public void onSession(@NonNull SessionJoined session) {
            final FragmentActivity activity = getActivity();
            if (activity != null) {
                // Input stays disabled while the visitor must still provide an identity.
                activity.runOnUiThread(() -> setInputEnabled(!session.mustProvideIdentity()));
            }
        }

        @Override
        public void onHelpdeskRequested() {

        }

        @Override
        public void onConnected() {

        }

        @Override
        public void onDisconnected() {

        }

        @Override
        public void onError(@NonNull Throwable throwable) {

        }

        @Override
        public void onMessageUpdated(@NonNull Message message) {
            // Only the echo of the message last sent from here clears the draft. Clearing it fires
            // the watcher, which sends "not typing" if text had been reported.
            final FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    if (message.equals(pendingMessage)) {
                        // Pending message delivered
                        pendingMessage = null;
                        // Clear compose
                        messageInput.setText(null);
                    }
                });
            }
        }

        @Override
        public void onMessageQueued(@NonNull Message message) {

        }

        @Override
        public void onMessageSent(@NonNull Message message) {

        }

        @Override
        public void onMessageFailed(@NonNull Message message) {

        }

        @Override
        public void onMessagesRead(@NonNull List<Long> fingerprints) {

        }

        @Override
        public void onMessageChanged(@NonNull Message message) {

        }

        @Override
        public void onMessageDeleted(@NonNull Message message) {

        }

        @Override
        public void onChatState(ChatState state) {
            final FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    // The text and the trailing space are two separate edits. The lone space
                    // counts as a word boundary, so the watcher reports the new text.
                    messageInput.getText().append(state.toText()).append(' ');
                    // Temporary suppress the next typing event
                    suppressSmileyToggle = true;
                    // The flag must be set before setChecked so the checked-change listener
                    // consumes it instead of notifying typing. setChecked with an unchanged value
                    // fires no callback, and the flag then waits for the next real toggle.
                    smileyButton.setChecked(false);
                });
            }
        }

        @Override
        public void onLink(Link link) {
            final FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    // Temporary suppress the next typing event
                    suppressSmileyToggle = true;
                    smileyButton.setChecked(false);
                });
            }

        }

        @Override
        public void onBucketGenerated(@NonNull BucketGenerated bucket) {
            final ChatCache cache = ChatCache.getInstance();
            // Without a context no UploadTask can be built, so the cached upload is dropped.
            final Context context = getContext(); // Local context might be dead
            if (context == null) {
                showDefaultAttachmentError();
                cache.clearUpload();
                return;
            }
            final FileUpload upload = cache.getUpload();
            // Buckets for a different upload id, or arriving with no cached upload, are ignored
            // and leave the cache untouched.
            if (upload != null && upload.getId().equals(bucket.getBucketId())) {
                final int sizeLimit = bucket.getSizeLimit();
                final int size = upload.getSize();
                // Integer division truncates: a limit of 20000000 logs as 20MB, and 1500000 logs
                // as 1MB.
                Log.d("UPLOAD", "(limit: " + sizeLimit / 1000 / 1000 + "MB, resource: " + bucket.getResourceUrl() + ", signed: " + bucket.hasSignedUrl() + ")");
                // The quota check (no signed URL) comes before the size check. Every rejection
                // clears the cached upload so a later bucket cannot match it.
                if (!bucket.hasSignedUrl()) {
                    showAttachmentAlert(STATE_QUOTA);
                    cache.clearUpload();
                } else if (size > sizeLimit) {
                    showAttachmentAlert(STATE_SIZE);
                    cache.clearUpload();
                } else if (cache.updateUploadUrl(upload, bucket.getResourceUrl())) {
                    // Impose UI update on main thread
                    Crisp.runOnMainThread(() -> setUploading(true));
                    // Proceed to actual upload
                    uploadTask = new UploadTask(context, upload.getUri(), bucket.getSignedUrl(),
                            upload.getType(), size, ComposeFragment.this);
                    // The resource URL is stored in the cache before uploading, so a view
                    // recreated during the upload restores the spinner in onCreateView.
                    uploadTask.execute();
                } else {
                    // Cache error
                    showDefaultAttachmentError();
                    cache.clearUpload();
                }
            }
        }

        @Override
        public void onIdentityRequested(WidgetSettings.IdentityType type) {

        }

        @Override
        public void onFile(@NonNull File file) {

        }

        @Override
        public void onAnimationListed(@NonNull AnimationListEvent event) {

        }

        @Override
        public void onArticleSearched(@NonNull ArticleSearchEvent event) {

        }

        @Override
        public void onArticleSuggested(@NonNull ArticleSuggested event) {

        }

        @Override
        public void onTyping(boolean isTyping) {
            // Only the end of typing toggles the smiley box, and the flag keeps that toggle from
            // being reported back as typing.
            if (!isTyping) {
                final Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        // Temporary suppress the next typing event
                        suppressSmileyToggle = true;
                        smileyButton.setChecked(!smileyButton.isChecked());
                    });
                }
            }
        }
    };

    /**
     * Status code of the attachment access error.
     */
    private static final int STATE_IDLE = 0;

    /**
     * Status code of the upload quota alert.
     */
    private static final int STATE_QUOTA = 1;

    /**
     * Status code of the attachment size alert.
     */
    private static final int STATE_SIZE = 2;

    /**
     * Status code of the upload attachment error.
     */
    private static final int STATE_ERROR = 3;

    /**
     * Views must be bound before the theme and listeners are applied. The spinner animator must
     * exist before setUploading, which starts or ends it.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Bind layout elements
        rootLayout = (LinearLayout) inflater.inflate(R.layout.crisp_fragment_compose, container, false);
        separator = rootLayout.findViewById(R.id.crisp_separator_compose);
        messageInput = rootLayout.findViewById(R.id.crisp_edittext_compose);
        // A plain text class without the multi-line flag lets the keyboard offer the send action
        // handled in bindListeners.
        messageInput.setImeOptions(EditorInfo.IME_ACTION_SEND);
        messageInput.setRawInputType(InputType.TYPE_CLASS_TEXT);
        smileyButton = rootLayout.findViewById(R.id.crisp_button_smiley_add);
        attachmentContainer = rootLayout.findViewById(R.id.crisp_attachment_container);
        attachmentButton = rootLayout.findViewById(R.id.crisp_button_attachment_add);
        attachmentProgress = rootLayout.findViewById(R.id.crisp_progress_attachment);
        sendNoAttachmentButton = rootLayout.findViewById(R.id.crisp_button_send_noattachment);
        sendAttachmentButton = rootLayout.findViewById(R.id.crisp_button_send_attachment);
        // Apply defined color to theme
        applyThemeColors();
        // Set up listeners
        bindListeners();
        // Initialize attachment spinner
        startAttachmentSpinner();
        // Resume upload if exists
        FileUpload retainedUpload = ChatCache.getInstance().getUpload();
        // A retained upload that already has a URL has passed the bucket checks, so the spinner is
        // shown again.
        if (retainedUpload != null && retainedUpload.getUrl() != null) {
            // If an upload with an url exists, then it's like it has just been submitted.
            setUploading(true);
        }
        return rootLayout;
    }

    @Override
    public void onStart() {
        super.onStart();
        CrispBus.getInstance().addListener(sessionListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        // A running upload is cancelled when the fragment stops, and its cache entry is dropped so
        // it cannot be resumed later.
        if (uploadTask != null) {
            uploadTask.cancel(true);
            uploadTask = null;
            ChatCache.getInstance().clearUpload();
            // Impose UI update on main thread
            Crisp.runOnMainThread(() -> setUploading(false));
        }
        // Bus events are only received between onStart and onStop; events arriving while stopped
        // are missed.
        CrispBus.getInstance().removeListener(sessionListener);
    }

    /**
     * Initialize the spinner animation and start it.
     */
    private void startAttachmentSpinner() {
        // 0 to 180 to 360 degrees over 1000 ms, with a null (linear) interpolator and infinite
        // repeats: a steady turn per second.
        PropertyValuesHolder holder = PropertyValuesHolder.ofKeyframe("rotation", Keyframe.ofFloat(0f, 0f), Keyframe.ofFloat(.5f, 180f), Keyframe.ofFloat(1f, 360f));
        progressAnimator = ObjectAnimator.ofPropertyValuesHolder(attachmentProgress, holder);
        progressAnimator.setDuration(1000);
        progressAnimator.setInterpolator(null);
        progressAnimator.setRepeatCount(ValueAnimator.INFINITE);
        progressAnimator.start();
    }

    /**
     * Set click listeners to the bound elements.
     */
    private void bindListeners() {
        // Runs again on every settings event. The set...Listener calls replace the previous
        // listeners.
        smileyButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (suppressSmileyToggle) {
                suppressSmileyToggle = false;
            } else {
                CrispBus.getInstance().notifyTyping(true);
            }
        });
        attachmentButton.setOnClickListener(v -> {
            // getParentFragmentManager throws when the fragment is not attached.
            if (isAdded()) {
                FragmentManager manager = getParentFragmentManager();
                // Set up listener to receive the result from the dialog
                manager.setFragmentResultListener(AttachmentDialogFragment.ATTACHMENT_REQUEST_CODE, ComposeFragment.this, attachmentDialogListener);
                // Show popup
                AttachmentDialogFragment.newInstance().show(manager, null);
            }
        });
        sendAttachmentButton.setOnClickListener(v -> sendMessage());
        sendNoAttachmentButton.setOnClickListener(v -> sendMessage());
        messageInput.setOnEditorActionListener((v, actionId, event) -> {
            // Like the send buttons, which show only while the input has text.
            if (actionId == EditorInfo.IME_ACTION_SEND && messageInput.length() != 0) {
                sendMessage();
            }
            // Returning false leaves the editor's default handling of the action in place.
            return false;
        });
        // Check visitor compose settings
        Settings settings = ChatCache.getInstance().getSettings();
        // With no settings yet, the watcher is removed and no typing text is reported.
        if (settings != null && settings.settings.visitorCompose) {
            // Add trimming watcher only if Visitor Compose is enabled, else remove it. It is
            // removed first so that repeated settings events leave a single copy.
            messageInput.removeTextChangedListener(whitespaceTrimmingWatcher);
            messageInput.addTextChangedListener(whitespaceTrimmingWatcher);
        } else {
            messageInput.removeTextChangedListener(whitespaceTrimmingWatcher);
        }
    }

    /**
     * Send current message submitted by the user.
     */
    private void sendMessage() {
        // The raw text is sent unchanged, including surrounding whitespace. The input is not
        // cleared here but only when onMessageUpdated sees this same message.
        String body = messageInput.getText().toString();
        pendingMessage = Message.fromUserContent(new TextMessage(body));
        CrispBus.getInstance().notifyMessage(pendingMessage);
    }

    /**
     * Apply the theme colors to the elements.
     */
    private void applyThemeColors() {
        ThemeColor themeColor = ThemeColor.getThemeColor();
        int color = themeColor.getRegular();
        // Apply separator color
        separator.setBackgroundColor(ThemeColor.addAlpha(themeColor.getShade600(), .18f));
        // Apply hint color to the input
        messageInput.setHintTextColor(color);
        // Tint smiley button
        int[][] checkedStates = new int[][]{{android.R.attr.state_checked}, new int[]{}};
        // Both entries use the same color, so the smiley tint is identical whether checked or not.
        int[] checkedColors = new int[]{color, color};
        ColorStateList checkedColorStateList = new ColorStateList(checkedStates, checkedColors);
        CompoundButtonCompat.setButtonTintList(smileyButton, checkedColorStateList);
        // Tint attachment, send buttons
        ColorStateList colorStateList = new ColorStateList(new int[][]{{}}, new int[]{color});
        // An empty state set matches every state, so one color applies throughout.
        ImageViewCompat.setImageTintList(attachmentButton, colorStateList);
        ViewCompat.setBackgroundTintList(sendAttachmentButton, colorStateList);
        ViewCompat.setBackgroundTintList(sendNoAttachmentButton, colorStateList);
        // Tint progress bar
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            // Reached on API 22 and up only, since the check is strictly greater than LOLLIPOP.
            // API 21 and below use color filters instead.
            attachmentProgress.setProgressTintList(colorStateList);
            attachmentProgress.setBackgroundTintList(colorStateList);
        } else {
            // Either drawable may be null; a null one is left untinted.
            Drawable progressDrawable = attachmentProgress.getProgressDrawable();
            if (progressDrawable != null)
                progressDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            Drawable backgroundDrawable = attachmentProgress.getBackground();
            if (backgroundDrawable != null)
                backgroundDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        // Set attachment visibility updating its whole parent container
        attachmentContainer.setVisibility(isAttachmentEnabled() ? View.VISIBLE : View.GONE);
    }

    private boolean isAttachmentEnabled() {
        final Settings settings = ChatCache.getInstance().getSettings();
        return settings != null && settings.settings.fileTransfer;
    }

    /**
     * Only the send button matching the current file-transfer setting is updated; the other keeps
     * its visibility.
     */
    private void updateSendButtonVisibility(boolean visible) {
        if (isAttachmentEnabled()) {
            sendAttachmentButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        } else {
            sendNoAttachmentButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void setInputEnabled(boolean enable) {
        messageInput.setEnabled(enable);
        smileyButton.setEnabled(enable);
        attachmentButton.setEnabled(enable);
        rootLayout.setAlpha(enable ? 1f : 0.25f);
    }

    private void onAttachmentPicked(@Nullable Uri uri) {
        // A null URI means RESULT_OK without data, which is an error. Uri.EMPTY means the picker
        // returned no success, which stays silent.
        if (uri == null) {
            showDefaultAttachmentError();
        } else if (!Uri.EMPTY.equals(uri)) {
            Context context = getContext();
            if (context != null) {
                // Create attachment from URI and task its upload requesting a related bucket
                FileUpload upload = FileUpload.fromUri(context, uri);
                // Returns on success. A missing context, an unreadable URI or a refused bucket
                // request all fall through to the error.
                if (upload != null && CrispBus.getInstance().requestBucket(upload)) {
                    return;
                }
            }
            showDefaultAttachmentError();
        }
    }

    /**
     * Trigger the alert used to warn the user
     * there was something wrong with the acquisition
     * of the attachment intent.
     */
    private void showDefaultAttachmentError() {
        showAttachmentAlert(STATE_IDLE);
    }

    /**
     * Show an alert, based on the provided status code.
     * <p>
     * The status can be:
     * <ul>
     *   <li>{@link #STATE_IDLE} - default</li>
     *   <li>{@link #STATE_SIZE} - attachment size exceeds maximum</li>
     *   <li>{@link #STATE_QUOTA} - upload quota reached</li>
     *   <li>{@link #STATE_ERROR} - generic error</li>
     * </ul>
     */
    private void showAttachmentAlert(int state) {
        // Any code not listed, STATE_IDLE included, shows the access error. The snackbar is
        // anchored to the attachment button. Without a context there are no resources to read.
        if (getContext() == null) {
            return;
        }
        Resources resources = getResources();
        String text;
        int backgroundColor = ThemeColor.getThemeColor().getRegular();
        int textColor = resources.getColor(R.color.crisp_white_regular);
        switch (state) {
            case STATE_QUOTA:
                text = resources.getString(R.string.crisp_chat_chat_form_attach_alert_quota);
                break;
            case STATE_SIZE:
                text = resources.getString(R.string.crisp_chat_chat_form_attach_alert_size);
                break;
            case STATE_ERROR:
                text = resources.getString(R.string.crisp_chat_chat_form_attach_alert_error);
                break;
            default:
                text = resources.getString(R.string.crisp_attachment_snackbar_error_access);
                break;
        }
        Snackbar.make(attachmentButton, text, Snackbar.LENGTH_LONG)
                .setBackgroundTint(backgroundColor)
                .setTextColor(textColor)
                .show();
    }

    /**
     * Set the upload attachment status to
     * <i>uploading</i> or not.
     * <p>
     * If positive (eg. true), it will hide the attachment actions and
     * substitute it with a progress bar; else otherwise.
     * <p>
     * It is up to the callee to call this from the UI thread.
     *
     * @param uploading Upload status
     */
    private void setUploading(boolean uploading) {
        // progressAnimator must already exist, because both branches call it.
        if (uploading) {
            attachmentProgress.setVisibility(View.VISIBLE);
            attachmentButton.setVisibility(View.GONE);
            progressAnimator.start();
        } else {
            attachmentButton.setVisibility(View.VISIBLE);
            attachmentProgress.setVisibility(View.GONE);
            progressAnimator.end();
        }
    }

    // UploadTask listener

    @Override
    public void onSuccess() {
        // Enqueue the attachment message for sending
        final ChatCache cache = ChatCache.getInstance();
        // The message is built from the cached upload, whose URL is the bucket resource URL stored
        // before uploading. The cache is cleared only after that.
        FileUpload upload = cache.getUpload();
        Message message = Message.fromUserContent(new File(upload.getName(), upload.getType(), upload.getUrl()));
        CrispBus.getInstance().notifyMessage(message);
        // Clear entry
        cache.clearUpload();
        uploadTask = null;
        // Impose UI update on main thread
        Crisp.runOnMainThread(() -> setUploading(false));
    }

    @Override
    public void onFailure(int status) {
        // The status is only logged; every failure shows the same alert.
        showAttachmentAlert(STATE_ERROR);
        Log.d("UPLOAD", "FAILURE: " + status);
        // Clear entry
        ChatCache.getInstance().clearUpload();
        uploadTask = null;
        // Impose UI update on main thread
        Crisp.runOnMainThread(() -> setUploading(false));
    }

    // Launcher contract

    private static final class AttachmentPickContract extends ActivityResultContract<Integer, Uri> {

        /**
         * These only select the MIME type in createIntent. Any other input leaves the intent
         * without a type.
         */
        private static final int PICK_IMAGE_REQUEST = 30105;
        private static final int PICK_ANY_REQUEST = 29155;

        @NonNull
        @Override
        public Intent createIntent(@NonNull Context context, Integer input) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            // Requests a single item from local storage only.
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            switch (input) {
                case PICK_ANY_REQUEST:
                    intent.setType("*/*");
                    break;
                case PICK_IMAGE_REQUEST:
                    intent.setType("image/*");
                    break;
            }
            return intent;
        }

        @Nullable
        @Override
        public Uri parseResult(int resultCode, @Nullable Intent intent) {
            // RESULT_OK returns the data URI, or null when there is no intent. Every other result
            // code returns Uri.EMPTY.
            switch (resultCode) {
                case Activity.RESULT_OK:
                    return (intent != null) ? intent.getData() : null;
            }
            return Uri.EMPTY;
        }
    }
}
