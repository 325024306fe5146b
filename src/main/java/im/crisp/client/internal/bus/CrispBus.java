package im.crisp.client.internal.bus;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;

import im.crisp.client.Crisp;
import im.crisp.client.data.Company;
import im.crisp.client.data.SessionEvent;
import im.crisp.client.internal.data.Event;
import im.crisp.client.internal.data.model.AcknowledgeReadEvent;
import im.crisp.client.internal.data.model.AnimationListEvent;
import im.crisp.client.internal.data.model.ArticleSearchEvent;
import im.crisp.client.internal.data.model.ArticleSuggested;
import im.crisp.client.internal.data.model.BucketGenerated;
import im.crisp.client.internal.data.model.ComposeEvent;
import im.crisp.client.internal.data.model.MessageReceived;
import im.crisp.client.internal.data.model.MessageSent;
import im.crisp.client.internal.data.model.MessageUpdated;
import im.crisp.client.internal.data.model.SessionJoined;
import im.crisp.client.internal.data.model.Settings;
import im.crisp.client.internal.data.model.UsersAvailableEvent;
import im.crisp.client.internal.model.packet.AnimationList;
import im.crisp.client.internal.model.packet.ArticleSearch;
import im.crisp.client.internal.model.packet.ArticleSuggest;
import im.crisp.client.internal.model.packet.ComposeSend;
import im.crisp.client.internal.model.packet.FileUpload;
import im.crisp.client.internal.model.packet.MessageDelivered;
import im.crisp.client.internal.model.packet.MessagePending;
import im.crisp.client.internal.model.packet.MessageReadReceived;
import im.crisp.client.internal.model.packet.MessageSend;
import im.crisp.client.internal.model.packet.MessageUpdate;
import im.crisp.client.internal.model.packet.SessionEvents;
import im.crisp.client.internal.model.packet.SessionSetAvatar;
import im.crisp.client.internal.model.packet.SessionSetCompany;
import im.crisp.client.internal.model.packet.SessionSetData;
import im.crisp.client.internal.model.packet.SessionSetEmail;
import im.crisp.client.internal.model.packet.SessionSetNickname;
import im.crisp.client.internal.model.packet.SessionSetPhone;
import im.crisp.client.internal.model.packet.SessionSetSegments;
import im.crisp.client.internal.model.packet.StorageSyncUpdate;
import im.crisp.client.internal.cache.ChatCache;
import im.crisp.client.internal.cache.ImageCache;
import im.crisp.client.internal.error.EmailFormatException;
import im.crisp.client.internal.model.ConversationState;
import im.crisp.client.internal.model.Message;
import im.crisp.client.internal.model.WidgetSettings;
import im.crisp.client.internal.model.content.File;
import im.crisp.client.internal.content.Link;
import im.crisp.client.internal.content.MessageContent;
import im.crisp.client.internal.utils.ChatState;
import im.crisp.client.internal.utils.ClientUtils;
import im.crisp.client.internal.utils.ListenerReference;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Bus that allows components of the client to communicate.
 */
public final class CrispBus implements CrispSocket.CrispSocketListener {

  private static final String TAG = "CrispBus";
  private static CrispBus instance;

  /**
   * Interface to be implemented by components who want to subscribe to changes in the bus.
   */
  public interface Listener {

    /**
     * The settings to render the chatbox.
     * <p>
     * It is fired when the settings event is received
     *
     * @param settings
     *     Settings object
     */
    void onSettings(@NonNull Settings settings);

    /**
     * The session has been joined or updated.
     *
     * @param session
     *     SessionJoined object
     */
    void onSession(@NonNull SessionJoined session);

    /**
     * Helpdesk requested.<br/>
     * It is fired when a helpdesk link is opened in the chat
     */
    void onHelpdeskRequested();

    /**
     * Message updated.<br/>
     * It is fired when a message with associated fingerprint has been updated in the list
     *
     * @param message
     *     to update
     */
    void onMessageUpdated(@NonNull Message message);

    /**
     * Message failed.<br/>
     * It is fired when a message with associated fingerprint has been considered as fail in the
     * list.
     *
     * @param message
     *     to update
     */
    void onMessageFailed(@NonNull Message message);

    /**
     * Message sent.<br/>
     * It is fired when a message with associated fingerprint has been confirmed as sent
     *
     * @param message
     *     to sent
     */
    void onMessageSent(@NonNull Message message);

    /**
     * Messages read.<br/>
     * It is fired when messages with associated fingerprint has been marked as read in the list
     *
     * @param fingerprints
     *     of messages to be read
     */
    void onMessagesRead(@NonNull List<Long> fingerprints);

    /**
     * Message queued.<br/>
     * It is fired when a message has been added in the list
     *
     * @param message
     *     to add
     */
    void onMessageQueued(@NonNull Message message);

    /**
     * Message changed.<br/>
     * It is fired when a message associated fingerprint has been modified its properties and has
     * been updated
     *
     * @param message
     *     to added
     */
    void onMessageChanged(@NonNull Message message);

