/*
 * Runs one full chat exchange under Robolectric. It starts the local server, configures the SDK
 * with a website id, and builds ChatActivity through its lifecycle. Then it types and sends a
 * message, has the server answer, prints the visible texts and renders the window to a PNG. Every
 * step that waits on asynchronous work goes through waitFor, which keeps running the paused main
 * looper until its condition holds. The reply is sent only after the server has recorded the
 * user's message, because sendText needs the session id taken from getLastSession.
 */
package im.crisp.example;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import im.crisp.client.ChatActivity;
import im.crisp.client.Crisp;
import im.crisp.client.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInServer;

/**
 * The host app's part, run under Robolectric: configure the SDK, open the chat, send a message;
 * the stand-in server plays the website and its operator. Prints the messages shown and writes
 * target/chat-example.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatExample {

    @Test
    public void run() throws Exception {
        StandInServer server = new StandInServer().start();
        System.out.println("Stand-in server at " + server.getUrl());

        Crisp.configure(RuntimeEnvironment.getApplication(), "test-website");
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class).setup();
        // Both checks are needed: the compose field is used right below, and the later
        // getLastSession().getMessages() and getId() calls would throw if no session had been
        // recorded yet.
        waitFor(() -> chat.get().findViewById(R.id.crisp_edittext_compose) != null && server.getLastSession() != null);

        EditText compose = chat.get().findViewById(R.id.crisp_edittext_compose);
        compose.setText("Hello! Do you ship to Nantes?");
        // Calling onEditorAction with IME_ACTION_SEND runs the field's editor action listener the
        // same way a keyboard Send key would, so the text goes through the app's own send path.
        compose.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEND);
        waitFor(() -> server.getLastSession().getMessages().size() > 0);
        server.sendText(server.getLastSession().getId(), "Hi! Yes, we ship all over France.");
        // This searches the whole decor view, not only the messages placeholder, so the reply
        // counts wherever it is rendered.
        waitFor(() -> texts(chat.get().getWindow().getDecorView()).contains("Hi! Yes, we ship all over France."));

        System.out.println("Messages shown:");
        // Only texts under the messages placeholder are printed, in depth-first child order.
        for (String text : texts(chat.get().findViewById(R.id.crisp_fragment_messages_placeholder))) {
            System.out.println("  " + text);
        }
        File png = render(chat.get().getWindow().getDecorView(), new File("target/chat-example.png"));
        System.out.println("Screen written to " + png.getAbsolutePath());
        server.stop();
    }

    /**
     * Polls every 50 ms for at most 20 s, idling the main looper on each pass so that posted UI
     * work runs. It does not throw on timeout; it just returns, and a later step fails instead.
     * When the condition is already true on the first check, the loop is skipped and only the
     * final idle runs.
     */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One more idle after the loop flushes work posted by the change that made the condition
        // true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // EditText is a TextView, so it is excluded to keep typed but unsent text out of the
        // results. isShown drops hidden views, and empty texts are skipped.
        if (view instanceof TextView && !(view instanceof EditText) && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts.addAll(texts(group.getChildAt(i)));
            }
        }
        return texts;
    }

    private static File render(View decor, File out) throws Exception {
        int width = 480, height = 800;
        // The decor view is measured and laid out at exactly 480x800 before draw, since draw on a
        // view with no layout would paint nothing. The NATIVE graphics mode above gives the Bitmap
        // real pixels.
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // FileOutputStream throws if the target directory does not exist.
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        return out;
    }
}
