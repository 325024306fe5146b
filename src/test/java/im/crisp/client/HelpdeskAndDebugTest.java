/*
 * Drives the chat screen under Robolectric to check two dialogs end to end. The helpdesk's article
 * list is narrowed by a typed query, and its articles open first in a web view and then in an
 * outside browser. The debug panel's buttons must change the visitor's email, nickname, session
 * data and events as the test server sees them. Each test starts from a freshly configured SDK and
 * the chat activity that setUp opens. Dialogs are found through shownFragment and polled with
 * await, because they appear asynchronously.
 */
package im.crisp.client;

import static im.crisp.client.TestSupport.await;
import static im.crisp.client.TestSupport.freshSdk;
import static im.crisp.client.TestSupport.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.internal.cache.ChatCache;
import im.crisp.client.internal.ui.dialog.DebugDialogFragment;
import im.crisp.client.internal.ui.dialog.HelpdeskDialog;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.Session;

/** The helpdesk search (U11) and the debug panel (U13), against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HelpdeskAndDebugTest {

    private ActivityController<ChatActivity> controller;

    @Before
    public void setUp() {
        Crisp.configure(freshSdk(), TestSupport.WEBSITE);
        controller = TestSupport.openChat();
    }

    private ChatActivity activity() {
        return controller.get();
    }

    private View screen() {
        return activity().getWindow().getDecorView();
    }

    /**
     * Returns the first fragment of the given type that already has a view, so a fragment that is
     * added but not yet created, or already torn down, counts as not shown; returns null when none
     * matches.
     */
    private <T extends Fragment> T shownFragment(Class<T> type) {
        for (Fragment fragment : activity().getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.getView() != null) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    @Test
    public void helpdeskSearchesSuggestsAndOpensArticles() {
        RecyclerView channels = activity().findViewById(R.id.crisp_recycler_chat_header_channels);
        // The first entry of the header's channel list is the one that opens the helpdesk dialog.
        channels.getChildAt(0).performClick();
        await("the helpdesk", () -> shownFragment(HelpdeskDialog.class) != null);
        View helpdesk = shownFragment(HelpdeskDialog.class).getView();
        RecyclerView results = helpdesk.findViewById(R.id.crisp_helpdesk_search_results);
        // The unfiltered list holds four articles; typing "ship" below must narrow it to one, and
        // the suggestion line must then repeat that article's title.
        await("every article", () -> results.getAdapter().getItemCount() == 4);

        ((EditText) helpdesk.findViewById(R.id.crisp_helpdesk_search_field)).setText("ship");
        TextView suggestion = helpdesk.findViewById(R.id.crisp_helpdesk_search_suggest);
        // Both the adapter count and the laid-out child count are awaited, so getChildAt(0) below
        // reads the row of the filtered result and not a leftover row.
        await("the matching article", () -> results.getAdapter().getItemCount() == 1 && results.getChildCount() == 1);
        await("the suggestion", () -> suggestion.getText().length() > 0);
        String title = ((TextView) results.getChildAt(0)).getText().toString();
        assertEquals(title, suggestion.getText().toString());

        results.getChildAt(0).performClick();
        WebView article = helpdesk.findViewById(R.id.crisp_helpdesk_article_content);
        assertTrue(helpdesk.findViewById(R.id.crisp_helpdesk_article).isShown());
        String url = shadowOf(article).getLastLoadedUrl();
        // The loaded URL doubles as the assertion message, so a mismatch reports the actual
        // address next to the expected local server prefix.
        assertTrue(url, url.startsWith("https://127.0.0.1:" + server().getPort() + "/en/article/"));

        // An activity handling https VIEW intents is registered so that the open button's intent
        // resolves; the started intent must carry exactly the URL the web view loaded.
        ComponentName browser = new ComponentName("org.example", "org.example.Browser");
        shadowOf(activity().getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(activity().getPackageManager()).addIntentFilterForActivity(browser, filter);
        helpdesk.findViewById(R.id.crisp_helpdesk_article_open).performClick();
        Intent open = shadowOf(activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(url, open.getDataString());
    }

    @Test
    public void debugPanelCallsThePublicCalls() {
        // The server's record of the session is looked up by the id the SDK cached; its getters
        // are polled below because the panel's changes reach the server asynchronously.
        Session session = server().getSession(ChatCache.getInstance().getSession().getSessionId());
        View debugButton = activity().findViewById(R.id.crisp_fab_debug);
        // The debug button stays hidden, yet performClick still runs its listener, which opens the
        // panel.
        assertEquals(View.GONE, debugButton.getVisibility());
        debugButton.performClick();
        await("the debug panel", () -> shownFragment(DebugDialogFragment.class) != null);
        View panel = shownFragment(DebugDialogFragment.class).getView();

        EditText mail = panel.findViewById(R.id.crisp_text_mail);
        mail.setText("not-an-email");
        panel.findViewById(R.id.crisp_button_mail_set).performClick();
        // An invalid address must set an error on the field, and the valid one typed next must
        // clear it.
        assertNotNull(mail.getError());
        mail.setText("debug@example.com");
        panel.findViewById(R.id.crisp_button_mail_set).performClick();
        assertNull(mail.getError());

        ((EditText) panel.findViewById(R.id.crisp_text_nickname)).setText("Debugger");
        panel.findViewById(R.id.crisp_button_nickname_set).performClick();

        ((EditText) panel.findViewById(R.id.crisp_text_session_data_key)).setText("seats");
        ((EditText) panel.findViewById(R.id.crisp_text_session_data_value)).setText("4");
        panel.findViewById(R.id.crisp_button_set_session_data).performClick();

        ((Spinner) panel.findViewById(R.id.crisp_spinner_event_color)).setSelection(8);
        // Position 8 of the colour spinner is the entry checked as "red" in the event below; the
        // short idle lets the selection be delivered before the event is built.
        TestSupport.idle(50);
        ((EditText) panel.findViewById(R.id.crisp_text_event_name)).setText("checkout");
        ((EditText) panel.findViewById(R.id.crisp_text_event_key)).setText("total");
        ((EditText) panel.findViewById(R.id.crisp_text_event_value)).setText("99");
        // The key and value are added to the pending event before the event is set, so the event
        // reaches the server with "total" in its data.
        panel.findViewById(R.id.crisp_button_add_event_data).performClick();
        panel.findViewById(R.id.crisp_button_set_event).performClick();

        await("the values on the server", () -> "debug@example.com".equals(session.getEmail())
                && "Debugger".equals(session.getNickname()) && !session.getEvents().isEmpty()
                && session.getData().containsKey("seats"));
        // The value typed as the text "4" must arrive on the server as a number.
        assertEquals(4, ((Number) session.getData().get("seats")).intValue());
        Map<?, ?> event = (Map<?, ?>) session.getEvents().get(0);
        assertEquals("checkout", event.get("name"));
        assertEquals("red", event.get("color"));
        assertEquals(99, ((Number) ((Map<?, ?>) event.get("data")).get("total")).intValue());
    }
}