    /**
     * Message deleted.<br/>
     * It fired when a message associated fingerprint has been deleted from the list
     *
     * @param message
     *     to remove
     */
    void onMessageDeleted(@NonNull Message message);

    /**
     * Bucket generated.<br/>
     * It is fired when a URL have been provided to upload file
     *
     * @param bucketGenerated
     *     bucket payload
     */
    void onBucketGenerated(@NonNull BucketGenerated bucketGenerated);

    /**
     * Animation list.<br/>
     * It is fired when a animation list has been provided an accessible to be rendered
     *
     * @param animationListEvent
     *     animation list payload
     */
    void onAnimationListed(@NonNull AnimationListEvent animationListEvent);

    /**
     * Search for articles in the Helpdesk with a keyword.<br/>
     * It is fired when results for article search have been provided to be rendered
     *
     * @param articleSearchEvent
     *     article search payload
     */
    void onArticleSearched(@NonNull ArticleSearchEvent articleSearchEvent);

    /**
     * Autocomplete suggestions.<br/>
     * It is fired when results for autocomplete have been provided to be rendered
     *
     * @param articleSuggested
     *     Suggestions for autocomplete payload
     */
    void onArticleSuggested(@NonNull ArticleSuggested articleSuggested);

    /**
     * Websocket connection error.<br/>
     * It is fired when the websocket reports an error
     *
     * @param throwable
     *     error cause
     */
    void onError(@NonNull Throwable throwable);

    /**
     * Websocket connected.
     */
    void onConnected();

    /**
     * Websocket disconnected.
     */
    void onDisconnected();

    /**
     * Visitor identity requested.<br/>
     * It is fired when a identity is requested
     *
     * @param identityType
     *     type to request
     */
    void onIdentityRequested(WidgetSettings.IdentityType identityType);

    /**
     * Notify typing status.<br/>
     * It is fired when the user is starting or stopping typing.
     *
     * @param isTyping
     *     user is typing
     */
    void onTyping(boolean isTyping);

    /**
     * Notify ChatState typing status.<br/>
     * It is fired when the user changes state.
     *
     * @param chatState
     *     user has changed state
     */
    void onChatState(ChatState chatState);

    /**
     * Link sent.<br/>
     * It is fired when the user sends a link
     *
     * @param link
     *     URL to render
     */
    void onLink(@NonNull Link link);

    /**
     * File sent.<br/>
     * It is fired when the user sends a file for upload
     *
     * @param file
     *     file to send
     */
    void onFile(@NonNull File file);

    /**
     * Refresh requested on the bus.
     */
    void onRefresh();

  }

  private final List<ListenerReference<Listener>> listeners = new CopyOnWriteArrayList<>();

  /**
   * Captured once when the bus is built. The idle task and the acknowledgement handlers read
   * pending messages through it.
   */
  private final ChatCache sessionManager = ChatCache.getInstance();

  /**
   * Interval between idle checks of pending messages, in milliseconds.
   */
  private static final int PERIOD_MS = 5_000;
  /**
   * 6 × 5 000 = 30 000 ms. A pending message older than this, measured from its display date, is
   * marked as failed.
   */
  private static final int IDLE_TIMEOUT_MS = PERIOD_MS * 6;

  private final Timer timer = new Timer();
  private TimerTask idleTask;

  /**
   * Created lazily on first call. All callers share the one bus.
   */
  public static @NonNull CrispBus getInstance() {
    if (instance == null) {
      instance = new CrispBus();
    }
    return instance;
  }

  public final void requestHelpdesk() {
    dispatchHelpdeskRequested();
  }

  // User presence

  public final void setTyping(@Nullable String excerpt, boolean typing) {
    final ComposeSend.ComposeState state =
        typing ? ComposeSend.ComposeState.START : ComposeSend.ComposeState.STOP;
    CrispSocket.getInstance().sendAction(new ComposeSend(excerpt, state));
  }

  // Messages

  public final boolean notifyMessage(@NonNull Message message) {
    final ChatCache sessionManager = ChatCache.getInstance();
    // True when this is the first user message of the session
    final boolean firstMessage = !sessionManager.hasUserMessage();
    final SessionJoined session;

    if ((session = sessionManager.getSession()) == null || !sessionManager.addMessage(message)) {
      return false;
    }

    // The cached instance, not the argument, is what gets sent and announced to listeners.
    final Message msg = sessionManager.getMessage(message.getFingerprint());

    // The timer starts before the send so that the new pending message is watched for the idle
    // timeout.
    startIdleTimer();
    CrispSocket.getInstance().sendAction(MessageSend.create(msg, session.getSessionId()));
    notifyMessageUpdated(msg);

    // The identity picker is only offered on the first message, and only when refreshAvailability
    // reports true.
    if (firstMessage && session.refreshAvailability()) {
      notifySession(session);

      // Sync state immediately
      CrispSocket.getInstance()
          .sendAction(StorageSyncUpdate.ofState(session.getStorageState()));

      // Send dummy message that requests for visitor identity
      final Message identityPicker = Message.createUserPicker(new Date());
      if (identityPicker != null && sessionManager.addMessage(identityPicker)) {
        dispatchMessageQueued(identityPicker);
      }
    }
    return true;
  }

