/*
 * Shows a searchable grid of animated GIFs in five columns with spaced cells. Typing in the
 * SearchView stores the text in query and debounces it through a single Timer, whose task asks
 * CrispBus to search for the latest query 100 ms after the last keystroke. The bus listener is
 * registered between onStart and onStop. It places returned links into the GifAdapter on the UI
 * thread and clears the search when a link event arrives. The layout manager and adapter are built
 * in onAttach, before onCreateView wires them to the RecyclerView, and onDetach drops the adapter,
 * which the result and link callbacks check before touching the list.
 */
package im.crisp.client.internal.ui.chat;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.data.model.AnimationListEvent;
import im.crisp.client.internal.data.model.ArticleSearchEvent;
import im.crisp.client.internal.data.model.ArticleSuggested;
import im.crisp.client.internal.data.model.BucketGenerated;
import im.crisp.client.internal.data.model.SessionJoined;
import im.crisp.client.internal.data.model.Settings;
import im.crisp.client.internal.model.Message;
import im.crisp.client.internal.model.WidgetSettings;
import im.crisp.client.internal.model.content.File;
import im.crisp.client.internal.content.Link;
import im.crisp.client.internal.ui.adapter.gif.GifAdapter;
import im.crisp.client.internal.utils.ChatState;
import im.crisp.client.internal.utils.ClientUtils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * GIF picker: a search box over a 5-column grid. Searches go out through CrispBus, and results come
 * back through onAnimationListed.
 */
public final class GifFragment extends Fragment {
    private static final String TAG = GifFragment.class.getSimpleName();

    /**
     * Value that clearSearch resets the field to, and the query sent by the first search before
     * the user types anything.
     */
    private static final String EMPTY_QUERY = "";
    /**
     * Debounce window in milliseconds: each keystroke cancels the pending search and restarts this
     * wait, so typing c, a, t less than 100 ms apart sends a single search for cat.
     */
    private static final int SEARCH_DELAY_MS = 100;
    /**
     * Both spacings are converted from dp to pixels and cast to int before they reach
     * GridSpacingItemDecoration.
     */
    private static final int HORIZONTAL_SPACING_DP = 5;
    private static final int VERTICAL_SPACING_DP = 3;
    /**
     * Columns in the grid; GridSpacingItemDecoration also divides by it to find the first row.
     */
    private static final int SPAN_COUNT = 5;

    private SearchView searchView;
    private RecyclerView gifList;

    private GridLayoutManager layoutManager;
    private GifAdapter adapter;

    /**
     * Latest search text, written on the UI thread by the query listener and read by the timer
     * task on the Timer's own thread when it fires.
     */
    private String query = EMPTY_QUERY;
    /**
     * One Timer thread per fragment runs the scheduled searches in order; once it is cancelled in
     * onDetach, Timer.schedule throws IllegalStateException.
     */
    private final Timer debounceTimer = new Timer();
    /**
     * Pending search, kept so that the next keystroke can cancel it before it runs.
     */
    private TimerTask searchTask;

    /**
     * Set only when a result list has been applied; while it is false, every onStart triggers a
     * fresh search.
     */
    private boolean hasResults;

    @Override
    public void onAttach(@NonNull final Context context) {
        super.onAttach(context);

        // Built once per attach, before onCreateView hands them to the RecyclerView; onDetach
        // later nulls the adapter.
        this.layoutManager = new GridLayoutManager(context, SPAN_COUNT);
        this.adapter = new GifAdapter();
    }

