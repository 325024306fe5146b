/*
 * Runs the chat bus end to end against a local test server. Each test starts from a fresh SDK and
 * joins a session through the bus with a Recorder, then sends, receives, sets an email, removes a
 * listener or rejoins. The checks cover both the client cache and what the server recorded for the
 * session.
 */
package im.crisp.client.internal.bus;

import static im.crisp.client.TestSupport.await;
import static im.crisp.client.TestSupport.freshSdk;
import static im.crisp.client.TestSupport.join;
import static im.crisp.client.TestSupport.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import im.crisp.client.TestSupport;
import im.crisp.client.internal.cache.ChatCache;
import im.crisp.client.internal.content.TextMessage;
import im.crisp.client.internal.model.Message;
import im.crisp.client.internal.utils.ClientUtils;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Session;

/** The bus rules that the chat jobs rest on, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CrispBusTest {

    /**
     * Kept in a field for the whole test because join says the bus holds listeners weakly; a local
     * Recorder could be collected and stop recording mid-test.
     */
    private final TestSupport.Recorder chat = new TestSupport.Recorder();
    private Context context;
    private Session session;

    @Before
    public void setUp() {
        // freshSdk must run before join, so that the singletons are rebuilt on this test's
        // application before join configures the website and waits for onSession.
        context = freshSdk();
        session = join(context, chat);
    }

    private static long countOnServer(Session session, long fingerprint) {
        // The fingerprint is read through Number so that the comparison holds whichever boxed
        // numeric type the server's message map carries.
        return session.getMessages().stream().filter(m -> ((Number) m.get("fingerprint")).longValue() == fingerprint).count();
    }

    private Message send(String text) {
        Message message = Message.fromUserContent(new TextMessage(text));
        // notifyMessage returns whether the bus took the message; every caller relies on this
        // assert instead of checking the result again.
        assertTrue(CrispBus.getInstance().notifyMessage(message));
        return message;
    }

    @Test
    public void outgoingMessageIsCachedSentOnceAndConfirmedBySent() {
        Message message = send("Hello");
        ChatCache cache = ChatCache.getInstance();
        // Checked without waiting: notifyMessage puts the message in the cache before any
        // acknowledgement arrives.
        assertTrue(cache.containsMessage(message.getFingerprint()));

        await("the acknowledgement", () -> chat.sent.contains(message));
        // Exactly one copy on the server shows the bus did not send the message twice.
        assertEquals(1, countOnServer(session, message.getFingerprint()));
        assertTrue(cache.getPendingMessages().isEmpty());
        Message cached = cache.getMessage(message.getFingerprint());
        // Ready but not persisted is the state the idle-check test reads as "retry offered", so
        // after an acknowledgement it must not hold.
        assertFalse("no retry offered", cached.isReady() && !cached.isPersisted());
    }

    @Test
    public void receivedMessageIsCachedAndAnsweredWithPendingAndReadReceipts() {
        long fingerprint = server().sendText(session.getId(), "Hi, how can I help?");

        await("the received message", () -> ChatCache.getInstance().containsMessage(fingerprint));
        // Two receipts at least, one "pending" and one "read:received", are filtered below by this
        // message's fingerprint in case other receipts exist.
        await("the receipts", () -> session.getReceipts().size() >= 2);
        List<String> receipts = session.getReceipts().stream()
                .filter(r -> ((List<?>) r.get("fingerprints")).contains(fingerprint))
                .map(r -> (String) r.get("type")).collect(Collectors.toList());
        assertTrue(receipts.toString(), receipts.contains("pending"));
        assertTrue(receipts.toString(), receipts.contains("read:received"));
    }

    @Test
    public void pendingMessageWithoutAcknowledgementIsFailedByTheIdleCheck() {
        // Applies only to this test, because server(), called again by freshSdk, turns
        // acknowledgements back on.
        server().setAcknowledge(false);
        Message message = send("Anyone there?");

        long start = System.currentTimeMillis();
        // The 45 s cap sits above the 30 s lower bound asserted below. Idling in 200 ms steps
        // advances the main looper's clock, where the idle check runs.
        long end = start + 45_000;
        while (chat.failed.isEmpty() && System.currentTimeMillis() < end) {
            TestSupport.idle(200);
        }
        assertTrue("failed after the idle timeout", System.currentTimeMillis() - start >= 30_000);
        // get(0) throws if nothing failed before the cap, so a missing failure still fails the
        // test.
        assertEquals(message, chat.failed.get(0));
        Message failed = ChatCache.getInstance().getMessage(message.getFingerprint());
        assertTrue("retry offered", failed.isReady() && !failed.isPersisted());
    }

    @Test
    public void sendEmailStoresTheEmailAndRemovesTheIdentityPicker() {
        send("First message");
        await("the identity picker", () -> ChatCache.getInstance().containsMessage(ClientUtils.IDENTITY_PICKER_ID));

        assertTrue(CrispBus.getInstance().sendEmail("visitor@example.com"));

        // Checked at once, unlike the server's copy of the email, because sendEmail removes the
        // picker from the cache before it returns.
        assertFalse(ChatCache.getInstance().containsMessage(ClientUtils.IDENTITY_PICKER_ID));
        await("the email on the server", () -> "visitor@example.com".equals(session.getEmail()));
        assertFalse(ChatCache.getInstance().getSession().getStorageState().isIdentityRequired());
    }

    @Test
    public void aListenerLeavingDuringABroadcastLetsTheNextOneHearIt() {
        CrispBus bus = CrispBus.getInstance();
        // The proxy answers equals and hashCode by identity so removeListener can find it. Every
        // other method, onSession included, returns null, which is enough for void methods.
        CrispBus.Listener leaving = (CrispBus.Listener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{CrispBus.Listener.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "equals": return proxy == args[0];
                        case "hashCode": return System.identityHashCode(proxy);
                        // Falls through to the default case on purpose, so onSession returns null
                        // after the proxy removes itself.
                        case "onSession": bus.removeListener((CrispBus.Listener) proxy);
                        default: return null;
                    }
                });
        TestSupport.Recorder next = new TestSupport.Recorder();
        bus.addListener(leaving);
        bus.addListener(next);

        assertTrue(bus.sendEmail("visitor@example.com"));
        // Asserted without waiting, so the onSession broadcast that sendEmail sets off runs before
        // sendEmail returns; next was added after join, so this is its only session.
        assertEquals(1, next.sessions.size());
    }

    @Test
    public void joinReplaysTheStoredMessages() {
        Message mine = send("Stored question");
        long theirs = server().sendText(session.getId(), "Stored answer");
        await("both messages", () -> chat.sent.contains(mine) && ChatCache.getInstance().containsMessage(theirs));
        ChatCache cache = ChatCache.getInstance();
        assertTrue(cache.deleteMessage(mine.getFingerprint()));
        // Both are removed from the local cache only, so only a replay from the server's storage
        // can bring them back.
        assertTrue(cache.deleteMessage(theirs));

        CrispBus.getInstance().removeListener(chat);
        // Removing the last listener closes the socket; waiting for it makes join open a new
        // connection and receive a fresh session:joined with storage.
        await("the disconnection", () -> !CrispSocket.isAvailable());
        join(context, chat);

        await("the replayed messages", () -> cache.containsMessage(mine.getFingerprint()) && cache.containsMessage(theirs));
        // The text is checked as well, to show the replay rebuilt the content and not just the
        // fingerprint.
        assertEquals("Stored answer", ((TextMessage) cache.getMessage(theirs).getContent()).getText());
    }
}