  public final boolean updateMessageContent(long fingerprint, MessageContent content) {
    return updateMessageContent(fingerprint, content, true);
  }

  public final boolean updateMessageContent(long fingerprint, MessageContent content,
      boolean ourSide) {
    final ChatCache sessionManager = ChatCache.getInstance();
    final Message message = sessionManager.getMessage(fingerprint);
    // Check for equal type on respective holder
    if (message == null || !message.getContent().getClass().equals(content.getClass())) {
      return false;
    }

    message.setContent(content);
    // Update the local status
    if (ourSide) {
      // Resetting the display date restarts the 30 s idle window that the timer measures from.
      message.setPersisted(true);
      message.setDisplayDate(new Date());
    }

    // Only edits made on our side are sent to the server and start the idle timer. Remote edits
    // only update the cache.
    if (sessionManager.updateMessage(message, false, ourSide)) {
      if (ourSide) {
        startIdleTimer();
        CrispSocket.getInstance().sendAction(new MessageUpdate(fingerprint, content));
      }
      return true;
    }
    return false;
  }

  public final boolean notifyMessageRemoved(@NonNull Message message) {
    dispatchMessageDeleted(message);
    return true;
  }

  public final boolean notifyMessageSent(@NonNull Message message) {
    // A message that is already read returns true without touching the cache or the socket.
    if (message.isRead()) {
      return true;
    }
    final ChatCache sessionManager = ChatCache.getInstance();
    if (!sessionManager.updateMessages(Collections.singletonList(message.getFingerprint()))) {
      return false;
    }
    // Don't dispatch delivered on duplicates
    if (!ClientUtils.isSpecialId(message)) {
      CrispSocket.getInstance().sendAction(new MessageDelivered(message));
      CrispSocket.getInstance().sendAction(StorageSyncUpdate.ofMessage(message));
    }
    return true;
  }

  public final boolean notifyMessageQueued(@NonNull Message message) {
    final ChatCache sessionManager = ChatCache.getInstance();
    final SessionJoined session = sessionManager.getSession();
    // Update the local status
    message.setPersisted(true);
    message.setDisplayDate(new Date());

    // Resending reuses the same message, so its fingerprint stays the same.
    if (session == null || !sessionManager.updateMessage(message, false)) {
      return false;
    }

    startIdleTimer();
    CrispSocket.getInstance().sendAction(MessageSend.create(message, session.getSessionId()));
    notifyMessageUpdated(message);

    return true;
  }

  // Session

  public final boolean sendBooleanAttribute(@NonNull String key, boolean value) {
    HashMap<String, Boolean> booleanMap = new HashMap<>(1);
    booleanMap.put(key, value);
    return sendAttributes(booleanMap, null, null);
  }

  public final boolean sendIntAttribute(@NonNull String key, int value) {
    HashMap<String, Integer> intMap = new HashMap<>(1);
    intMap.put(key, value);
    return sendAttributes(null, intMap, null);
  }

  public final boolean sendStringAttribute(@NonNull String key, String value) {
    HashMap<String, String> stringMap = new HashMap<>(1);
    stringMap.put(key, value);
    return sendAttributes(null, null, stringMap);
  }

  public final boolean sendAttributes(
      @Nullable HashMap<String, Boolean> booleanMap,
      @Nullable HashMap<String, Integer> intMap,
      @Nullable HashMap<String, String> stringMap
  ) {
    final ChatCache sessionManager = ChatCache.getInstance();
    final SessionJoined session = sessionManager.getSession();

    if (session == null) {
      return false;
    }

    // Any of the three maps may be null. The returned properties are what the server receives.
    final JsonObject props = session.addProperties(booleanMap, intMap, stringMap);

    // The server is told only after the session has been saved locally.
    if (!sessionManager.saveSession(session)) {
      return false;
    }
    // Tell the server
    CrispSocket.getInstance().sendAction(new SessionSetData(props));
    return true;
  }

  public final boolean sendSegments(@NonNull List<String> segments) {
    final ChatCache sessionManager = ChatCache.getInstance();
    final SessionJoined session;

    if ((session = sessionManager.getSession()) == null) {
      return false;
    }

    session.setSegments(segments);
    if (!sessionManager.saveSession(session)) {
      return false;
    }

    CrispSocket.getInstance().sendAction(new SessionSetSegments(segments));
    return true;
  }

  public final void sendSessionEvents(List<SessionEvent> events) {
    CrispSocket.getInstance().sendAction(new SessionEvents(events));
  }

