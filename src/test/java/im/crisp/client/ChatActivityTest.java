/*
 * Drives the chat activity under Robolectric against the server from TestSupport. Each test
 * configures the SDK for the same website, opens the screen, acts on its views, and then waits
 * with await or with idle loops until the UI or the server's session records show the change. The
 * server is shared by all tests, so the teardown restores the website's availability, and the
 * timeout tests restart the server on its own port in a finally block. The helpers look up the
 * server's record of the session the cache holds, find message rows by their text, and check the
 * status icons inside a row.
 */
package im.crisp.client;

import static im.crisp.client.TestSupport.await;
import static im.crisp.client.TestSupport.find;
import static im.crisp.client.TestSupport.freshSdk;
import static im.crisp.client.TestSupport.row;
import static im.crisp.client.TestSupport.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.internal.cache.ChatCache;
import im.crisp.client.internal.ui.dialog.ErrorDialogFragment;
import im.crisp.client.internal.ui.dialog.HelpdeskDialog;
import im.crisp.client.internal.ui.dialog.LoadingDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.Session;
import standin.StandInServer;

/** The chat screen (U1 to U5, U10, U12), opened as the host app opens it, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    /**
     * Tag under which the activity's dialogs are looked up in the fragment manager; dialog()
     * returns whatever fragment holds it.
     */
    private static final String DIALOG_TAG = "im.crisp.client.dialog";

    /**
     * Set by open() or, in the timeout tests, by building the activity directly; tests that reopen
     * the screen replace it.
     */
    private ActivityController<ChatActivity> controller;

    @Before
    public void setUp() {
        Crisp.configure(freshSdk(), TestSupport.WEBSITE);
    }

    @After
    public void tearDown() {
        // One test turns the website away, and restoring it here keeps later tests, which expect
        // an online header, unaffected.
        server().setAvailable(TestSupport.WEBSITE, true);
    }

    private ChatActivity activity() {
        return controller.get();
    }

    private View screen() {
        return activity().getWindow().getDecorView();
    }

    private ChatActivity open() {
        controller = TestSupport.openChat();
        return activity();
    }

    private Session session() {
        // The session id comes from the chat cache, so this works only after the screen has loaded
        // a session.
        return server().getSession(ChatCache.getInstance().getSession().getSessionId());
    }

    private Fragment dialog() {
        return activity().getSupportFragmentManager().findFragmentByTag(DIALOG_TAG);
    }

    private void send(String text) {
        EditText compose = activity().findViewById(R.id.crisp_edittext_compose);
        compose.setText(text);
        activity().findViewById(R.id.crisp_button_send_attachment).performClick();
        // Waiting until the bubble appears ensures that the later steps find the message in the
        // list.
        await("the message shown", () -> find(screen(), TextView.class, text) != null);
    }

    private boolean shown(String text, int id) {
        View row = row(screen(), text);
        // Needs a matching row and a visible status view inside it; isShown is false when the view
        // or any of its parents is hidden, or when it is not attached to a window.
        return row != null && row.findViewById(id).isShown();
    }

    @Test
    public void opensWithTheWebsiteSettingsSessionHeaderAndWelcome() {
        open();

        TypedValue primary = new TypedValue();
        activity().getTheme().resolveAttribute(androidx.appcompat.R.attr.colorPrimary, primary, true);
        // Checks that colorPrimary in the activity's theme resolves to the teal theme color.
        assertEquals(activity().getResources().getColor(R.color.crisp_theme_teal_regular), primary.data);
        assertTrue(activity().getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof LoadingDialog));
        assertNotNull(session());
        assertNotNull(find(screen(), TextView.class, "Test Website"));
        assertNotNull(find(screen(), TextView.class, "Support is online"));

        ConnectivityManager connectivity = (ConnectivityManager) activity().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Each registered network callback is told the active network was lost, which must bring
        // up the offline banner.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onLost(connectivity.getActiveNetwork());
        }
        await("the offline banner", () -> activity().findViewById(R.id.crisp_banner_offline).isShown());
    }

    @Test
    public void sendsTextWithTypingThenFailsWithoutAcknowledgementAndResendsOnTap() {
        open();
        Session session = session();
        EditText compose = activity().findViewById(R.id.crisp_edittext_compose);
        // The keyboard's send action on the empty box comes first; the later count of exactly one
        // message shows that it sent nothing.
        compose.onEditorAction(EditorInfo.IME_ACTION_SEND);
        for (char key : "Do you ship to Nantes?".toCharArray()) {
            // Appending one character at a time fires a text change per key, as real typing would;
            // the expected excerpt is only a prefix, so the typing event goes out before the whole
            // text has been entered.
            compose.append(String.valueOf(key));
        }
        await("typing start", () -> session.getComposes().stream().anyMatch(c -> "start".equals(c.get("type"))
                && "Do you ship to".equals(c.get("excerpt"))));

        activity().findViewById(R.id.crisp_button_send_attachment).performClick();
        await("the message on the server", () -> session.getMessages().stream()
                .anyMatch(m -> "Do you ship to Nantes?".equals(m.get("content"))));
        assertEquals("the keyboard's send on an empty box sent nothing", 1, session.getMessages().size());
        await("typing stop", () -> session.getComposes().stream().anyMatch(c -> "stop".equals(c.get("type"))));
        assertEquals("", compose.getText().toString());
        await("the acknowledgement", () -> ChatCache.getInstance().getPendingMessages().isEmpty());
        await("the message shown", () -> find(screen(), TextView.class, "Do you ship to Nantes?") != null);

        // Without acknowledgements the next message stays pending until the client's own timeout
        // marks it failed, hence a polling loop with its own 45-second limit.
        server().setAcknowledge(false);
        send("Hello?");
        long end = System.currentTimeMillis() + 45_000;
        while (!shown("Hello?", R.id.crisp_message_status_error) && System.currentTimeMillis() < end) {
            TestSupport.idle(200);
        }
        assertTrue("failed after the idle timeout", shown("Hello?", R.id.crisp_message_status_error));

        server().setAcknowledge(true);
        // Tapping the failed row resends it; with acknowledgements back on, it must lose the error
        // icon and leave the pending list.
        row(screen(), "Hello?").performClick();
        await("the resent message acknowledged", () -> !shown("Hello?", R.id.crisp_message_status_error)
                && ChatCache.getInstance().getPendingMessages().isEmpty());
    }

    @Test
    public void showsTheOperatorSide() {
        open();
        send("Is anyone there?");
        Session session = session();

        // The returned value identifies this message, and it is used below to edit the same
        // message.
        long answer = server().sendText(session.getId(), "Hello, I am Alice");
        await("the operator's message", () -> find(screen(), TextView.class, "Hello, I am Alice") != null);
        await("the operator in the header", () -> find(screen(), TextView.class, "Alice Martin") != null);

        server().setTyping(session.getId(), true);
        // The typing indicator is found by its ellipsis text, so its absence is checked in the
        // same way.
        await("the typing indicator", () -> find(screen(), TextView.class, "…") != null);
        server().setTyping(session.getId(), false);
        await("no typing indicator", () -> find(screen(), TextView.class, "…") == null);

        server().markRead(session.getId());
        // The read icon on the visitor's own row confirms that the client received the read mark.
        await("the read receipt", () -> shown("Is anyone there?", R.id.crisp_message_status_read));

        server().updateMessage(session.getId(), answer, "Hello, I am Alice from support");
        await("the updated message", () -> find(screen(), TextView.class, "Hello, I am Alice from support") != null);

        server().setAvailable(TestSupport.WEBSITE, false);
        await("the availability", () -> find(screen(), TextView.class, "Support is away") != null);
    }

    @Test
    public void asksForTheIdentityAfterTheFirstMessage() {
        open();
        send("I need help");
        Session session = session();
        // Both identity choices must appear as checkboxes before the alert is tested.
        await("the identity picker", () -> find(screen(), AppCompatCheckBox.class, "Email") != null
                && find(screen(), AppCompatCheckBox.class, "Phone") != null);

        TextView alert = activity().findViewById(R.id.crisp_alert);
        assertEquals("Leave your email so we can reply. Tap here.", alert.getText().toString());
        alert.performClick();
        await("the email form", () -> find(screen(), TextView.class, "What is your email?") != null);

        EditText field = activity().findViewById(R.id.crisp_text_field_ask_identity_message);
        View submit = activity().findViewById(R.id.crisp_button_field_ask_identity_message);
        field.setText("not an email");
        submit.performClick();
        // A fixed idle instead of await, because the expected outcome is that nothing changes: the
        // form stays and no email reaches the server.
        TestSupport.idle(300);
        // The field's laid-out width must also be more than half the screen.
        assertTrue("the field spans the row", field.getWidth() > screen().getWidth() / 2);
        assertNotNull(find(screen(), TextView.class, "What is your email?"));
        assertNull(session.getEmail());

        // This address passes the client's check, but the server refuses it, which shows as the
        // alert's new text while the session keeps no email.
        field.setText("ann@example.c");
        submit.performClick();
        await("the server's refusal", () -> alert.isShown()
                && "Your email looks invalid. Tap to correct it.".equals(alert.getText().toString()));
        assertNull(session.getEmail());

        alert.performClick();
        await("the email form again", () -> find(screen(), TextView.class, "What is your email?") != null);
        ((EditText) activity().findViewById(R.id.crisp_text_field_ask_identity_message)).setText("ann@example.com");
        activity().findViewById(R.id.crisp_button_field_ask_identity_message).performClick();
        await("the email on the server", () -> "ann@example.com".equals(session.getEmail()));
    }

    @Test
    public void answersBotPromptsWithMessageUpdates() {
        open();
        Session session = session();
        // The returned value is compared below with the fingerprint of the update the client sends
        // back.
        long picker = server().sendMessage(session.getId(), null, "picker", StandInServer.map("id", "speed",
                "text", "Pick a delivery", "choices", Arrays.asList(
                        StandInServer.map("label", "Fast", "value", "fast", "selected", false),
                        StandInServer.map("label", "Slow", "value", "slow", "selected", false))));
        await("the picker", () -> find(screen(), AppCompatCheckBox.class, "Fast") != null);
        find(screen(), AppCompatCheckBox.class, "Fast").performClick();
        // The update must carry the picker's fingerprint and a choices list in which the fast
        // value is selected; the string check on the content is a quicker first filter.
        await("the choice on the server", () -> session.getUpdates().stream().anyMatch(u ->
                ((Number) u.get("fingerprint")).longValue() == picker && u.get("content").toString().contains("selected=true")
                        && ((List<?>) ((Map<?, ?>) u.get("content")).get("choices")).stream()
                        .anyMatch(c -> "fast".equals(((Map<?, ?>) c).get("value")) && Boolean.TRUE.equals(((Map<?, ?>) c).get("selected")))));

        long field = server().sendMessage(session.getId(), null, "field", StandInServer.map("id", "order",
                "text", "Your order number?", "explain", "Order number"));
        await("the field", () -> row(screen(), "Your order number?") != null);
        View fieldRow = row(screen(), "Your order number?");
        ((EditText) fieldRow.findViewById(R.id.crisp_text_field_message)).setText("A-42");
        // Submitting the field must send an update whose content value is the typed text, under
        // the field's fingerprint.
        fieldRow.findViewById(R.id.crisp_button_field_message).performClick();
        await("the reply on the server", () -> session.getUpdates().stream().anyMatch(u ->
                ((Number) u.get("fingerprint")).longValue() == field && "A-42".equals(((Map<?, ?>) u.get("content")).get("value"))));
    }

    @Test
    public void headerOffersTheChannelsTheOperatorsCloseAndTheDeadBanner() {
        // An activity registered for view, dial and sendto intents on https, tel and mailto, so
        // that each header channel resolves to it and its started intent can be read back.
        ComponentName browser = new ComponentName("org.example", "org.example.Handler");
        shadowOf(activityPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{Intent.ACTION_VIEW, Intent.ACTION_DIAL, Intent.ACTION_SENDTO}) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        for (String scheme : new String[]{"https", "tel", "mailto"}) {
            filter.addDataScheme(scheme);
        }
        shadowOf(activityPackageManager()).addIntentFilterForActivity(browser, filter);

        open();
        Session session = session();
        RecyclerView channels = activity().findViewById(R.id.crisp_recycler_chat_header_channels);
        List<String> opened = new ArrayList<>();
        // Index 0 is skipped because the first child opens the helpdesk dialog inside the app;
        // every other child must start an intent.
        for (int i = 1; i < channels.getChildCount(); i++) {
            channels.getChildAt(i).performClick();
            Intent intent = shadowOf(activity()).getNextStartedActivity();
            opened.add(intent.getAction() + " " + intent.getDataString());
            if (Intent.ACTION_SENDTO.equals(intent.getAction())) {
                String address = intent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0];
                // Only the suffix of the email channel's address is checked.
                assertTrue(address, address.endsWith(".i@mailer.test-website.example"));
            }
        }
        // Five channels in all: one mailto, one phone number and three https links.
        assertEquals(5, opened.size());
        assertTrue(opened.toString(), opened.contains(Intent.ACTION_SENDTO + " mailto:"));
        assertTrue(opened.toString(), opened.contains(Intent.ACTION_DIAL + " tel:+33100000000"));
        assertTrue(opened.toString(), opened.stream().filter(o -> o.startsWith(Intent.ACTION_VIEW + " https://")).count() == 3);

        channels.getChildAt(0).performClick();
        await("the helpdesk", () -> dialog() instanceof HelpdeskDialog);
        ((DialogFragment) dialog()).dismiss();

        server().sendText(session.getId(), "Alice here");
        await("the operator", () -> find(screen(), TextView.class, "Alice Martin") != null);

        // Marks the session dead four minutes ago, 240000 ms, before closing, so the reopened
        // screen must show the dead banner.
        server().setDead(session.getId(), System.currentTimeMillis() - 4 * 60_000L);
        activity().findViewById(R.id.crisp_button_chat_header_close).performClick();
        assertTrue(activity().isFinishing());
        // Takes the finished activity through the rest of its lifecycle before a new one is
        // opened.
        controller.pause().stop().destroy();

        open();
        await("the dead banner", () -> activity().findViewById(R.id.crisp_banner_status_dead).isShown());
        activity().findViewById(R.id.crisp_banner_status_dead).performClick();
        Intent status = shadowOf(activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, status.getAction());
        // Clears the dead mark again so the shared server holds no dead session afterwards.
        server().setDead(session.getId(), null);
    }

    private android.content.pm.PackageManager activityPackageManager() {
        return org.robolectric.RuntimeEnvironment.getApplication().getPackageManager();
    }

    private void awaitErrorDialog() {
        // Polls for up to 30 seconds, because the error dialog appears only after initialisation
        // has timed out.
        long end = System.currentTimeMillis() + 30_000;
        while (!(dialog() instanceof ErrorDialogFragment) && System.currentTimeMillis() < end) {
            TestSupport.idle(200);
        }
        assertTrue("the error dialog", dialog() instanceof ErrorDialogFragment);
    }

    @Test
    public void initialisationTimeoutOffersARetryThatReconnects() {
        StandInServer server = server();
        // With the server stopped the activity cannot initialise and must show the error dialog,
        // and after recreate it must show the dialog again.
        server.stop();
        try {
            controller = Robolectric.buildActivity(ChatActivity.class).setup();
            awaitErrorDialog();
            controller.recreate();
            awaitErrorDialog();
        } finally {
            // Restarted on the same port so that the address the client was configured with still
            // reaches it.
            server.start(server.getPort());
        }
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button retries; the chat must then load a session and show the welcome
        // text.
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await("the chat after the retry", () -> ChatCache.getInstance().getSession() != null
                && find(screen(), TextView.class, "How can we help with Test Website?") != null);
    }

    @Test
    public void initialisationTimeoutCancelClosesTheChat() {
        StandInServer server = server();
        server.stop();
        try {
            // Runs twice, first with the negative button and then with the back key, and each must
            // finish the activity.
            for (boolean back : new boolean[] {false, true}) {
                controller = Robolectric.buildActivity(ChatActivity.class).setup();
                awaitErrorDialog();
                AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
                if (back) {
                    // Both down and up are dispatched, because a dialog acts on the back key when
                    // it is released.
                    error.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    error.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                } else {
                    error.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
                }
                TestSupport.idle(100);
                assertTrue(back ? "back on the error dialog" : "its cancel button", activity().isFinishing());
                // Destroys this activity before the next round builds a new one.
                controller.pause().stop().destroy();
            }
        } finally {
            server.start(server.getPort());
        }
    }
}
