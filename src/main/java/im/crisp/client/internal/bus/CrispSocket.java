/*
 * Keeps one shared Socket.IO connection to the chat relay and fans its events out to listeners
 * held through weak references. A caller gets the singleton from getInstance, sets the website
 * token and adds a listener. The first listener triggers connect(), which fetches and caches
 * settings over REST before opening the socket, all under a 15-second initialization timeout. On
 * connect, a cached session id is joined or else a new session is created. On session:joined the
 * timeout is cleared, the heartbeat starts and actions queued while offline are sent; incoming
 * named events are parsed into models, routed by dispatchAction and handed to the listeners, and
 * removing the last listener disconnects.
 */
package im.crisp.client.internal.bus;

import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.Crisp;
import im.crisp.client.internal.data.BaseModel;
import im.crisp.client.internal.data.Event;
import im.crisp.client.internal.data.OutboundAction;
import im.crisp.client.internal.data.model.AcknowledgeReadEvent;
import im.crisp.client.internal.data.model.AnimationListEvent;
import im.crisp.client.internal.data.model.ArticleSearchEvent;
import im.crisp.client.internal.data.model.ArticleSuggested;
import im.crisp.client.internal.data.model.BucketGenerated;
import im.crisp.client.internal.data.model.ComposeEvent;
import im.crisp.client.internal.data.model.MessageReceived;
import im.crisp.client.internal.data.model.MessageSent;
import im.crisp.client.internal.data.model.MessageUpdated;
import im.crisp.client.internal.data.model.SessionCreated;
import im.crisp.client.internal.data.model.SessionError;
import im.crisp.client.internal.data.model.SessionJoined;
import im.crisp.client.internal.data.model.Settings;
import im.crisp.client.internal.data.model.StorageSyncUpdate;
import im.crisp.client.internal.data.model.UsersAvailableEvent;
import im.crisp.client.internal.model.packet.HeartbeatEvent;
import im.crisp.client.internal.model.packet.SessionCreate;
import im.crisp.client.internal.model.packet.SessionJoin;
import im.crisp.client.internal.net.client.NetworkHelper;
import im.crisp.client.internal.net.client.settings.SettingsRest;
import im.crisp.client.internal.cache.ChatCache;
import im.crisp.client.internal.error.EmailFormatException;
import im.crisp.client.internal.error.InitializationException;
import im.crisp.client.internal.error.ServerException;
import im.crisp.client.internal.utils.ListenerReference;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.TlsVersion;

import org.json.JSONObject;

public final class CrispSocket {

    /**
     * Used as both the first delay and the repeat period of the heartbeat: 210,000 ms is 3.5
     * minutes between beats.
     */
    public static final int HEARTBEAT_INTERVAL_MS = 210_000;
    public static final int INACTIVITY_TIMEOUT_MS = 300_000;
    private static final String LOG_TAG = "CrispSocket";
    private static final String RELAY_URL = "https://client.relay.crisp.chat";
    /**
     * Socket.IO reconnection backoff starts at 10 seconds and grows to at most 30 seconds between
     * attempts.
     */
    private static final long RECONNECT_DELAY_MS = 10_000L;
    private static final long RECONNECT_DELAY_MAX_MS = 30_000L;
    private static final long CONNECT_TIMEOUT_MS = 15_000L;
    /**
     * One deadline covers the whole sequence from settings fetch through socket connect to session
     * join, not each step separately.
     */
    private static final long INIT_TIMEOUT_MS = 15_000L;

    /**
     * Replaced only through getInstance(true); every other caller shares this object.
     */
    private static CrispSocket instance;
    private final Socket socket;
    /**
     * The notify methods iterate these as WeakReference, so a listener that is garbage-collected
     * drops out without being removed. Copy-on-write lets a notification loop run while callbacks
     * add or remove listeners.
     */
    private final List<ListenerReference<CrispSocketListener>> listeners = new CopyOnWriteArrayList<>();
    /**
     * Each java.util.Timer runs its tasks on its own background thread, so the timeout and
     * heartbeat tasks fire off the caller's thread and can be cancelled independently.
     */
    private final Timer initTimer = new Timer();
    private final Timer heartbeatTimer = new Timer();