  public final boolean sendAvatar(@NonNull URL url) {
    final ChatCache sessionManager = ChatCache.getInstance();
    final SessionJoined session;

    if ((session = sessionManager.getSession()) == null) {
      return false;
    }

    session.setAvatar(url);
    if (!sessionManager.saveSession(session)) {
      return false;
    }

    CrispSocket.getInstance().sendAction(new SessionSetAvatar(url));
    return true;
  }

  public final boolean sendCompany(@NonNull Company company) {
    final ChatCache sessionManager = ChatCache.getInstance();
    final SessionJoined session;

    if ((session = sessionManager.getSession()) == null) {
      return false;
    }

    session.setCompany(company);
    if (!sessionManager.saveSession(session)) {
      return false;
    }

    CrispSocket.getInstance().sendAction(new SessionSetCompany(company));
    return true;
  }

  public final boolean sendEmail(@NonNull String email) {
    final ChatCache sessionManager = ChatCache.getInstance();
    final SessionJoined session = sessionManager.getSession();
    // The identity picker is looked up before the session check so that the lookup reflects the
    // cache before any change.
    final Message identityPicker = sessionManager.getMessage(ClientUtils.IDENTITY_PICKER_ID);

    if (session == null) {
      return false;
    }

    session.setEmail(email);
    // The picker is deleted only when it exists. A failed save or a failed delete returns false,
    // and then nothing is sent to the server.
    if (!sessionManager.saveSession(session)
        || (identityPicker != null && !sessionManager.deleteMessage(ClientUtils.IDENTITY_PICKER_ID))
    ) {
      return false;
    }
    // Listeners get the updated session before the picker removal is announced.
    notifySession(session);

    if (identityPicker != null) {
      dispatchMessageDeleted(identityPicker);
    }

    CrispSocket.getInstance().sendAction(new SessionSetEmail(email));
    CrispSocket.getInstance().sendAction(StorageSyncUpdate.ofState(session.getStorageState()));

    return true;
  }

  public final boolean sendNickname(@NonNull String nickname) {
    final ChatCache sessionManager = ChatCache.getInstance();
    final SessionJoined session;

    if ((session = sessionManager.getSession()) == null) {
      return false;
    }

    session.setNickname(nickname);
    if (!sessionManager.saveSession(session)) {
      return false;
    }

    CrispSocket.getInstance().sendAction(new SessionSetNickname(nickname));
    return true;
  }

  public final boolean sendPhone(@NonNull String phone) {
    final ChatCache sessionManager = ChatCache.getInstance();
    final SessionJoined session = sessionManager.getSession();
    final Message identityPicker = sessionManager.getMessage(ClientUtils.IDENTITY_PICKER_ID);

    if (session == null) {
      return false;
    }

    session.setPhone(phone);
    if (!sessionManager.saveSession(session)
        || (identityPicker != null && !sessionManager.deleteMessage(ClientUtils.IDENTITY_PICKER_ID))
    ) {
      return false;
    }
    notifySession(session);

    if (identityPicker != null) {
      dispatchMessageDeleted(identityPicker);
    }
    CrispSocket.getInstance().sendAction(new SessionSetPhone(phone));
    CrispSocket.getInstance().sendAction(StorageSyncUpdate.ofState(session.getStorageState()));

    return true;
  }

  public final void requestIdentity(WidgetSettings.IdentityType type) {
    dispatchIdentityRequested(type);
  }

  public final void setIdentityPrompt(@NonNull ConversationState.Prompt.Identity identity) {
    final ChatCache sessionManager = ChatCache.getInstance();
    final SessionJoined session;

    if ((session = sessionManager.getSession()) == null) {
      return;
    }

    // The storage state is changed in place on the cached session and then synced to the server.
    final ConversationState state = session.getStorageState();
    state.setIdentity(identity);

    CrispSocket.getInstance().sendAction(StorageSyncUpdate.ofState(state));
  }

  public final void requestEmailVerification() {
    final ChatCache sessionManager = ChatCache.getInstance();
    final SessionJoined session;

    if ((session = sessionManager.getSession()) == null) {
      return;
    }

    // With no picker in the cache, one is added. With a picker present, an identity is requested
    // instead.
    if (!sessionManager.containsMessage(ClientUtils.IDENTITY_PICKER_ID)) {
      // Prompt
      final Message picker = Message.createPicker(new Date(), true);
      if (picker != null && sessionManager.addMessage(picker)) {
        dispatchMessageQueued(picker);
        CrispSocket.getInstance()
            .sendAction(StorageSyncUpdate.ofState(session.getStorageState()));
      }
    } else {
      // Trigger identifier
      final Settings settings = sessionManager.getSettings();
      if (settings == null) {
        return;
      }
      final EnumSet<WidgetSettings.IdentityType> previewIdentities =
          settings.settings.getIdentityTypes();
      // EMAIL is preferred over PHONE. When neither is enabled, nothing is requested.
      if (previewIdentities.contains(WidgetSettings.IdentityType.EMAIL)) {
        dispatchIdentityRequested(WidgetSettings.IdentityType.EMAIL);
      } else if (previewIdentities.contains(WidgetSettings.IdentityType.PHONE)) {
        dispatchIdentityRequested(WidgetSettings.IdentityType.PHONE);
      }
    }
  }

