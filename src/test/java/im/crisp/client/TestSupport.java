package im.crisp.client;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.bus.CrispSocket;
import im.crisp.client.internal.cache.ChatCache;
import im.crisp.client.internal.cache.ImageCache;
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
import im.crisp.client.internal.net.client.NetworkHelper;
import im.crisp.client.internal.utils.ChatState;
import io.socket.thread.EventThread;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.Session;
import standin.StandInServer;

/**
 * Test helpers: one stand-in server for the JVM, a fresh SDK for each test, and waits that keep
 * the main looper running.
 */
public final class TestSupport {

    public static final String WEBSITE = "test-website";

    private static StandInServer server;

    private TestSupport() {
    }

    /** The stand-in, started before any SDK client exists so that they trust its certificate. */
    public static synchronized StandInServer server() {
        if (server == null) {
            server = new StandInServer().start();
        }
        if (!server.isRunning()) {
            server.start(server.getPort());
        }
        server.setAcknowledge(true);
        return server;
    }

    /**
     * Starts from a new process's state: the SDK's singletons are dropped, so the next calls build
     * them on this test's application and cache directory. The earlier test's socket is closed
     * first, connected or not: one that lost the stand-in while it was stopped keeps reconnecting,
     * and would join this test's session through its cache. socket.io closes it on its event
     * thread, which is waited for, so none of its events comes after the singletons are dropped.
     */
    public static Context freshSdk() {
        server();
        CrispSocket.getInstance(true);
        final CountDownLatch closed = new CountDownLatch(1);
        EventThread.exec(closed::countDown);
        try {
            closed.await();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        for (Class<?> type : new Class<?>[]{Crisp.class, ChatCache.class, ImageCache.class, CrispBus.class,
                CrispSocket.class, NetworkHelper.class}) {
            resetStatics(type);
        }
        Context context = RuntimeEnvironment.getApplication();
        Crisp.setContext(context);
        return context;
    }

    private static void resetStatics(Class<?> type) {
        try {
            for (Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (!Modifier.isStatic(modifiers)) {
                    continue;
                }
                field.setAccessible(true);
                Object value = field.get(null);
                if (!Modifier.isFinal(modifiers)) {
                    field.set(null, field.getType() == boolean.class ? (Object) false : null);
                } else if (value instanceof Collection) {
                    ((Collection<?>) value).clear();
                } else if (value instanceof Map) {
                    ((Map<?, ?>) value).clear();
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds. */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            idle(20);
        }
    }

    /** Runs the main looper for a while, its clock included, so that frames are drawn. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Configures the SDK and joins a session through the bus, as the chat screen does, without the
     * UI. The listener must stay referenced by the test: the bus holds it weakly.
     */
    public static Session join(@NonNull Context context, @NonNull Recorder listener) {
        if (Crisp.getWebsiteId() == null) {
            Crisp.configure(context, WEBSITE);
        }
        final int joined = listener.sessions.size();
        CrispBus.getInstance().addListener(listener);
        await("a joined session", () -> listener.sessions.size() > joined);
        return server.getSession(ChatCache.getInstance().getSession().getSessionId());
    }

    /** Opens the chat screen as the host app does, once configured, and waits for its welcome. */
    public static ActivityController<ChatActivity> openChat() {
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class).setup();
        await("the chat shown", () -> find(controller.get().getWindow().getDecorView(), TextView.class,
                "How can we help with Test Website?") != null);
        return controller;
    }

    /**
     * Leaves the chat as the chat screen does when it closes. socket.io ends the connection only
     * after its last writes, and would drop a new one opened before that: the stand-in's view is
     * waited for.
     */
    public static void leave(@NonNull Recorder listener) {
        final SessionJoined session = ChatCache.getInstance().getSession();
        CrispBus.getInstance().removeListener(listener);
        Crisp.releaseResources();
        Crisp.setContext(RuntimeEnvironment.getApplication());
        if (session != null) {
            await("the socket gone", () -> !server.isJoined(session.getSessionId()));
        }
    }

    /** The shown view of the given class whose text is the given text, or null. */
    public static <T extends TextView> T find(@NonNull View root, @NonNull Class<T> type, @NonNull String text) {
        for (View view : shown(root)) {
            if (type.isInstance(view) && text.contentEquals(((TextView) view).getText())) {
                return type.cast(view);
            }
        }
        return null;
    }

    /** The list row that shows the given text, or null. */
    public static View row(@NonNull View root, @NonNull String text) {
        View view = find(root, TextView.class, text);
        while (view != null && !(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Every shown view under the root, the root included. */
    public static List<View> shown(@NonNull View root) {
        List<View> views = new ArrayList<>();
        if (root.isShown()) {
            views.add(root);
            if (root instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                    views.addAll(shown(((ViewGroup) root).getChildAt(i)));
                }
            }
        }
        return views;
    }

    /** A bus listener that records what it hears. */
    public static final class Recorder implements CrispBus.Listener {

        public final List<Message> sent = new CopyOnWriteArrayList<>();
        public final List<Message> failed = new CopyOnWriteArrayList<>();
        public final List<Message> queued = new CopyOnWriteArrayList<>();
        public final List<Throwable> errors = new CopyOnWriteArrayList<>();
        public final List<SessionJoined> sessions = new CopyOnWriteArrayList<>();

        @Override public void onSettings(@NonNull Settings settings) { }
        @Override public void onSession(@NonNull SessionJoined session) { sessions.add(session); }
        @Override public void onHelpdeskRequested() { }
        @Override public void onMessageUpdated(@NonNull Message message) { }
        @Override public void onMessageFailed(@NonNull Message message) { failed.add(message); }
        @Override public void onMessageSent(@NonNull Message message) { sent.add(message); }
        @Override public void onMessagesRead(@NonNull List<Long> fingerprints) { }
        @Override public void onMessageQueued(@NonNull Message message) { queued.add(message); }
        @Override public void onMessageChanged(@NonNull Message message) { }
        @Override public void onMessageDeleted(@NonNull Message message) { }
        @Override public void onBucketGenerated(@NonNull BucketGenerated bucketGenerated) { }
        @Override public void onAnimationListed(@NonNull AnimationListEvent animationListEvent) { }
        @Override public void onArticleSearched(@NonNull ArticleSearchEvent articleSearchEvent) { }
        @Override public void onArticleSuggested(@NonNull ArticleSuggested articleSuggested) { }
        @Override public void onError(@NonNull Throwable throwable) { errors.add(throwable); }
        @Override public void onConnected() { }
        @Override public void onDisconnected() { }
        @Override public void onIdentityRequested(WidgetSettings.IdentityType identityType) { }
        @Override public void onTyping(boolean isTyping) { }
        @Override public void onChatState(ChatState chatState) { }
        @Override public void onLink(@NonNull Link link) { }
        @Override public void onFile(@NonNull File file) { }
        @Override public void onRefresh() { }
    }
}