    /**
     * Read only when a SessionCreate is built, on connect without a cached session or after an
     * invalid-session error, so setting it later affects only later creations; it may be null.
     */
    private String websiteToken;
    /**
     * Once non-null, connect() skips the REST fetch and opens the socket directly; it is kept
     * across disconnects.
     */
    private Settings settings;
    /**
     * Cleared on every disconnect and on an invalid session, so a late listener is only replayed a
     * session that is currently live.
     */
    private SessionJoined joinedSession;
    /**
     * Non-null means initialization is still in progress; handleError uses this to decide whether
     * to wrap an error as InitializationException and disconnect.
     */
    private TimerTask initTimeoutTask;
    private TimerTask heartbeatTask;

    /**
     * Actions sent while the socket is down; they are replayed in order only after the next
     * session:joined.
     */
    private ArrayList<OutboundAction> pendingActions = new ArrayList<>();

    @NonNull
    public static CrispSocket getInstance() {
        return getInstance(false);
    }

    @NonNull
    public static CrispSocket getInstance(boolean isForceNew) {
        if (CrispSocket.instance == null || isForceNew) {
            try {
                // A forced replacement disconnects the old socket before building a new one;
                // listeners of the old instance are not carried over.
                if (CrispSocket.instance != null) {
                    CrispSocket.instance.disconnect();
                    CrispSocket.instance = null;
                }
                CrispSocket.instance = new CrispSocket();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
        return CrispSocket.instance;
    }

    private CrispSocket() throws URISyntaxException {
        initialize();

        final IO.Options ioOpt = new IO.Options();
        ioOpt.reconnectionDelay = RECONNECT_DELAY_MS;
        ioOpt.reconnectionDelayMax = RECONNECT_DELAY_MAX_MS;
        ioOpt.timeout = CONNECT_TIMEOUT_MS;
        // WebSocket only, with no long-polling fallback.
        ioOpt.transports = new String[] { "websocket" };
        // The website id forms the Socket.IO path, so each website gets its own path on the relay:
        // an id "abc" gives "/abc".
        ioOpt.path = "/" + Crisp.getWebsiteId();
        if (Build.VERSION.SDK_INT < 21) {
            // Older Android versions get a dedicated OkHttp client with an explicit TLS configuration
            OkHttpClient okHttpClient = createOkHttpClient();
            // These calls set process-wide defaults in IO, so they also apply to any later
            // IO.socket call, not only this one.
            IO.setDefaultOkHttpWebSocketFactory(okHttpClient);
            IO.setDefaultOkHttpCallFactory(okHttpClient);
            // set as an option
            ioOpt.callFactory = okHttpClient;
            ioOpt.webSocketFactory = okHttpClient;
        }
        // Builds the socket without connecting it; nothing is opened until connect() is reached
        // from addListener.
        socket = IO.socket(NetworkHelper.getServerUrl(RELAY_URL), ioOpt);

        // Handlers are bound once, before any connect, so no event from the first connection can
        // be missed.
        registerSocketHandlers();
    }

    private OkHttpClient createOkHttpClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // A single spec based on modern TLS, widened to TLS 1.2, 1.1 and 1.0 with all cipher
        // suites; no cleartext spec is included.
        builder.connectionSpecs(Collections.singletonList(
                new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                        .tlsVersions(TlsVersion.TLS_1_2, TlsVersion.TLS_1_1, TlsVersion.TLS_1_0)
                        .allEnabledCipherSuites()
                        .build()
        ));
        return builder.build();
    }

    public final void setWebsiteToken(@Nullable final String websiteToken) {
        this.websiteToken = websiteToken;
    }

    public static boolean isAvailable() {
        // False when no instance has been built yet, without creating one as getInstance would.
        return CrispSocket.instance != null && CrispSocket.instance.isConnected();
    }

    public final boolean isConnected() {
        return this.socket != null && this.socket.connected();
    }

    /**
     * Duplicates are detected through ListenerReference equality. A late listener first receives
     * the cached settings and joined session. Only the first listener starts connecting; a later
     * one gets onConnected at once when the socket is connected, else with the others on connect.
     */
    public final void addListener(@NonNull final CrispSocketListener listener) {
        ListenerReference<CrispSocketListener> listenerRef = new ListenerReference<>(listener);
        if (this.listeners.contains(listenerRef)) {
            return;
        }

        this.listeners.add(listenerRef);
        int listenersCount = this.listeners.size();
        Log.d(LOG_TAG, "Adding listener. Number of listeners is " + listenersCount + '.');

        if (this.settings != null) {
            listener.onAction(this.settings);
        }
        if (this.joinedSession != null) {
            listener.onAction(this.joinedSession);
        }

        // The count is read after adding, so a listener added after the list had emptied sees 1
        // again and reconnects.
        if (listenersCount == 1) {
            connect();
        } else if (isConnected()) {
            listener.onConnected();
        }
    }

    public final void removeListener(@NonNull final CrispSocketListener listener) {
        ListenerReference<CrispSocketListener> listenerRef = new ListenerReference<>(listener);
        this.listeners.remove(listenerRef);
        Log.d(LOG_TAG, "Removing listener. Number of listeners is " + this.listeners.size() + '.');

        // Runs even when the removed listener was absent, so removing from an already empty list
        // calls disconnect again.
        if (this.listeners.isEmpty()) {
            // Settings and pending actions survive this, so the next connect skips the settings
            // fetch and later replays the queue.
            disconnect();
        }
    }

    /**
     * Being connected is enough to emit directly, even before a session is joined; only a
     * disconnected socket queues the action.
     */
    public final void sendAction(final OutboundAction action) {
        if (isConnected()) {
            final String eventName = action.getEventName();
            final JSONObject json = action.toJsonObject();

            logSentAction(action);
            this.socket.emit(eventName, json);
        } else {
            this.pendingActions.add(action);
        }
    }

    private void flushPendingActions() {
        // Snapshot and clear before resending, because sendAction adds the action back to the live
        // list if the socket has dropped meanwhile; iterating the live list would then change it
        // while it is iterated.
        ArrayList<OutboundAction> pendingActions = new ArrayList<>(this.pendingActions);

        this.pendingActions.clear();
        for (final OutboundAction action : pendingActions) {
            sendAction(action);
        }
    }

    /**
     * Runs in two passes when settings are missing: the first fetches them and, on success, calls
     * connect again, and the second opens the socket. startInitTimeout keeps the first deadline,
     * so both passes share one 15-second window.
     */
    private void connect() {
        startInitTimeout();

        if (this.settings == null) {
            SettingsRest.fetchSettings(new SettingsRest.SettingsCallback() {

                @Override
                public void onLoaded(final Settings settings) {
                    ChatCache cache = ChatCache.getInstance();

                    // Settings are held and sent to listeners only when caching succeeds.
                    if (cache.saveSettings(settings)) {
                        CrispSocket.this.settings = settings;
                        notifyAction(settings);
                        CrispSocket.this.connect();
                    } else {
                        // Without held settings, connect() would only fetch them again, endlessly.
                        handleError(new IOException("The settings could not be cached."));
                    }
                }

                @Override
                public void onError(Throwable error) {
                    // While the init timeout is pending, handleError turns this into an
                    // InitializationException and disconnects.
                    handleError(error);
                }
            });
        } else {
            Log.d(LOG_TAG, "Connecting…");
            this.socket.connect();
        }
    }

    private void disconnect() {
        Log.d(LOG_TAG, "Disconnecting…");
        cancelInitTimeout();
        // The joined session and heartbeat are reset by the socket's disconnect event handler, not
        // by this method.
        this.socket.disconnect();
    }

    private void startInitTimeout() {
        // Repeated calls keep the first deadline rather than restarting it.
        if (this.initTimeoutTask == null) {
            Log.d(LOG_TAG, "Starting chat initialization timeout of 15 seconds.");

            this.initTimeoutTask = new TimerTask() {

                @Override
                public void run() {
                    Log.i(LOG_TAG, "Chat initialization timeout has been exceeded.");
                    // disconnect() cancels and nulls initTimeoutTask first, so handleError then
                    // takes its else branch and passes this exception to listeners unchanged; its
                    // retry calls connect, which starts a new deadline.
                    disconnect();
                    handleError(new InitializationException(() -> CrispSocket.this.connect()));
                }
            };
            this.initTimer.schedule(this.initTimeoutTask, INIT_TIMEOUT_MS);
        }
    }

    private void cancelInitTimeout() {
        if (this.initTimeoutTask != null) {
            Log.d(LOG_TAG, "Clearing chat initialization timeout.");
            this.initTimeoutTask.cancel();
            // Nulling lets the next startInitTimeout schedule a fresh task on the same Timer.
            this.initTimeoutTask = null;
        }
    }

    private void startHeartbeat() {
        if (this.heartbeatTask == null) {
            Log.d(LOG_TAG, "Scheduling heartbeat timer…");
            this.heartbeatTask = new TimerTask() {

                @Override
                public void run() {
                    sendAction(new HeartbeatEvent());
                }
            };
            // The first beat goes 210 seconds after the join, then every 210 seconds, on the
            // heartbeat timer thread.
            this.heartbeatTimer.schedule(this.heartbeatTask, HEARTBEAT_INTERVAL_MS, HEARTBEAT_INTERVAL_MS);
        }
    }

    private void stopHeartbeat() {
        if (this.heartbeatTask != null) {
            Log.d(LOG_TAG, "Invalidating heartbeat timer…");
            this.heartbeatTask.cancel();
            // Nulling lets startHeartbeat schedule again on the next join.
            this.heartbeatTask = null;
        }
    }

    /**
     * Also bound to "reconnect", so each reconnection notifies listeners again and rejoins or
     * recreates the session.
     */
    private void onSocketConnected() {
        Log.d(LOG_TAG, "Connected to WebSocket.");
        notifyConnected();

        OutboundAction session;
        String sessionId = null;

        Log.d(LOG_TAG, "SESSION CACHE - WEBSOCKET CONNECT");

        // The session is taken from the cache, not from joinedSession, which is null after any
        // disconnect.
        SessionJoined cachedSession = ChatCache.getInstance().getSession();
        if (cachedSession != null) {
            sessionId = cachedSession.getSessionId();
        }

        // A cached session whose id is null also leads to creating a new session.
        if (sessionId != null) {
            Log.d(LOG_TAG, "Found saved session.");

            session = new SessionJoin(sessionId);
        } else {
            session = new SessionCreate(CrispSocket.this.websiteToken);
        }

        // The socket is connected here, so this is emitted at once rather than queued.
        sendAction(session);
    }

    private void onSocketDisconnected() {
        Log.i(LOG_TAG, "Disconnected from WebSocket.");
        // Pending actions are kept for the next join; the heartbeat stops so nothing is sent while
        // offline.
        this.joinedSession = null;
        stopHeartbeat();
        notifyDisconnected();
    }

    /**
     * args come from Socket.IO error events, or hold one error message string when called from
     * dispatchAction.
     */
    private void handleSocketError(String name, Object ...args) {
        logSocketError(name, args);

        if (args.length > 0) {
            // An invalid session drops the cached session and, only if clearing succeeds, creates
            // a new one; its session:created reply then leads to a join.
            if (ServerException.INVALID_SESSION.equals(args[0])) {
                ChatCache cache = ChatCache.getInstance();

                if (cache.clearSession()) {
                    this.joinedSession = null;

                    OutboundAction session = new SessionCreate(this.websiteToken);
                    sendAction(session);
                }
            } else if (EmailFormatException.INVALID_EMAIL_FORMAT.equals(args[0])) {
                notifyError(new EmailFormatException(EmailFormatException.INVALID_EMAIL_FORMAT));
            }
        }
    }

    /**
     * The choice rests on whether initialization is pending. Before session:joined, the socket is
     * disconnected, which cancels the timeout, and listeners get an InitializationException whose
     * retry calls connect. After the join, the error is passed on as it is.
     */
    private void handleError(Throwable error) {
        logError(error);

        if (this.initTimeoutTask != null) {
            disconnect();
            notifyError(new InitializationException(() -> {
                CrispSocket.this.connect();
            }));
        } else {
            notifyError(error);
        }
    }

    private void dispatchAction(final Event action) {
        // Handle socket error
        String errorMessage = action.getErrorMessage();
        // Any event carrying an error message goes to handleSocketError and never reaches its
        // typed handler. session:error has no case below, so it takes effect only through its
        // error message.
        if (errorMessage != null) {
            handleSocketError(action.getEventName(), errorMessage);
            return;
        }

        // Each cast matches the model class built for that event name in registerSocketHandlers.
        switch (action.getEventName()) {
            case "session:created":
                onSessionCreated((SessionCreated) action);
                break;
            case "session:joined":
                onSessionJoined((SessionJoined) action);
                break;
            case "website:users:available":
                onWebsiteUsersAvailable((UsersAvailableEvent) action);
                break;
            case "storage:sync:update":
                onStorageSyncUpdate((StorageSyncUpdate) action);
                break;
            case "message:compose:received":
                onMessageComposeReceived((ComposeEvent) action);
                break;
            case "message:sent":
                onMessageSent((MessageSent) action);
                break;
            case "message:updated":
                onMessageUpdated((MessageUpdated) action);
                break;
            case "message:acknowledge:read:send":
                onMessageAcknowledgeRead((AcknowledgeReadEvent) action);
                break;
            case "message:received":
                onMessageReceived((MessageReceived) action);
                break;
            case "bucket:url:upload:generated":
                onBucketGenerated((BucketGenerated) action);
                break;
            case "media:animation:listed":
                onMediaAnimationsListed((AnimationListEvent) action);
                break;
            case "helpdesk:article:searched":
                onHelpdeskArticleSearched((ArticleSearchEvent) action);
                break;
            case "helpdesk:article:suggested":
                onHelpdeskArticleSuggested((ArticleSuggested) action);
                break;
        }
    }

    private void onSessionCreated(SessionCreated event) {
        logReceivedAction(event);

        final String sessionId = event.getSessionId();
        // A created session is joined at once; the join reply is what completes initialization.
        final OutboundAction action = new SessionJoin(sessionId);

        sendAction(action);
    }

    private void onSessionJoined(SessionJoined event) {
        // Cancelled first, so errors from this point on reach listeners as they are rather than as
        // InitializationException.
        cancelInitTimeout();

        ChatCache cache = ChatCache.getInstance();
        // When caching fails, joinedSession stays unset, yet the heartbeat still starts and
        // listeners are still notified.
        if (cache.saveSession(event)) {
            // Only keep the session once it has been cached
            this.joinedSession = event;
        }

        startHeartbeat();
        logReceivedAction(event);
        notifyAction(event);

        // Flushed last, so queued actions go out after listeners have seen the session.
        flushPendingActions();
    }

    private void onWebsiteUsersAvailable(UsersAvailableEvent event) {
        logReceivedAction(event);
        notifyAction(event);
    }

    private void onStorageSyncUpdate(StorageSyncUpdate event) {
        // Logged only; storage updates are not forwarded to listeners.
        logReceivedAction(event);
    }

    private void onMessageAcknowledgeRead(AcknowledgeReadEvent event) {
        logReceivedAction(event);
        notifyAction(event);
    }

    private void onMessageReceived(MessageReceived event) {
        logReceivedAction(event);
        notifyAction(event);
    }

    private void onMessageSent(MessageSent event) {
        logReceivedAction(event);
        notifyAction(event);
    }

    private void onMessageUpdated(MessageUpdated event) {
        logReceivedAction(event);
        notifyAction(event);
    }

    private void onBucketGenerated(BucketGenerated event) {
        logReceivedAction(event);
        notifyAction(event);
    }

    private void onMessageComposeReceived(ComposeEvent event) {
        logReceivedAction(event);
        notifyAction(event);
    }

    private void onMediaAnimationsListed(AnimationListEvent event) {
        logReceivedAction(event);
        notifyAction(event);
    }

    private void onHelpdeskArticleSearched(ArticleSearchEvent event) {
        logReceivedAction(event);
        notifyAction(event);
    }

    private void onHelpdeskArticleSuggested(ArticleSuggested event) {
        logReceivedAction(event);
        notifyAction(event);
    }

    private void registerSocketHandlers() {
        this.socket
            .on("connect", os -> onSocketConnected())
            .on("connect_error", os -> {
                handleSocketError("connect_error", os);
            })
            .on("connect_timeout", os -> {
                handleSocketError("connect_timeout", os);
            })
            .on("disconnect", os -> onSocketDisconnected())

            .on("reconnect", os -> onSocketConnected())
            .on("reconnect_error", os -> {
                handleSocketError("reconnect_error", os);
            })
            .on("reconnect_failed", os -> {
                handleSocketError("reconnect_failed", os);
            })

            .on("error", os -> {
                handleSocketError("error", os);
            })

            // Crisp events
            .on("session:created", os -> {
                if (os.length > 0) {
                    // A null result means the payload could not be read into the model, and the
                    // event is dropped.
                    SessionCreated action = BaseModel.fromJsonObject((JSONObject) os[0], SessionCreated.class);
                    if (action != null) {
                        dispatchAction(action);
                    }
                }
            }).on("session:joined", os -> {
                if (os.length > 0) {
                    SessionJoined action = BaseModel.fromJsonObject((JSONObject) os[0], SessionJoined.class);
                    if (action != null) {
                        dispatchAction(action);
                    }
                }
            }).on("session:error", os -> {
                if (os.length > 0) {
                    SessionError action = BaseModel.fromJsonObject((JSONObject) os[0], SessionError.class);
                    if (action != null) {
                        dispatchAction(action);
                    }
                }
            }).on("website:users:available", os -> {
                /* website:users:available */
                if (os.length > 0 && os[0] instanceof Boolean) {
                    UsersAvailableEvent action = new UsersAvailableEvent((Boolean) os[0]);
                    dispatchAction(action);
                }
            }).on("storage:sync:update", os -> {
                if (os.length > 0) {
                    StorageSyncUpdate action = BaseModel.fromJsonObject((JSONObject) os[0], StorageSyncUpdate.class);
                    if (action != null) {
                        dispatchAction(action);
                    }
                }
            }).on("message:compose:received", os -> {
                if (os.length > 0) {
                    ComposeEvent action = BaseModel.fromJsonObject((JSONObject) os[0], ComposeEvent.class);
                    if (action != null) {
                        dispatchAction(action);
                    }
                }
            }).on("message:sent", os -> {
                if (os.length > 0) {
                    MessageSent action = BaseModel.fromJsonObject((JSONObject) os[0], MessageSent.class);
                    if (action != null) {
                        dispatchAction(action);
                    }
                }
            }).on("message:updated", os -> {
                if (os.length > 0) {
                    MessageUpdated action = BaseModel.fromJsonObject((JSONObject) os[0], MessageUpdated.class);
                    if (action != null) {
                        dispatchAction(action);
                    }
                }
            }).on("message:acknowledge:read:send", os -> {
                if (os.length > 0) {
                    AcknowledgeReadEvent action = BaseModel.fromJsonObject((JSONObject) os[0], AcknowledgeReadEvent.class);
                    if (action != null) {
                        dispatchAction(action);
                    }
                }
            }).on("message:received", os -> {
                if (os.length > 0) {
                    MessageReceived action = BaseModel.fromJsonObject((JSONObject) os[0], MessageReceived.class);
                    if (action != null) {
                        dispatchAction(action);
                    }
                }
            }).on("bucket:url:upload:generated", os -> {
                if (os.length > 0) {
                    BucketGenerated action = BaseModel.fromJsonObject((JSONObject) os[0], BucketGenerated.class);
                    if (action != null) {
                        dispatchAction(action);
                    }
                }
            }).on("media:animation:listed", os -> {
                if (os.length > 0) {
                    AnimationListEvent action = BaseModel.fromJsonObject((JSONObject) os[0], AnimationListEvent.class);
                    if (action != null) {
                        dispatchAction(action);
                    }
                }
            }).on("helpdesk:article:searched", os -> {
                if (os.length > 0) {
                    ArticleSearchEvent action = BaseModel.fromJsonObject((JSONObject) os[0], ArticleSearchEvent.class);
                    if (action != null) {
                        dispatchAction(action);
                    }
                }
            }).on("helpdesk:article:suggested", os -> {
                if (os.length > 0) {
                    ArticleSuggested action = BaseModel.fromJsonObject((JSONObject) os[0], ArticleSuggested.class);
                    if (action != null) {
                        dispatchAction(action);
                    }
                }
            });
    }

    /**
     * Stale references are pruned before each notification. The list is copied on write, so each
     * notification walks the listeners as they were when it began, even if a callback or another
     * thread adds or removes one meanwhile.
     */
    private void notifyConnected() {
        removeStaleListeners();
        for (WeakReference<CrispSocketListener> l : this.listeners) {
            l.get().onConnected();
        }
    }

    private void notifyDisconnected() {
        removeStaleListeners();
        for (WeakReference<CrispSocketListener> l : this.listeners) {
            l.get().onDisconnected();
        }
    }

    private void notifyAction(final Event action) {
        removeStaleListeners();
        for (WeakReference<CrispSocketListener> l : this.listeners) {
            l.get().onAction(action);
        }
    }

    private void notifyError(final Throwable error) {
        removeStaleListeners();
        for (WeakReference<CrispSocketListener> l : this.listeners) {
            l.get().onError(error);
        }
    }

    /**
     * Drops references whose listener has been garbage-collected.
     */
    private void removeStaleListeners() {
        // removeIf on a CopyOnWriteArrayList replaces the backing array in one step, so loops
        // already running keep their snapshot.
        this.listeners.removeIf(reference -> reference.get() == null);
    }

    private void initialize() {

    }

    /**
     * Print a log when a packet is received.
     *
     * @param event The received packet.
     */
    private void logReceivedAction(final Event event) {
        Log.d(LOG_TAG, "Received action " + event.getEventName() + "");
    }

    /**
     * Print a log when a packet is sent.
     *
     * @param action Packet sent.
     */
    private void logSentAction(final OutboundAction action) {
        Log.d(LOG_TAG, "Sending action " + action.getEventName() + "");
    }

    /**
     * Log messages when an error is thrown.
     *
     * @param e Error thrown
     */
    private void logError(final Throwable e) {
        Log.e(LOG_TAG, e.getLocalizedMessage());
    }

    /**
     * Log messages when an error occured in the WebSocket.
     */
    private void logSocketError(final String errName, final Object ...args) {
        // For args ("x", 5) the builder yields "Args: [\n\tx,\n\t5\n]"; the comma goes after every
        // argument but the last.
        int i = 0, len = args.length;
        StringBuilder sb = new StringBuilder();
        sb.append("Args: [\n");
        for (Object arg : args) {
            sb.append('\t').append(arg);
            if (++i < len) {
                sb.append(",\n");
            }
        }
        sb.append("\n]");

        Log.e(LOG_TAG, "A websocket error occured.\nName: " + errName + "\n" + sb.toString());
    }

    /**
     * Callbacks run on whichever thread raised the event, such as the init timer thread for
     * timeout errors, so implementations cannot assume the main thread.
     */
    public interface CrispSocketListener {

        void onConnected();

        void onDisconnected();

        void onAction(@NonNull Event action);

        void onError(@NonNull Throwable error);
    }
}