  public final void searchHelpdesk(@NonNull String query) {
    ArticleSearch search = new ArticleSearch(query);
    CrispSocket.getInstance().sendAction(search);
    // Every query is searched, including an empty one. Suggestions are only requested for queries
    // of two or more characters.
    if (query.length() > 1) {
      ArticleSuggest suggest = new ArticleSuggest(query);
      CrispSocket.getInstance().sendAction(suggest);
    }
  }

  public final void notifyTyping(boolean isTyping) {
    dispatchTyping(isTyping);
  }

  /**
   * Notify ChatState typing status.<br/>
   * It is fired when the user changes state.
   *
   * @param chatState
   *     user has changed state
   */
  public final void notifyChatState(ChatState chatState) {
    dispatchChatState(chatState);
  }

  public final void searchGifs(@NonNull String query) {
    // Cancel previous running requests
    ImageCache.getInstance().cancelAll();
    AnimationList animations = new AnimationList(query);
    CrispSocket.getInstance().sendAction(animations);
  }

  public final boolean selectGif(@NonNull Link link) {
    // Listeners see the link before it is queued as a message. The return value is that of
    // notifyMessage.
    dispatchLink(link);

    return notifyMessage(Message.fromUserContent(link));
  }

  public final void openFile(@NonNull File file) {
    dispatchFile(file);
  }

  // Storage

  public final boolean requestBucket(@NonNull FileUpload fileUpload) {
    // Persist the file to be sent
    if (ChatCache.getInstance().startUpload(fileUpload)) {
      CrispSocket.getInstance().sendAction(fileUpload);
      return true;
    }
    return false;
  }

  // Generic

  public final void refresh() {
    refreshListeners();
  }

  // Handlers

  private void startIdleTimer() {
    // At most one idle task exists at a time. Repeated calls while it is scheduled do nothing.
    if (idleTask == null) {
      idleTask = new TimerTask() {
        @Override
        public void run() {
          final Date now = new Date();
          // The pending list is copied first so that confirmMessage can change the cache's pending
          // set while this loop is running.
          final List<Message> messages =
              new ArrayList<>(sessionManager.getPendingMessages());
          for (final Message pending : messages) {
            if (now.getTime() - pending.getDisplayDate().getTime() > IDLE_TIMEOUT_MS) {
              final Message failed = sessionManager.confirmMessage(pending, false);
              notifyMessageFailed(failed);
            }
          }
        }
      };
      // The first check runs 5 s after scheduling and then every 5 s. A message displayed at t=0
      // is 30 000 ms old at the 30 s check, which is not more than IDLE_TIMEOUT_MS, so it is
      // failed at the 35 s check. The task runs on the Timer's own thread, so onMessageFailed
      // reaches listeners from that thread.
      timer.schedule(idleTask, PERIOD_MS, PERIOD_MS);
    }
  }

  private void cancelIdleTimer() {
    if (idleTask != null) {
      idleTask.cancel();
      // A cancelled TimerTask cannot be scheduled again. Clearing the field makes the next
      // startIdleTimer build a new task, while the Timer itself is kept.
      idleTask = null;
    }
  }

  @Override
  public void onAction(@NonNull Event action) {
    handleEvent(action, false);
  }