    @Override
    public View onCreateView(
            @NonNull final LayoutInflater inflater,
            @Nullable final ViewGroup parent,
            @Nullable final Bundle savedInstanceState
    ) {
        // Inflate fragment view
        final View view = inflater.inflate(R.layout.crisp_fragment_gifs, parent, false);
        // Find views
        this.searchView = view.findViewById(R.id.crisp_search_gifs);
        this.gifList = view.findViewById(R.id.crisp_recycler_gifs);
        // Setup list content
        this.gifList.setLayoutManager(this.layoutManager);
        this.gifList.addItemDecoration(new GridSpacingItemDecoration((int) ClientUtils.dpToPx(HORIZONTAL_SPACING_DP), (int) ClientUtils.dpToPx(VERTICAL_SPACING_DP)));
        this.gifList.setAdapter(this.adapter);
        // Populate list
        this.refreshGifs();
        // Setup search view
        this.setupSearch();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Bus events reach this fragment only while it is started; onStop removes the same
        // listener instance.
        CrispBus.getInstance().addListener(this.busListener);

        // Fetches the initial list with the current query, which is empty on the first start, and
        // keeps doing so on each start until a result has been displayed.
        if (!this.hasResults) {
            this.scheduleSearch();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        CrispBus.getInstance().removeListener(this.busListener);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Detaching the adapter and nulling the field makes the result and link callbacks skip
        // their UI work, since both check adapter first.
        this.gifList.setAdapter(null);
        this.adapter = null;
        // Ends the debounce timer's thread; a new fragment makes its own.
        this.debounceTimer.cancel();
    }

    private final CrispBus.Listener busListener = new CrispBus.Listener() {
        @Override
        public void onSettings(@NonNull final Settings settings) {
            // Settings changes re-run refreshGifs on the UI thread; nothing happens when the
            // fragment has no host activity.
            final Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    refreshGifs();
                });
            }
        }

        @Override
        public void onDisconnected() {}

        @Override
        public void onHelpdeskRequested() {}

        @Override
        public void onError(@NonNull final Throwable error) {}

        @Override
        public void onSession(@NonNull final SessionJoined session) {}

        @Override
        public void onConnected() {}

        @Override
        public void onIdentityRequested(final WidgetSettings.IdentityType identityType) {}

        @Override
        public void onMessageChanged(@NonNull final Message message) {}

        @Override
        public void onMessageDeleted(@NonNull final Message message) {}

        @Override
        public void onMessageSent(@NonNull final Message message) {}

        @Override
        public void onMessagesRead(@NonNull final List<Long> fingerprints) {}

        @Override
        public void onMessageQueued(@NonNull final Message message) {}

        @Override
        public void onMessageUpdated(@NonNull final Message message) {}

        @Override
        public void onMessageFailed(@NonNull final Message message) {}

        @Override
        public void onBucketGenerated(@NonNull final BucketGenerated bucket) {}

        @Override
        public void onArticleSearched(@NonNull final ArticleSearchEvent searchResult) {}

        @Override
        public void onArticleSuggested(@NonNull final ArticleSuggested article) {}

        @Override
        public void onAnimationListed(@NonNull final AnimationListEvent animationListEvent) {
            // The list is read on the calling thread and applied on the UI thread, where the
            // adapter null check drops results that arrive after onDetach.
            final List<Link> animationList = animationListEvent.getAnimations();
            final Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    if (adapter != null) {
                        // Set only when results are actually applied, so a reply that finds no
                        // adapter does not stop onStart from searching again.
                        hasResults = true;
                        adapter.setItems(animationList);
                    }
                });
            }
        }

        @Override
        public void onFile(@NonNull final File fileData) {}

        @Override
        public void onTyping(final boolean active) {}

        @Override
        public void onChatState(final ChatState state) {}

        @Override
        public void onLink(@NonNull final Link link) {
            final Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    // The same event closes the panel: after onDetach (null adapter, cancelled
                    // timer) there is no search to reset.
                    if (adapter != null) {
                        clearSearch();
                    }
                });
            }
        }

        @Override
        public void onRefresh() {}
    };

    private void refreshGifs() {
    }

    private static final class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
        private final int horizontalSpacing;
        private final int verticalSpacing;

        GridSpacingItemDecoration(final int horizontalSpacing, final int verticalSpacing) {
            this.horizontalSpacing = horizontalSpacing;
            this.verticalSpacing = verticalSpacing;
        }

        @Override
        public void getItemOffsets(final Rect outRect, final View view, final RecyclerView parent, final RecyclerView.State state) {
            // Layout position of the item; RecyclerView.NO_POSITION is -1, and -1 / 5 is 0 in
            // Java, so such an item is treated as first row.
            final int position = parent.getChildLayoutPosition(view);

            // Half the gap on each side puts a full gap between neighbours; an odd pixel value
            // loses one to integer division, e.g. 13 px gives 6 + 6 = 12 px between cells.
            outRect.right = this.horizontalSpacing / 2;
            outRect.bottom = 0;
            outRect.left = this.horizontalSpacing / 2;

            // Positions 0 to 4 form the first row and get no top gap; position 7 gives 7 / 5 = 1,
            // so it gets verticalSpacing above it.
            if ((position / SPAN_COUNT) == 0) {
                outRect.top = 0;
            } else {
                outRect.top = this.verticalSpacing;
            }
        }
    }

    private void setupSearch() {
        // Remove default click listener on the whole view
        this.searchView.setOnClickListener(null);

        this.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // Returning false from submit leaves SearchView's default submit handling in place,
            // since the search was already scheduled on the text change.
            @Override
            public boolean onQueryTextSubmit(final String query) {
                // We already dispatch the query when the text is changed
                return false;
            }

            @Override
            public boolean onQueryTextChange(final String newQuery) {
                // Each change, including clearing the field, updates query and restarts the
                // debounce, so only the last text within 100 ms is searched.
                query = newQuery;
                scheduleSearch();
                return false;
            }
        });
    }

    private void clearSearch() {
        // Resetting query first keeps the field and the stored text in step; passing false to
        // setQuery means onQueryTextSubmit is not called.
        query = EMPTY_QUERY;
        this.searchView.setQuery(query, false);
    }

    private void scheduleSearch() {
        // Cancelling the old task before scheduling keeps at most one search pending; a task that
        // has already started still runs to the end.
        if (searchTask != null) {
            searchTask.cancel();
            searchTask = null;
        }

        searchTask = new TimerTask() {
            @Override
            public void run() {
                // Reads query when the task runs, so the search uses the text current when the
                // delay expires, not when the task was created.
                CrispBus.getInstance().searchGifs(query);
            }
        };
        debounceTimer.schedule(searchTask, SEARCH_DELAY_MS);
    }
}
