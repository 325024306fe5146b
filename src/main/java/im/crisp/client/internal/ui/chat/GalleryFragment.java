/*
 * Shows the cached message file attachments in a swipeable pager with overlay controls, starting
 * at a chosen file. The field currentPosition is changed by page selection and read by the
 * navigation buttons, the controls margin and the download. Pages report their top margin and zoom
 * state back through GalleryPage.Listener. While a page is zoomed, paging is locked and only the
 * zoom button shows. Download first asks for storage write permission through ActivityTracker, and
 * once it is granted, enqueues the current file with DownloadManager into the public Downloads
 * directory.
 */
package im.crisp.client.internal.ui.chat;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import im.crisp.client.R;
import im.crisp.client.internal.cache.ChatCache;
import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.model.content.File;
import im.crisp.client.internal.ui.adapter.gallery.GalleryAdapter;
import im.crisp.client.internal.ui.adapter.gallery.GalleryPage;
import im.crisp.client.internal.utils.ActivityTracker;
import im.crisp.client.internal.utils.ClientUtils;
import im.crisp.client.internal.utils.DisableViewPager;
import im.crisp.client.internal.utils.RoundedDrawable;

public class GalleryFragment extends Fragment
        implements GalleryPage.Listener,
        ActivityTracker.PermissionListener {

    /**
     * Read once when the fragment is built; every position used by this class indexes this list.
     */
    private final List<File> attachments = ChatCache.getInstance().getMessageBodies();
    /**
     * Holds one margin per attachment, each starting at 0 and later filled by onTopMarginChanged;
     * its size is fixed here, so a position past the end makes set or get throw.
     */
    private final List<Integer> topMargins = new ArrayList<>(Collections.nCopies(attachments.size(), 0));
    private DisableViewPager pager;
    private FrameLayout controlsContainer;
    private AppCompatImageButton previousButton, downloadButton, closeButton, nextButton, zoomButton;
    private int currentPosition;
    private GalleryPage zoomedPage;

    /**
     * Opens the gallery at the first attachment.
     */
    public GalleryFragment() {
        this(null);
    }

    private GalleryFragment(@Nullable File file) {
        // indexOf compares with equals; a file absent from the list gives -1 and falls back to 0.
        // For example, a file at index 2 of 5 starts the pager at 2.
        int startFrom = file != null ? attachments.indexOf(file) : -1;
        currentPosition = startFrom != -1 ? startFrom : 0;
    }

    /**
     * Only way to choose the starting file; the public constructor always starts at position 0.
     */
    public static GalleryFragment newInstance(@Nullable File file) {
        return new GalleryFragment(file);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.crisp_fragment_gallery, container, false);
        // Initialize gallery view
        pager = new DisableViewPager(inflater.getContext());
        // Passing this fragment lets each page report margin changes and zoom through the listener
        // methods below.
        pager.setAdapter(new GalleryAdapter(getContext(), attachments, this));
        pager.setCurrentItem(currentPosition);
        // noinspection ConstantConditions
        ((FrameLayout) view.findViewById(R.id.crisp_gallery_pager_placeholder)).addView(
                pager,
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                )
        );
        // Bind controls
        controlsContainer = view.findViewById(R.id.crisp_gallery_controls);
        previousButton = view.findViewById(R.id.crisp_gallery_previous);
        downloadButton = view.findViewById(R.id.crisp_gallery_download);
        closeButton = view.findViewById(R.id.crisp_gallery_close);
        nextButton = view.findViewById(R.id.crisp_gallery_next);
        zoomButton = view.findViewById(R.id.crisp_gallery_zoom);
        // Apply background to buttons
        applyButtonBackground();
        // Sets the arrows for the starting position, since onPageSelected fires only on later
        // changes.
        updateNavigationButtons();
        // Bind controls listeners
        bindListeners();
        return view;
    }

    /**
     * Apply the rounded background with default color to every button.
     */
    private void applyButtonBackground() {
        int buttonColor = getResources().getColor(R.color.crisp_chat_imagegallery_button_normal_background);
        // 40 dp converted to pixels, used as the edge size of the rounded background.
        int edge = (int) ClientUtils.dpToPx(40);
        // One drawable instance is shared by all five buttons.
        RoundedDrawable drawable = new RoundedDrawable(buttonColor, edge);
        previousButton.setBackgroundDrawable(drawable);
        downloadButton.setBackgroundDrawable(drawable);
        closeButton.setBackgroundDrawable(drawable);
        nextButton.setBackgroundDrawable(drawable);
        zoomButton.setBackgroundDrawable(drawable);
    }

    private void bindListeners() {
        // With one or no attachment no page listener is added, so the controls never hide on swipe
        // and the margin changes only through onTopMarginChanged.
        if (attachments.size() > 1) {
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    // Must be stored first, because the two updates below read currentPosition.
                    currentPosition = position;
                    updateControlsMargin();
                    updateNavigationButtons();
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    // Controls hide while the pager is dragged or settling and come back once it
                    // is idle.
                    switch (state) {
                        case ViewPager.SCROLL_STATE_IDLE:
                            showControls();
                            break;
                        case ViewPager.SCROLL_STATE_DRAGGING:
                        case ViewPager.SCROLL_STATE_SETTLING:
                            hideControls();
                            break;
                    }
                }

                @Override
                public void onPageScrolled(int position, float offset, int offsetPixels) {

                }
            });
        }
        // The arrows are hidden at the ends by updateNavigationButtons, which keeps these targets
        // inside the list.
        previousButton.setOnClickListener(v -> pager.setCurrentItem(currentPosition - 1, true));
        nextButton.setOnClickListener(v -> pager.setCurrentItem(currentPosition + 1, true));
        // Closing goes through the bus refresh instead of removing this fragment directly.
        closeButton.setOnClickListener(v -> CrispBus.getInstance().refresh());
        downloadButton.setOnClickListener(v -> {
            try {
                // The answer arrives in onPermissionResult under PERMISSION_REQUEST_CODE;
                // requireActivity throws IllegalStateException when detached, which is caught so
                // the tap does nothing.
                ActivityTracker
                        .getInstance()
                        .requestPermissions(requireActivity(), PERMISSION_REQUEST_CODE,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                getResources().getString(R.string.crisp_permission_writeexternalstorage_title),
                                getResources().getString(R.string.crisp_permission_writeexternalstorage_why),
                                GalleryFragment.this
                        );
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        });
        // The zoom button is only visible while a page is zoomed. Clearing zoomedPage makes
        // toggleZoom take the unlock branch.
        zoomButton.setOnClickListener(v -> {
            zoomedPage.resetZoom();
            zoomedPage = null;
            toggleZoom();
        });
    }

    private void showControls() {
        // Visibility is set only when it differs, so repeated scroll states cause no extra work.
        if (controlsContainer.getVisibility() != View.VISIBLE) {
            controlsContainer.setVisibility(View.VISIBLE);
        }
    }

    private void hideControls() {
        if (controlsContainer.getVisibility() != View.GONE) {
            controlsContainer.setVisibility(View.GONE);
        }
    }

    private void updateControlsMargin() {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) controlsContainer.getLayoutParams();
        // Set back so a layout follows even when the controls are already visible.
        params.topMargin = topMargins.get(currentPosition);
        controlsContainer.setLayoutParams(params);
    }

    private void updateNavigationButtons() {
        // Example: with 3 attachments, position 1 shows both arrows and position 2 shows only
        // previous; with 1 attachment both stay hidden.
        if (currentPosition == 0) {
            previousButton.setVisibility(View.GONE);
            nextButton.setVisibility(attachments.size() > 1 ? View.VISIBLE : View.GONE);
        } else if (currentPosition == attachments.size() - 1) {
            nextButton.setVisibility(View.GONE);
            previousButton.setVisibility(attachments.size() > 1 ? View.VISIBLE : View.GONE);
        } else {
            previousButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.VISIBLE);
        }
    }

    private void toggleZoom() {
        // A non-null zoomedPage means a page is zoomed. Paging is then disabled and only the zoom
        // button is shown.
        if (zoomedPage != null) {
            // Lock paging while a page is zoomed
            pager.setEnabled(false);
            hideControls();
            zoomButton.setVisibility(View.VISIBLE);
        } else {
            pager.setEnabled(true);
            showControls();
            zoomButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onTopMarginChanged(int position, int topMargin) {
        // Stored for every position, so selecting that page later restores its margin.
        topMargins.set(position, topMargin);
        // Other pages only record their margin; the controls follow the page on screen.
        if (position == currentPosition) {
            // Update UI if this is the current page
            updateControlsMargin();
            showControls();
        }
    }

    // Page listener

    @Override
    public void onZoomPageAttached(@NonNull GalleryPage zoomPage) {
        // A non-null zoomedPage makes toggleZoom lock paging and hide the controls.
        this.zoomedPage = zoomPage;
        toggleZoom();
    }

    // Permissions

    private static final int PERMISSION_REQUEST_CODE = 0x3000;

    /**
     * Turns an attachment name into a single file name within the destination directory.
     */
    @Nullable
    private static String toFileName(@Nullable String name) {
        if (name == null) {
            return null;
        }
        // Path separators become underscores so the name stays one entry in Downloads; for example
        // "a/../b.png" becomes "a_.._b.png".
        String fileName = name.replace('/', '_').replace('\\', '_');
        // A bare "." or ".." would still name a directory, so it becomes "_" or "__".
        if (fileName.equals(".") || fileName.equals("..")) {
            fileName = fileName.replace('.', '_');
        }
        return fileName;
    }

    @Override
    public void onPermissionResult(@NonNull Context context, int requestCode, @NonNull String permission, int result) {
        // Results for any other request code or permission are ignored.
        if (requestCode == PERMISSION_REQUEST_CODE && permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (result == PackageManager.PERMISSION_GRANTED) {
                // Uses the page shown when the result arrives, which is the page the user tapped
                // download on unless it changed meanwhile.
                File file = attachments.get(currentPosition);
                Uri uri = Uri.parse(file.getUrl().toString());
                String name = file.getName();
                // The system service performs the download, showing a notification that stays
                // after completion.
                DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                // Enqueue the request to the DownloadManager
                // noinspection ConstantConditions
                downloadManager.enqueue(
                        new DownloadManager.Request(uri)
                                .setTitle(name)
                                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, toFileName(name))
                );
            } else {
                // Denial only shows a long toast; no download is queued.
                Toast.makeText(
                        context,
                        getResources().getText(R.string.crisp_permission_writeexternalstorage_failed),
                        Toast.LENGTH_LONG
                ).show();
            }
        }
    }
}