  /**
   * When fromStorage is true, the event is a replay of stored entries. Server-bound receipts and
   * storage sync are skipped, so replaying does not echo back to the server.
   */
  public void handleEvent(@NonNull Event action, boolean fromStorage) {
    final ChatCache sessionManager = ChatCache.getInstance();

    switch (action.getEventName()) {
      case "settings":
        notifySettings((Settings) action);
        break;
      case "session:joined":
        // Pending user data is applied as soon as the session is joined, before messages are
        // rebuilt.
        Crisp.applyPendingUserData();

        // Switch on presence of messages when joined
        final List<Message> messages = sessionManager.getMessages();
        // The welcome message is replaced when it exists alongside other messages, and added
        // otherwise.
        if (!messages.isEmpty() && sessionManager.containsMessage(ClientUtils.WELCOME_MESSAGE_ID)) {
          // Replace the existing welcome message
          final Message welcome = Message.createWelcome(ClientUtils.MIN_DATE);
          if (sessionManager.updateMessage(welcome, false, false)) {
            dispatchMessageChanged(welcome);
          }
        } else {
          // Add the welcome message
          final Message welcome = Message.createWelcome(ClientUtils.MIN_DATE);
          if (sessionManager.addMessage(welcome)) {
            dispatchMessageQueued(welcome);
          }
        }

        // Replay the stored entries as storage events
        final List<Message> storageMessages =
            ((SessionJoined) action).getStorageEntries();
        final List<Long> fingerprintsToUpdate = new ArrayList<>(storageMessages.size());

        // Each stored entry is replayed through handleEvent with fromStorage set. Known
        // fingerprints are treated as updates, outgoing ones as sent, and the rest as received.
        for (Message msg : storageMessages) {
          if (sessionManager.containsMessage(msg.getFingerprint())) {
            handleEvent(MessageUpdated.fromMessage(msg), true);
          } else if (msg.isOutgoing()) {
            handleEvent(MessageSent.fromMessage(msg), true);
          } else {
            handleEvent(MessageReceived.fromMessage(msg), true);
          }
          if (msg.isRead()) {
            fingerprintsToUpdate.add(msg.getFingerprint());
          }
        }

        // Read flags from storage are applied in one batch after the replay, so the messages exist
        // in the cache when they are marked.
        if (sessionManager.updateMessages(fingerprintsToUpdate)) {
          dispatchMessagesRead(fingerprintsToUpdate);
        }

        final List<Message> syncMessages = ((SessionJoined) action).getSyncEntries();
        for (Message message : syncMessages) {
          if (sessionManager.containsMessage(message.getFingerprint())) {
            // Sync entries go through onAction as live events. Unlike stored entries, they trigger
            // receipts and a storage sync.
            onAction(MessageUpdated.fromMessage(message));
          } else {
            onAction(MessageReceived.fromMessage(message));
          }
        }

        // We have user messages
        if (sessionManager.hasUserMessage()) {
          final Message identityPicker = Message.createUserPicker(new Date());
          if (identityPicker != null) {
            // Update the existing identity picker or add a new one
            if (sessionManager.containsMessage(ClientUtils.IDENTITY_PICKER_ID)) {
              if (sessionManager.updateMessage(identityPicker, false, false)) {
                dispatchMessageChanged(identityPicker);
              }
            } else if (sessionManager.addMessage(identityPicker)) {
              dispatchMessageQueued(identityPicker);
            }
          } else {
            // No identity picker needed: remove the existing one
            final Message identityMessage =
                sessionManager.getMessage(ClientUtils.IDENTITY_PICKER_ID);

            if (identityMessage != null
                && sessionManager.deleteMessage(ClientUtils.IDENTITY_PICKER_ID)) {
              dispatchMessageDeleted(identityMessage);
            }
          }
        }

        // The session is announced last, after the welcome message, replayed messages and picker
        // are in place.
        notifySession((SessionJoined) action);
        break;
      case "website:users:available":
        final SessionJoined session = sessionManager.getSession();
        if (session != null) {
          session.setUsersAvailable(((UsersAvailableEvent) action).isAvailable());
          session.setLastAvailable(new Date());
          if (sessionManager.saveSession(session)) {
            notifySession(session);
          }
        }
        break;
      // Handle acknowledgements
      case "message:sent":
        Message confirmedMessage = ((MessageSent) action).toMessage();

        // A stored message is added to the cache first so that confirmMessage can find it.
        if (fromStorage && sessionManager.addMessage(confirmedMessage)) {
          confirmedMessage = sessionManager.getMessage(confirmedMessage.getFingerprint());
          notifyMessageUpdated(confirmedMessage);
        }

        // A null result from confirmMessage means nothing is announced or synced.
        if ((confirmedMessage = sessionManager.confirmMessage(confirmedMessage, true)) != null) {
          dispatchMessageSent(confirmedMessage);
          // Only live events are synced to storage
          if (!fromStorage) {
            CrispSocket.getInstance().sendAction(StorageSyncUpdate.ofMessage(confirmedMessage));
          }
        }
        // Checked after every acknowledgement, so the timer stops once nothing is pending.
        if (this.sessionManager.getPendingMessages().isEmpty()) {
          cancelIdleTimer();
        }
        break;
      case "message:compose:received":
        final ComposeEvent.Action state = ((ComposeEvent) action).getAction();
        switch (state) {
          case START:
            // The typing indicator has a fixed fingerprint, so at most one indicator is shown.

            // Add a typing indicator "message"
            if (!this.sessionManager.containsMessage(ClientUtils.TYPING_INDICATOR_ID)) {
              Message typingIndicator = Message.createTyping();

              if (this.sessionManager.addMessage(typingIndicator)) {
                dispatchMessageQueued(typingIndicator);
              }
            }
            break;
          case STOP:
            Message typingMessage;

            // The indicator is announced as deleted only when it existed and the delete succeeded.
            if (
                (typingMessage =
                    this.sessionManager.getMessage(ClientUtils.TYPING_INDICATOR_ID)) != null
                    && this.sessionManager.deleteMessage(ClientUtils.TYPING_INDICATOR_ID)
            ) {
              // Remove the animated typing indicator
              dispatchMessageDeleted(typingMessage);
            }
            break;
        }
        break;
      case "message:updated":
        final long fingerprint = ((MessageUpdated) action).getFingerprint();
        final Message entryToUpdate = sessionManager.getMessage(fingerprint);

        // Updates for fingerprints that are not in the cache are ignored.
        if (entryToUpdate == null) {
          break;
        }
        // Message in cache is pending, so it is not yet sent
        if (sessionManager.isPendingMessage(fingerprint)) {
          // Confirm message
          final Message updatedMessage = sessionManager.confirmMessage(entryToUpdate, true);

          if (updatedMessage != null) {
            if (!fromStorage) {
              CrispSocket.getInstance().sendAction(new MessageReadReceived(updatedMessage));
              CrispSocket.getInstance()
                  .sendAction(StorageSyncUpdate.ofMessage(updatedMessage));
            }
            dispatchMessageSent(updatedMessage);
          }
          // There are no more messages to be pending
          if (this.sessionManager.getPendingMessages().isEmpty()) {
            cancelIdleTimer();
          }
        } else {
          // Check for equal types on respective holder
          final MessageContent entry = ((MessageUpdated) action).getContent();

          // Check for equal classes on respective received action
          if (Message.MessageType.CLASS_TO_TYPE.get(entry.getClass())
              != entryToUpdate.getType()
          ) {
            break;
          }
          // Update incoming cache message
          entryToUpdate.setContent(entry);

          if (!sessionManager.updateMessage(entryToUpdate, false, false)) {
            break;
          }

          if (!fromStorage) {
            CrispSocket.getInstance().sendAction(new MessageReadReceived(entryToUpdate));
            CrispSocket.getInstance().sendAction(StorageSyncUpdate.ofMessage(entryToUpdate));
          }
          dispatchMessageChanged(entryToUpdate);
        }
        break;
      case "message:acknowledge:read:send":
        final List<Long> fingerprints = ((AcknowledgeReadEvent) action).getFingerprints();

        // Listeners and storage are only told when the cache accepted the read marks.
        if (sessionManager.updateMessages(fingerprints)) {
          dispatchMessagesRead(fingerprints);

          final List<Message> pushMessages = sessionManager.getMessagesByIds(fingerprints);
          // Only the messages found in the cache are synced, in one batch. If none are found,
          // nothing is sent.
          if (!pushMessages.isEmpty()) {
            CrispSocket.getInstance().sendAction(StorageSyncUpdate.ofMessages(pushMessages));
          }
        }
        break;
      case "message:received":
        final Message incomingMessage = ((MessageReceived) action).toMessage();
        final boolean isSpecial = ClientUtils.isSpecialId(incomingMessage);

        // The pending notice goes out before the cache check, so it is sent even when addMessage
        // rejects the message.
        if (!isSpecial && !fromStorage) {
          CrispSocket.getInstance().sendAction(new MessagePending(incomingMessage));
        }

        // Incoming cache message
        if (!sessionManager.addMessage(incomingMessage)) {
          break;
        }

        dispatchMessageQueued(incomingMessage);

        // Avoid sending read events for special messages
        if (!isSpecial && !fromStorage) {
          CrispSocket.getInstance().sendAction(new MessageReadReceived(incomingMessage));
        }

        // Only live events are synced to storage
        if (!fromStorage) {
          CrispSocket.getInstance().sendAction(StorageSyncUpdate.ofMessage(incomingMessage));
        }
        break;
      case "bucket:url:upload:generated":
        dispatchBucketGenerated((BucketGenerated) action);
        break;
      case "media:animation:listed":
        dispatchAnimationList((AnimationListEvent) action);
        break;
      case "helpdesk:article:searched":
        dispatchArticleSearched((ArticleSearchEvent) action);
        break;
      case "helpdesk:article:suggested":
        dispatchArticleSuggested((ArticleSuggested) action);
        break;
    }
  }

