/*
 * Exercises the media features of the chat screen under Robolectric: attaching files through the
 * system picker and the upload checks, the image gallery with paging, pinch zoom and download,
 * opening file messages, playing audio, retrying images and GIFs after a failed download, and
 * picking smileys and GIFs from the media panel. Files to attach are served by the PickedFiles
 * provider. Images, audio and documents are instead stored on the test server with putFile and
 * sent into the session as server-side messages. Each test starts from a freshly configured SDK
 * and an open chat activity, and polls with await because uploads, downloads and UI updates finish
 * asynchronously.
 */
package im.crisp.client;

import static im.crisp.client.TestSupport.await;
import static im.crisp.client.TestSupport.find;
import static im.crisp.client.TestSupport.freshSdk;
import static im.crisp.client.TestSupport.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import im.crisp.client.internal.cache.ChatCache;
import im.crisp.client.internal.cache.ImageCache;
import im.crisp.client.internal.content.Link;
import im.crisp.client.internal.ui.adapter.gallery.GalleryPage;
import im.crisp.client.internal.utils.ChatState;
import im.crisp.client.internal.utils.DelayedLoadingImageView;
import im.crisp.client.internal.utils.GifDecoder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import javax.imageio.ImageIO;

import standin.Session;
import standin.StandInServer;

