/*
 * Checks the Crisp calls a host app makes, against the test server. A new website, a token or a
 * session reset requested while the chat is open takes effect only after leave. Session and user
 * data set before joining are held until the chat joins, then later changes go out at once. join
 * returns the server's record of the joined session, and leave ends the open chat, so each test
 * runs in a join, change, leave order.
 */
package im.crisp.client;

import static im.crisp.client.TestSupport.await;
import static im.crisp.client.TestSupport.freshSdk;
import static im.crisp.client.TestSupport.join;
import static im.crisp.client.TestSupport.leave;
import static im.crisp.client.TestSupport.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import im.crisp.client.data.Company;
import im.crisp.client.data.Employment;
import im.crisp.client.data.Geolocation;
import im.crisp.client.data.SessionEvent;
import im.crisp.client.internal.bus.CrispSocket;
import im.crisp.client.internal.cache.ChatCache;

import java.net.URL;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Session;

/** The host app's calls on {@link Crisp} (A1 to A5), against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PublicCallsTest {

    private final TestSupport.Recorder chat = new TestSupport.Recorder();
    private Context context;

    @Before
    public void setUp() {
        // Each test starts from the context freshSdk returns; the tests that need the website
        // configure it themselves.
        context = freshSdk();
    }

    @Test
    public void configureWithAnotherWebsiteIsDeferredWhileOpenThenResetsTheSession() {
        join(context, chat);

        // While the chat is joined the new website id is not applied and the session stays;
        // leaving applies it, disconnects the socket and drops the session.
        Crisp.configure(context, "another-website");
        assertEquals(TestSupport.WEBSITE, Crisp.getWebsiteId());
        assertTrue(ChatCache.getInstance().getSession() != null);

        leave(chat);
        assertFalse(CrispSocket.isAvailable());
        assertEquals("another-website", Crisp.getWebsiteId());
        assertNull(ChatCache.getInstance().getSession());
    }

    @Test
    public void tokenIsUsedForTheNextSessionAndDeferredWhileOpen() {
        Crisp.configure(context, TestSupport.WEBSITE);
        Crisp.setTokenID("token-1");
        Session first = join(context, chat);
        assertEquals("token-1", first.getToken());

        // Both the new token and the reset are requested while the first session is open; after
        // leaving, the next join is a new session carrying token-2.
        Crisp.setTokenID("token-2");
        Crisp.resetChatSession(context);
        leave(chat);
        Session second = join(context, chat);

        assertNotEquals(first.getId(), second.getId());
        assertEquals("token-2", second.getToken());

        leave(chat);
        // A reset made while closed also yields a new session, and the token set earlier still
        // applies to it.
        Crisp.resetChatSession(context);
        Session third = join(context, chat);
        assertNotEquals(second.getId(), third.getId());
        assertEquals("token-2", third.getToken());
    }

    @Test
    public void resetChatSessionIsDeferredWhileOpenThenDropsSessionAndMessages() {
        Session first = join(context, chat);
        server().sendText(first.getId(), "Hello from the operator");
        // More than one cached message shows the operator's text arrived, so the empty check after
        // leave proves the reset cleared the messages.
        await("the operator's message", () -> ChatCache.getInstance().getMessages().size() > 1);

        // A reset made while open keeps the current session id until leave.
        Crisp.resetChatSession(context);
        assertEquals(first.getId(), ChatCache.getInstance().getSession().getSessionId());

        leave(chat);
        assertNull(ChatCache.getInstance().getSession());
        assertTrue(ChatCache.getInstance().getMessages().isEmpty());
        assertNotEquals(first.getId(), join(context, chat).getId());
    }

    @Test
    public void sessionDataIsHeldUntilJoinedThenSentAtOnce() {
        Crisp.configure(context, TestSupport.WEBSITE);
        // These calls come before any session exists; the join must then deliver all of them:
        // three data keys, one event and the segment.
        Crisp.setSessionString("plan", "gold");
        Crisp.setSessionInt("seats", 3);
        Crisp.setSessionBool("vip", true);
        Crisp.setSessionSegment("customers");
        SessionEvent signup = new SessionEvent("signup", SessionEvent.Color.GREEN);
        signup.setInt("step", 2);
        Crisp.pushSessionEvent(signup);

        Session session = join(context, chat);
        await("the held data", () -> session.getData().size() == 3 && !session.getEvents().isEmpty()
                && !session.getSegments().isEmpty());
        assertEquals("gold", session.getData().get("plan"));
        assertEquals(3, ((Number) session.getData().get("seats")).intValue());
        assertEquals(true, session.getData().get("vip"));
        assertEquals(Collections.singletonList("customers"), session.getSegments());
        Map<?, ?> event = (Map<?, ?>) session.getEvents().get(0);
        assertEquals("signup", event.get("name"));
        assertEquals("green", event.get("color"));

        // Once joined, new values go out without waiting: the plan is replaced and a second event
        // is added.
        Crisp.setSessionString("plan", "platinum");
        Crisp.pushSessionEvent(new SessionEvent("upgrade", SessionEvent.Color.BLUE));
        await("the data sent at once", () -> "platinum".equals(session.getData().get("plan")) && session.getEvents().size() == 2);
    }

    @Test
    public void userDataIsValidatedHeldAndSentUnderItsOwnField() throws Exception {
        Crisp.configure(context, TestSupport.WEBSITE);
        // Invalid values are refused with false; the valid ones return true and are held until the
        // join.
        assertFalse(Crisp.setUserEmail("not an email"));
        assertFalse(Crisp.setUserPhone("call me"));
        assertFalse(Crisp.setUserAvatar("not a url"));
        assertTrue(Crisp.setUserEmail("ann@example.com"));
        assertTrue(Crisp.setUserPhone("+33 1 23 45 67 89"));
        assertTrue(Crisp.setUserAvatar("https://example.com/ann.png"));
        Crisp.setUserNickname("Ann");
        Crisp.setUserCompany(new Company("Acme", new URL("https://acme.example/"), "Anvils",
                new Employment("CTO", "Engineering"), new Geolocation("Nantes", "FR")));

        Session session = join(context, chat);
        await("the user data", () -> session.getCompany() != null && session.getNickname() != null
                && session.getEmail() != null && session.getPhone() != null && session.getAvatar() != null);
        assertEquals("ann@example.com", session.getEmail());
        assertEquals("+33 1 23 45 67 89", session.getPhone());
        assertEquals("Ann", session.getNickname());
        assertEquals("https://example.com/ann.png", session.getAvatar());
        assertEquals("Acme", session.getCompany().get("name"));

        // After joining, an invalid email still returns false and leaves the stored one alone,
        // while a valid one is sent at once.
        assertFalse(Crisp.setUserEmail("still not an email"));
        assertTrue(Crisp.setUserEmail("bob@example.com"));
        await("the email sent at once", () -> "bob@example.com".equals(session.getEmail()));
    }
}