  @Override
  public void onError(@NonNull Throwable throwable) {
    // Only an invalid email format is handled here. The storage state is reset and synced, and
    // listeners do not get onError for it. Every other error is forwarded.
    if (throwable instanceof EmailFormatException && EmailFormatException.INVALID_EMAIL_FORMAT
        .equals(throwable.getMessage())) {
      final ChatCache sessionManager = ChatCache.getInstance();
      final SessionJoined session = sessionManager.getSession();
      if (session == null) {
        return;
      }
      session.showEmailInvalidAlert();
      if (sessionManager.saveSession(session)) {
        notifySession(session);
        CrispSocket.getInstance()
            .sendAction(StorageSyncUpdate.ofState(session.getStorageState()));
      }
    } else {
      notifyError(throwable);
    }
  }

  @Override
  public void onConnected() {
    notifyConnected();
  }

  @Override
  public void onDisconnected() {
    notifyDisconnected();
  }

  public final void addListener(@NonNull Listener listener) {
    final ListenerReference<Listener> reference = new ListenerReference<>(listener);

    if (!listeners.contains(reference)) {
      listeners.add(reference);
      final int size = listeners.size();
      Log.d(TAG, "Adding listener. Number of listeners is " + size + '.');
      // The bus subscribes to the socket only when the first listener is added.
      if (size == 1) {
        CrispSocket.getInstance().addListener(this);
      }
    }
  }