/** Smileys, GIFs, attachments and the viewers of the chat screen (U6 to U9), against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {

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
     * Looks up the test server's record for the session the SDK cached; the tests poll its
     * messages and upload count.
     */
    private Session session() {
        return server().getSession(ChatCache.getInstance().getSession().getSessionId());
    }

    /**
     * The placeholder that hosts the smiley and GIF panel; whether it is shown tells whether the
     * panel is open.
     */
    private View panel() {
        return activity().findViewById(R.id.crisp_fragment_media_selection_placeholder);
    }

    /** Picked files: a name, a reported size and a type; the resolver serves their bytes. */
    public static final class PickedFiles extends ContentProvider {

        /**
         * Authority under which the attachment test registers this provider with
         * setupContentProvider; add builds its URIs from it.
         */
        static final String AUTHORITY = "im.crisp.client.test.files";
        /**
         * Maps a file name to its reported size and its type; it is static, so entries stay for
         * later queries and a reused name replaces the earlier entry.
         */
        static final Map<String, Object[]> FILES = new HashMap<>();

        /**
         * Records the file and registers a supplier on Robolectric's content resolver, so opening
         * the URI yields a new stream over the given bytes; the reported size need not match the
         * bytes, which lets a test give a false size.
         */
        static Uri add(String name, int reportedSize, String type, byte[] bytes) {
            FILES.put(name, new Object[]{reportedSize, type});
            Uri uri = Uri.parse("content://" + AUTHORITY + "/" + name);
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                    .registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
            return uri;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // One row with the display name and the size recorded by add; a URI whose name was
            // never added throws a NullPointerException here.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[]{uri.getLastPathSegment(), FILES.get(uri.getLastPathSegment())[0]});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return (String) FILES.get(uri.getLastPathSegment())[1];
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Picks the file through the attachment dialog and the system picker, as the user does. */
    private void attach(Uri file) {
        // The attachment button opens a choice dialog whose positive button leads to the system
        // picker, and the picker request must ask for any image type.
        activity().findViewById(R.id.crisp_button_attachment_add).performClick();
        TestSupport.idle(50);
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle(50);
        // getNextStartedActivityForResult takes the pending request, and receiveResult hands the
        // file URI back to the activity as if the user had picked it.
        Intent picker = shadowOf(activity()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        shadowOf(activity()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(file));
    }

    /** The content of the file message of that name that reached the stand-in, or null. */
    private static Map<?, ?> sentFile(Session session, String name) {
        // Only messages of type "file" are searched; the first whose content carries the given
        // name is returned.
        return session.getMessages().stream().filter(m -> "file".equals(m.get("type"))).map(m -> (Map<?, ?>) m.get("content"))
                .filter(content -> name.equals(content.get("name"))).findFirst().orElse(null);
    }

    @Test
    public void attachmentIsUploadedAndSentOrRefusedWithItsMessage() throws IOException {
        Robolectric.setupContentProvider(PickedFiles.class, PickedFiles.AUTHORITY);
        // 4000 zero bytes serve as the content of every attachment that reads real data.
        byte[] image = new byte[4000];
        Session session = session();
        try {
            attach(PickedFiles.add("photo.png", image.length, "image/png", image));
            await("the file message", () -> sentFile(session, "photo.png") != null);
            assertEquals("image/png", sentFile(session, "photo.png").get("type"));
            // Exactly one upload has reached the server at this point.
            assertEquals(1, session.getUploads());

            Uri streamed = PickedFiles.add("streamed.png", image.length, "image/png", image);
            // The same 4000 bytes are served as 1000 then 3000 bytes; a single read of a
            // SequenceInputStream returns at most the first 1000, so the upload must keep reading
            // to the end, and the file fetched back from its URL must be 4000 bytes long.
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(streamed,
                    () -> new SequenceInputStream(new ByteArrayInputStream(image, 0, 1000), new ByteArrayInputStream(image, 1000, 3000)));
            attach(streamed);
            await("the streamed file message", () -> sentFile(session, "streamed.png") != null);
            try (InputStream uploaded = new URL((String) sentFile(session, "streamed.png").get("url")).openStream()) {
                assertEquals(image.length, uploaded.readAllBytes().length);
            }

            // With a 1000-byte limit, a file reporting 4000 bytes is refused with the size alert.
            server().setUploadSizeLimit(1000);
            attach(PickedFiles.add("big.png", image.length, "image/png", image));
            await("the size alert", () -> find(screen(), TextView.class, "This file is too large to be sent.") != null);

            // This file reports 10 bytes, passing the size check, but sends 4000, so the upload
            // fails and the upload error is shown instead.
            attach(PickedFiles.add("lying.png", 10, "image/png", image));
            await("the upload error", () -> find(screen(), TextView.class, "The file could not be uploaded.") != null);

            // Setting the quota to the number of uploads already made leaves no room, so even a
            // 10-byte file gets the quota alert.
            server().setUploadQuota(session.getUploads());
            attach(PickedFiles.add("small.png", 10, "image/png", new byte[10]));
            await("the quota alert", () -> find(screen(), TextView.class, "Upload quota reached. Please try again later.") != null);
        } finally {
            // The limit and quota are put back even when an assertion fails, so they do not hold
            // for later uses of server().
            server().setUploadSizeLimit(10_000_000);
            server().setUploadQuota(10);
        }
    }

    /**
     * Encodes a 64 by 48 image filled with one RGB colour as PNG; different colours make the
     * gallery images different files.
     */
    private static byte[] png(int rgb) throws IOException {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 48; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** One second of silence, 8 kHz 16-bit mono PCM in a WAV file. */
    private static byte[] wav() {
        int samples = 8000;
        // 44 header bytes plus two bytes per sample gives 44 + 8000 × 2 = 16044 bytes, and
        // everything after the header stays zero, which is silence.
        ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length minus 8 (36 + 16000). The 16-byte fmt chunk holds PCM
        // format 1, one channel, 8000 Hz, a byte rate of 8000 × 2 = 16000, block align 2 and 16
        // bits per sample. The data chunk then declares 16000 bytes.
        wav.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(samples * 2);
        return wav.array();
    }

    private long sendFile(Session session, String name, String type, byte[] bytes) {
        // Stores the bytes on the test server, then sends into the session a file message that
        // points at the stored URL; returns the id that sendMessage gives back.
        String url = server().putFile(name, type, bytes);
        return server().sendMessage(session.getId(), null, "file", StandInServer.map("name", name, "type", type, "url", url));
    }

    @Test
    public void imagesOpenInTheGalleryAndFilesAndAudioOpenOrPlay() throws Exception {
        Session session = session();
        sendFile(session, "red.png", "image/png", png(0xE53935));
        sendFile(session, "blue.png", "image/png", png(0x1E88E5));
        RecyclerView list = activity().findViewById(R.id.crisp_recycler_messages);
        // Two message bodies in the cache means both file messages arrived; the next wait checks
        // that both rows show an image view.
        await("both images", () -> ChatCache.getInstance().getMessageBodies().size() == 2);
        await("the image rows", () -> TestSupport.shown(list).stream().filter(v -> v instanceof GalleryPage || v instanceof DelayedLoadingImageView).count() == 2);

        View first = TestSupport.shown(list).stream().filter(v -> v instanceof DelayedLoadingImageView).findFirst().get();
        // Climbs from the image view to the row that is a direct child of the list, and the long
        // click is made on that row.
        while (!(first.getParent() instanceof RecyclerView)) {
            first = (View) first.getParent();
        }
        first.performLongClick();
        await("the gallery", () -> activity().findViewById(R.id.crisp_gallery_controls) != null
                && activity().findViewById(R.id.crisp_gallery_controls).isShown());
        ViewPager pager = (ViewPager) ((ViewGroup) activity().findViewById(R.id.crisp_gallery_pager_placeholder)).getChildAt(0);
        assertEquals(0, pager.getCurrentItem());
        // Next moves to the blue image; the 400 ms idle lets the page change settle before the
        // position is read.
        activity().findViewById(R.id.crisp_gallery_next).performClick();
        TestSupport.idle(400);
        assertEquals(1, pager.getCurrentItem());

        // The pager's second child is taken as the blue page, and its image must be loaded before
        // the pinch.
        GalleryPage page = (GalleryPage) pager.getChildAt(1);
        await("the image in the page", () -> page.getDrawable() != null);
        pinch(page);
        // After the pinch the zoom button shows and the pager is disabled; pressing the button
        // must enable the pager again and show the controls.
        await("the zoom button", () -> activity().findViewById(R.id.crisp_gallery_zoom).isShown());
        assertFalse(pager.isEnabled());
        activity().findViewById(R.id.crisp_gallery_zoom).performClick();
        assertTrue(pager.isEnabled());
        assertTrue(activity().findViewById(R.id.crisp_gallery_controls).isShown());

        // Downloading first asks for write permission on external storage. Granting it and passing
        // the result to onRequestPermissionsResult must queue exactly one DownloadManager request,
        // for the image on the current page.
        activity().findViewById(R.id.crisp_gallery_download).performClick();
        TestSupport.idle(50);
        ShadowActivity.PermissionsRequest request = shadowOf(activity()).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(activity()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        DownloadManager downloads = (DownloadManager) activity().getSystemService(Context.DOWNLOAD_SERVICE);
        await("the download", () -> shadowOf(downloads).getRequestCount() == 1);
        try (Cursor download = downloads.query(new DownloadManager.Query())) {
            assertTrue(download.moveToFirst());
            assertTrue(download.getString(download.getColumnIndexOrThrow(DownloadManager.COLUMN_URI)).endsWith("/blue.png"));
        }

        activity().findViewById(R.id.crisp_gallery_close).performClick();
        await("the gallery closed", () -> activity().findViewById(R.id.crisp_gallery_controls) == null
                || !activity().findViewById(R.id.crisp_gallery_controls).isShown());

        // The PDF opens through an https VIEW intent, so a viewer activity is registered for that
        // intent to resolve.
        sendFile(session, "terms.pdf", "application/pdf", new byte[]{'%', 'P', 'D', 'F'});
        await("the file", () -> find(screen(), TextView.class, "terms.pdf") != null);
        ComponentName viewer = new ComponentName("org.example", "org.example.Viewer");
        shadowOf(activity().getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(activity().getPackageManager()).addIntentFilterForActivity(viewer, filter);
        TestSupport.row(screen(), "terms.pdf").findViewById(R.id.crisp_download_message).performClick();
        Intent open = shadowOf(activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertTrue(open.getDataString().endsWith("/terms.pdf"));

        String audio = server().putFile("hello.wav", "audio/wav", wav());
        // The duration of 1 second shows as "0:01" before playback; the first click must leave the
        // button checked and enabled, the second unchecked.
        server().sendMessage(session.getId(), null, "audio", StandInServer.map("type", "audio/wav", "url", audio, "duration", 1));
        await("the audio", () -> activity().findViewById(R.id.crisp_audio_control) != null
                && activity().findViewById(R.id.crisp_audio_control).isShown());
        CompoundButton play = activity().findViewById(R.id.crisp_audio_control);
        TextView time = activity().findViewById(R.id.crisp_audio_time);
        assertEquals("0:01", time.getText().toString());
        play.performClick();
        await("playing", () -> play.isChecked() && play.isEnabled());
        play.performClick();
        await("stopped", () -> !play.isChecked());
    }

    /**
     * Sends a two-finger spread around the view's centre: the second finger goes down at step 0,
     * then ten moves follow 20 ms apart, each finger 15 px further out, from 20 px to 170 px on
     * each side.
     */
    private static void pinch(View view) {
        long time = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        properties[0].id = 0;
        properties[1].id = 1;
        for (int step = 0; step <= 10; step++) {
            float spread = 20 + step * 15;
            MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            coords[0].x = x - spread;
            coords[0].y = y;
            coords[1].x = x + spread;
            coords[1].y = y;
            // The second finger's down carries its pointer index 1 in the action's pointer-index
            // bits, as MotionEvent expects for ACTION_POINTER_DOWN.
            int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            if (step == 0) {
                // Step 0 first sends a plain ACTION_DOWN counting one pointer, so the gesture
                // starts as an ordinary touch.
                view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 1, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
            }
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 20, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        TestSupport.idle(50);
    }

    @Test
    public void gifLoadsOnceTheServerIsBackAfterAFailedDownload() throws Exception {
        // The load must fail while the server is stopped, reporting false through onLoadFailed,
        // and a later load of the same link must deliver a decoder.
        Link link = new Link("gif", new URL(server().getUrl() + "/gifs/thanks.gif"));
        List<Object> results = new CopyOnWriteArrayList<>();
        ImageCache.LoadCallback callback = new ImageCache.LoadCallback() {
            @Override public void onGifLoaded(GifDecoder gif) { results.add(gif); }
            @Override public void onLoadFailed() { results.add(false); }
        };
        server().stop();
        try {
            ImageCache.getInstance().load(link, callback);
            await("the failed load", () -> results.size() == 1);
        } finally {
            // server() is called again before the second load, which the test expects to succeed.
            server();
        }
        assertEquals(false, results.get(0));
        ImageCache.getInstance().load(link, callback);
        await("the second load", () -> results.size() == 2);
        assertTrue(results.get(1) instanceof GifDecoder);
    }

    @Test
    public void previewShowsOnceTheServerIsBackAfterAFailedDownload() throws Exception {
        URL url = new URL(server().putFile("green.png", "image/png", png(0x43A047)));
        DelayedLoadingImageView view = new DelayedLoadingImageView(activity());
        // Each load is started by setting the URL and then measuring the view at exactly 200 by
        // 200 pixels.
        int exactly = View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY);
        server().stop();
        try {
            view.setImageURL(url);
            view.measure(exactly, exactly);
            // Downloads run one after another on AsyncTask's serial executor: this runs after it.
            AtomicBoolean over = new AtomicBoolean();
            AsyncTask.execute(() -> over.set(true));
            await("the failed download", over::get);
        } finally {
            server();
        }
        // The failed download leaves no drawable; the repeat below must fetch the image and show
        // it.
        assertEquals(null, view.getDrawable());
        view.setImageURL(url);
        view.measure(exactly, exactly);
        await("the preview", () -> view.getDrawable() != null);
    }

    @Test
    public void smileyPickGoesIntoTheTextBox() {
        activity().findViewById(R.id.crisp_button_smiley_add).performClick();
        await("the smiley panel", () -> panel().isShown() && activity().findViewById(R.id.crisp_recycler_smileys) != null
                && ((RecyclerView) activity().findViewById(R.id.crisp_recycler_smileys)).getChildCount() > 0);
        // recreate rebuilds the activity as a rotation does; the panel must come back with exactly
        // one child in its placeholder, not a second copy.
        controller.recreate();
        await("the smiley panel after a rotation", () -> panel().isShown() && activity().findViewById(R.id.crisp_recycler_smileys) != null
                && ((RecyclerView) activity().findViewById(R.id.crisp_recycler_smileys)).getChildCount() > 0);
        assertEquals(1, ((ViewGroup) panel()).getChildCount());

        ((RecyclerView) activity().findViewById(R.id.crisp_recycler_smileys)).getChildAt(0).performClick();

        EditText compose = activity().findViewById(R.id.crisp_edittext_compose);
        await("the smiley in the text box", () -> !compose.getText().toString().trim().isEmpty());
        // The first smiley of ChatState's list is inserted as its text followed by a space, and
        // the panel closes after the pick.
        assertEquals(ChatState.getList().get(0).toText() + " ", compose.getText().toString());
        await("the panel closed", () -> !panel().isShown());
    }

    @Test
    public void gifSearchShowsMatchesAndAPickIsSentAsAnimation() {
        activity().findViewById(R.id.crisp_button_smiley_add).performClick();
        await("the media panel", () -> activity().findViewById(R.id.crisp_checkbox_gifs) != null);
        activity().findViewById(R.id.crisp_checkbox_gifs).performClick();
        RecyclerView grid = activity().findViewById(R.id.crisp_recycler_gifs);
        // Five GIFs are listed before any search.
        await("every GIF", () -> grid.getAdapter().getItemCount() == 5);
        RecyclerView.Adapter<?> gifs = grid.getAdapter();
        // Detaching and reattaching the same adapter makes the grid rebuild its rows, and the
        // search below must still update the grid afterwards.
        grid.setAdapter(null);
        grid.setAdapter(gifs);

        ((SearchView) activity().findViewById(R.id.crisp_search_gifs)).setQuery("cat", false);
        await("the matching GIFs", () -> grid.getAdapter().getItemCount() == 1 && grid.getChildCount() == 1);

        // Tapping the image of the only match must send an animation message whose URL contains
        // the search term.
        grid.getChildAt(0).findViewById(R.id.crisp_image_gif).performClick();
        Session session = session();
        await("the animation message", () -> session.getMessages().stream().anyMatch(m -> "animation".equals(m.get("type"))
                && String.valueOf(((Map<?, ?>) m.get("content")).get("url")).contains("cat")));
        await("the panel closed", () -> !panel().isShown());
        // The pick cleared the search box, whose search may go out 100 ms later: not in the next test.
        TestSupport.idle(300);
    }
}
