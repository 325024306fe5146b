package im.crisp.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.data.Company;
import im.crisp.client.data.SessionEvent;
import im.crisp.client.internal.cache.ChatCache;
import im.crisp.client.internal.cache.ImageCache;
import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.bus.CrispSocket;
import im.crisp.client.internal.data.model.Settings;
import im.crisp.client.internal.utils.InputValidator;
import im.crisp.client.internal.utils.ResourceManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * An utility class which encapsulates public methods you can use to
 * set and retrieve parameters related to the {@link ChatActivity}'s behavior.
 *
 * <p>
 * To start, you have to set your website's id by
 * {@linkplain #configure(Context, String) configuring}.
 */
public final class Crisp {

  public static final String TAG = "Crisp";
  public static final boolean ENABLE_LOGGING = false;
  public static final boolean ENABLE_NETWORK_DEBUG = false;
  public static final boolean ENABLE_TRACING = false;

  /**
   * Deferral works in two opposite directions. Website id, token and reset are held while the
   * socket is available and applied on release. User and session data are held while it is not
   * available and sent by applyPendingUserData().
   */
  private static String pendingWebsiteId;
  private static String pendingTokenId;
  private static boolean pendingSessionReset;
  private static String pendingUserAvatar;
  private static Company pendingUserCompany;
  private static String pendingUserEmail;
  private static String pendingUserNickname;
  private static String pendingUserPhone;
  /**
   * Each key keeps only its last value until flushed or reset.
   */
  private static final HashMap<String, Boolean> sessionBooleans = new HashMap<>();
  private static final HashMap<String, Integer> sessionIntegers = new HashMap<>();
  private static final HashMap<String, String> sessionStrings = new HashMap<>();
  /**
   * Events keep call order, and duplicates are kept.
   */
  private static final ArrayList<SessionEvent> sessionEvents = new ArrayList<>();
  private static String pendingSessionSegment;

  private static String websiteId;
  private static Context appContext;

  // region Public methods

  /**
   * Configures your website's id for interals of Crisp SDK.
   *
   * <p>
   * While the chat is available, the website id is stored and applied once
   * the chat is released.
   *
   * @param context   A context to read the cached settings and reset the
   *                  session
   * @param websiteId A websiteId
   */
  public static void configure(@NonNull Context context, @NonNull String websiteId) {
    // Changing the website under an open chat is deferred until releaseResources().
    if (CrispSocket.isAvailable()) {
      Crisp.pendingWebsiteId = websiteId;

      return;
    }

    // After a process restart the id comes from cached settings. Relaunching with the same id then
    // counts as unchanged, and the cached session is kept.
    if (Crisp.websiteId == null) {
      final Settings settings = ChatCache.getInstance(context).getSettings();

      Crisp.websiteId = settings != null ? settings.getKey() : null;
    }

    // With no earlier id known, for example a first run with an empty cache, the id counts as
    // changed and the session is reset below.
    final boolean isWebsiteIdChanged = Crisp.websiteId == null || !Crisp.websiteId.equals(websiteId);

    // The id is assigned before the pending token is applied, so setTokenID() does not defer it
    // again for lack of a website id.
    Crisp.websiteId = websiteId;

    CrispSocket.getInstance(isWebsiteIdChanged);

    if (pendingTokenId != null) {
      setTokenID(pendingTokenId);

      pendingTokenId = null;
    }

    // A reset is done here when the id changes, so a reset queued earlier is dropped and not
    // repeated on release.
    if (isWebsiteIdChanged) {
      resetChatSession(context);

      pendingSessionReset = false;
    }
  }

  /**
   * Sets the token identifier of the session.
   *
   * @param tokenId A string that identifies the session, or {@code null}
   */
  public static void setTokenID(@Nullable String tokenId) {
    // token is saved for delayed processing
    if (CrispSocket.isAvailable() || websiteId == null) {
      Crisp.pendingTokenId = tokenId;

      return;
    }

    final CrispSocket crispSocket = CrispSocket.getInstance();

    crispSocket.setWebsiteToken(tokenId);
  }

  /**
   * Resets an existing chat session and its data.
   *
   * <p>
   * The configured website id is kept.
   *
   * @param context A context to get cache manager instances
   */
  public static void resetChatSession(@NonNull Context context) {
    // The reset is deferred until release while the socket is available.
    if (CrispSocket.isAvailable()) {

      pendingSessionReset = true;

      return;
    }

    final ChatCache chatCache = ChatCache.getInstance(context);
    final ImageCache imageCache = ImageCache.getInstance(context);

    chatCache.clearSession();

    imageCache.removeWebsiteAvatar();

    // Pending user data and queued session data belong to the old session and are discarded with
    // it.
    pendingUserAvatar = null;
    pendingUserCompany = null;
    pendingUserEmail = null;
    pendingUserNickname = null;
    pendingUserPhone = null;

    sessionBooleans.clear();
    sessionIntegers.clear();
    sessionStrings.clear();
    sessionEvents.clear();

    pendingSessionSegment = null;
  }

  /**
   * Sets data that are bound to the current chat session.
   *
   * <p>
   * These data are attached
   * to the user's session using any possible valid value of type
   * {@code boolean}.
   *
   * @param key   A key to bind session values to the user's chat session
   * @param value A boolean data associated to the specified {@code key}
   */
  public static void setSessionBool(@NonNull String key, boolean value) {
    if (CrispSocket.isAvailable()) {
      CrispBus.getInstance().sendBooleanAttribute(key, value);

      return;
    }

    sessionBooleans.put(key, value);
  }

  /**
   * Sets data that are bound to the current chat session.
   *
   * <p>
   * These data are attached
   * to the user's session using any possible valid value of type
   * {@code int}.
   *
   * @param key   A key to bind session values to the user's chat session
   * @param value An integer data associated to the specified {@code key}
   */
  public static void setSessionInt(@NonNull String key, int value) {
    if (CrispSocket.isAvailable()) {
      CrispBus.getInstance().sendIntAttribute(key, value);

      return;
    }

    sessionIntegers.put(key, value);
  }

  /**
   * Sets data that are bound to the current chat session.
   *
   * <p>
   * These data are attached
   * to the user's session using any possible valid value of type
   * {@code String}.
   *
   * @param key   A key to bind session values to the user's chat session
   * @param value A string data associated to the specified {@code key}
   */
  public static void setSessionString(@NonNull String key, @NonNull String value) {
    if (CrispSocket.isAvailable()) {
      CrispBus.getInstance().sendStringAttribute(key, value);

      return;
    }

    sessionStrings.put(key, value);
  }

  /**
   * Sets a current segment associated to the visitor session.
   *
   * @param sessionSegment A new {@code String} segment to associate to the
   *                       session
   */
  public static void setSessionSegment(@NonNull String sessionSegment) {
    if (CrispSocket.isAvailable()) {
      final boolean notified = CrispBus.getInstance().sendSegments(
          new ArrayList<>(Collections.singleton(sessionSegment)));

      if (notified)
        pendingSessionSegment = null;
    } else
      pendingSessionSegment = sessionSegment;
  }

  /**
   * Push new events to the current chat session.
   *
   * <p>
   * For a structured and detailed event description, see
   * {@link SessionEvent}.
   *
   * @param sessionEvent A new session event to associate to the session
   */
  public static void pushSessionEvent(@NonNull SessionEvent sessionEvent) {
    if (CrispSocket.isAvailable()) {
      CrispBus.getInstance().sendSessionEvents(new ArrayList<>(Collections.singleton(sessionEvent)));

      return;
    }

    sessionEvents.add(sessionEvent);
  }

  /**
   * Defines a session avatar for the current chat session.
   *
   * @param avatarURL A publicly accessible {@link String} URL of the image
   * @return {@code true} if the {@code avatarURL} is a valid URL,
   *         {@code false} otherwise
   */
  public static boolean setUserAvatar(@NonNull String avatarURL) {
    // An invalid URL returns false and leaves any earlier pending avatar unchanged.
    final URL url = InputValidator.toUrl(avatarURL);

    if (url == null)
      return false;

    if (!CrispSocket.isAvailable()) {
      pendingUserAvatar = avatarURL;
    } else {
      final boolean notified = CrispBus.getInstance().sendAvatar(url);

      // The pending value is cleared only on a successful send. Otherwise it stays for the next
      // applyPendingUserData().
      if (notified)
        pendingUserAvatar = null;
    }

    return true;
  }

  /**
   * Sets users' {@linkplain Company company} for the current chat session.
   *
   * @param company A new {@link Company} to associate with the chat session
   */
  public static void setUserCompany(@NonNull Company company) {
    if (!CrispSocket.isAvailable()) {
      pendingUserCompany = company;
    } else {
      final boolean notified = CrispBus.getInstance().sendCompany(company);

      if (notified)
        pendingUserCompany = null;
    }
  }

  /**
   * Sets the user's email for the current chat session.
   *
   * @param email A new {@link String} email to associate with the chat
   *              session
   * @return {@code true} if the {@code email} is valid, {@code false} otherwise
   */
  public static boolean setUserEmail(@NonNull String email) {
    // An invalid email is neither stored nor sent.
    if (!InputValidator.isEmail(email))
      return false;

    if (!CrispSocket.isAvailable()) {
      pendingUserEmail = email;
    } else {
      final boolean notified = CrispBus.getInstance().sendEmail(email);

      if (notified)
        pendingUserEmail = null;
    }

    return true;
  }

  /**
   * Sets the user's nickname for the current chat session.
   *
   * @param nickname A new {@link String} user's name to associate with the chat
   *                 session
   */
  public static void setUserNickname(@NonNull String nickname) {
    if (!CrispSocket.isAvailable()) {
      pendingUserNickname = nickname;
    } else {
      final boolean notified = CrispBus.getInstance().sendNickname(nickname);

      if (notified)
        pendingUserNickname = null;
    }
  }

  /**
   * Sets the user's phone number for the current chat session.
   *
   * @param phone A new phone number {@link String}
   *              to associate with the chat session
   * @return {@code true} if the {@code phone} is valid, {@code false} otherwise
   */
  public static boolean setUserPhone(@NonNull String phone) {
    // An invalid phone is neither stored nor sent.
    if (!InputValidator.isPhone(phone))
      return false;

    if (!CrispSocket.isAvailable()) {
      Crisp.pendingUserPhone = phone;

    } else {
      final boolean notified = CrispBus.getInstance().sendPhone(phone);

      if (notified) {
        Crisp.pendingUserPhone = null;
      }
    }

    return true;
  }

  // endregion Public methods

  // region Internal mechanisms

  @Nullable
  public static String getWebsiteId() {
    return websiteId;
  }

  /**
   * The context is set in ChatActivity.onCreate and cleared at the end of releaseResources(). It
   * is null outside that span.
   */
  static void setContext(@Nullable Context context) {
    appContext = context;
  }

  @Nullable
  public static Context getContext() {
    return appContext;
  }

  private static void flushSessionAttributes() {
    final CrispBus crispBus = CrispBus.getInstance();
    // All three maps go in one call and are cleared only if that call succeeds. On failure they
    // stay for a retry.
    final boolean success = crispBus.sendAttributes(sessionBooleans, sessionIntegers, sessionStrings);

    if (success) {
      sessionBooleans.clear();
      sessionIntegers.clear();
      sessionStrings.clear();
    }
  }

  private static void flushSessionEvents() {
    final CrispBus crispBus = CrispBus.getInstance();

    crispBus.sendSessionEvents(sessionEvents);
    sessionEvents.clear();
  }

  /**
   * Sends all user and session data that was stored while the chat was not
   * available.
   */
  public static void applyPendingUserData() {
    if (pendingUserAvatar != null)
      setUserAvatar(pendingUserAvatar);

    if (pendingUserCompany != null)
      setUserCompany(pendingUserCompany);

    if (pendingUserEmail != null)
      setUserEmail(pendingUserEmail);

    if (pendingUserNickname != null)
      setUserNickname(pendingUserNickname);

    if (pendingUserPhone != null)
      setUserPhone(pendingUserPhone);

    if (!sessionBooleans.isEmpty() || !sessionIntegers.isEmpty() || !sessionStrings.isEmpty())
      flushSessionAttributes();

    if (!sessionEvents.isEmpty())
      flushSessionEvents();

    if (pendingSessionSegment != null)
      setSessionSegment(pendingSessionSegment);
  }

  /**
   * Releases internal resources, allocated during lifetime of
   * {@linkplain ChatActivity}, and applies the deferred configuration calls.
   */
  static void releaseResources() {
    final ResourceManager resourceManager = ResourceManager.getInstance();

    // Resources are released before the deferred calls run, because those calls branch on socket
    // availability.
    resourceManager.release();

    // The website id is applied before the token and the reset. The token then binds to the new
    // site, and a changed id already resets the session.
    if (pendingWebsiteId != null) {
      configure(appContext, pendingWebsiteId);

      pendingWebsiteId = null;
    }

    if (pendingTokenId != null) {
      setTokenID(pendingTokenId);

      pendingTokenId = null;
    }

    if (pendingSessionReset) {
      resetChatSession(appContext);

      pendingSessionReset = false;
    }

    // This must stay last, since the deferred calls above still use appContext.
    setContext(null);
  }

  // endregion Internal mechanisms

  public static void runOnMainThread(Runnable runnable) {
    // Handler.post always queues, so the runnable runs later even when called from the main
    // thread.
    new Handler(Looper.getMainLooper()).post(runnable);
  }
}