  public final void removeListener(@NonNull Listener listener) {
    final ListenerReference<Listener> reference = new ListenerReference<>(listener);
    listeners.remove(reference);

    final int size = listeners.size();
    Log.d(TAG, "Removing listener. Number of listeners is " + size + '.');

    // The bus unsubscribes from the socket once the last listener has been removed.
    if (listeners.isEmpty()) {
      CrispSocket.getInstance().removeListener(this);
    }
  }

  /**
   * Drops references whose listener has been collected. Every broadcast below calls this first.
   * The list is copied on write, so a broadcast walks the listeners as they were when it began.
   */
  private void purgeListeners() {
    listeners.removeIf(reference -> reference.get() == null);
  }

  private void notifyConnected() {
    purgeListeners();
    for (WeakReference<Listener> listener : listeners) {
      listener.get().onConnected();
    }
  }

  private void notifyDisconnected() {
    purgeListeners();
    for (WeakReference<Listener> listener : listeners) {
      listener.get().onDisconnected();
    }
  }

  private void dispatchHelpdeskRequested() {
    purgeListeners();
    for (WeakReference<Listener> listener : listeners) {
      listener.get().onHelpdeskRequested();
    }
  }

  private void refreshListeners() {
    purgeListeners();
    for (WeakReference<Listener> listener : listeners) {
      listener.get().onRefresh();
    }
  }

  private void notifySettings(Settings settings) {
    purgeListeners();
    for (WeakReference<Listener> listener : listeners) {
      listener.get().onSettings(settings);
    }
  }

  private void notifySession(SessionJoined session) {
    purgeListeners();
    for (WeakReference<Listener> listener : listeners) {
      listener.get().onSession(session);
    }
  }

  public final void notifyMessageUpdated(Message message) {
    purgeListeners();
    for (WeakReference<Listener> listener : listeners) {
      listener.get().onMessageUpdated(message);
    }
  }

  private void notifyMessageFailed(Message message) {
    purgeListeners();
    for (WeakReference<Listener> listener : listeners) {
      listener.get().onMessageFailed(message);
    }
  }

  private void dispatchMessageSent(Message message) {
    purgeListeners();
    for (WeakReference<Listener> listener : listeners) {
      listener.get().onMessageSent(message);
    }
  }

  private void dispatchMessageQueued(Message message) {
    purgeListeners();
    for (WeakReference<Listener> listener : listeners) {
      listener.get().onMessageQueued(message);
    }
  }

  private void dispatchMessageChanged(Message message) {
    purgeListeners();
    for (WeakReference<Listener> listener : listeners) {
      listener.get().onMessageChanged(message);
    }
  }

  private void dispatchMessageDeleted(Message message) {
    purgeListeners();
    for (WeakReference<Listener> listener : listeners) {
      listener.get().onMessageDeleted(message);
    }
  }

  private void dispatchMessagesRead(List<Long> fingerprints) {
    purgeListeners();
    for (WeakReference<Listener> listener : listeners) {
      listener.get().onMessagesRead(fingerprints);
    }
  }

  private void dispatchBucketGenerated(BucketGenerated bucketGenerated) {
    purgeListeners();
    for (WeakReference<Listener> listener : listeners) {
      listener.get().onBucketGenerated(bucketGenerated);
    }
  }

  private void dispatchAnimationList(AnimationListEvent animationList) {
    purgeListeners();
    for (WeakReference<Listener> listener : listeners) {
      listener.get().onAnimationListed(animationList);
    }
  }

  private void dispatchArticleSearched(ArticleSearchEvent articleSearchEvent) {
    purgeListeners();
    for (WeakReference<Listener> listener : listeners) {
      listener.get().onArticleSearched(articleSearchEvent);
    }
  }

  private void dispatchArticleSuggested(ArticleSuggested articleSuggested) {
    purgeListeners();
    for (WeakReference<Listener> listener : listeners) {
      listener.get().onArticleSuggested(articleSuggested);
    }
  }

  private void notifyError(Throwable throwable) {
    purgeListeners();
    for (WeakReference<Listener> listener : listeners) {
      listener.get().onError(throwable);
    }
  }

  private void dispatchIdentityRequested(WidgetSettings.IdentityType identityType) {
    purgeListeners();
    for (WeakReference<Listener> listener : listeners) {
      listener.get().onIdentityRequested(identityType);
    }
  }

  private void dispatchTyping(boolean isTyping) {
    purgeListeners();
    for (WeakReference<Listener> listener : listeners) {
      listener.get().onTyping(isTyping);
    }
  }

  private void dispatchChatState(ChatState chatState) {
    purgeListeners();
    for (WeakReference<Listener> listener : listeners) {
      listener.get().onChatState(chatState);
    }
  }

  private void dispatchLink(Link link) {
    purgeListeners();
    for (WeakReference<Listener> listener : listeners) {
      listener.get().onLink(link);
    }
  }

  private void dispatchFile(@NonNull File file) {
    purgeListeners();
    for (WeakReference<Listener> listener : listeners) {
      listener.get().onFile(file);
    }
  }

}
