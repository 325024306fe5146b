/*
 * Shows a dialog that searches helpdesk articles and displays a chosen article inline in a
 * WebView. Edits to the search field schedule a delayed search on a background Timer. That task
 * shows the loader on the UI thread and asks CrispBus to search. Results and suggestions come back
 * through dataListener, which is registered only between onStart and onStop and updates the list,
 * the empty-state text and the suggestion before hiding the loader. Clicking a result builds an
 * article URL from the helpdesk channel link and swaps the search screen for the article screen;
 * the back button swaps them back. The search text and any open article URL survive configuration
 * changes through the saved-state bundle.
 */
package im.crisp.client.internal.ui.dialog;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.cache.ChatCache;
import im.crisp.client.internal.model.ContactChannels;
import im.crisp.client.internal.model.Message;
import im.crisp.client.internal.model.WidgetSettings;
import im.crisp.client.internal.model.content.File;
import im.crisp.client.internal.content.Link;
import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.data.model.AnimationListEvent;
import im.crisp.client.internal.data.model.ArticleSearchEvent;
import im.crisp.client.internal.data.model.ArticleSuggested;
import im.crisp.client.internal.data.model.BucketGenerated;
import im.crisp.client.internal.data.model.SessionJoined;
import im.crisp.client.internal.data.model.Settings;
import im.crisp.client.internal.ui.adapter.article.ArticleAdapter;
import im.crisp.client.internal.ui.adapter.article.ArticleViewHolder;
import im.crisp.client.internal.utils.ChatState;
import im.crisp.client.internal.utils.ClientUtils;
import im.crisp.client.internal.utils.InputValidator;
import im.crisp.client.internal.utils.RoundedDrawable;
import im.crisp.client.internal.utils.ThemeUtils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Represents a dialog that displays helpdesk articles
 */
public final class HelpdeskDialog extends DialogFragment implements ArticleViewHolder.OnArticleClickListener {

  /**
   * Bundle keys written in onSaveInstanceState and read back in onCreateView.
   */
  private static final String SEARCH_QUERY_KEY = "searchQuery";
  private static final String ARTICLE_URL_KEY = "articleURL";
  /**
   * Loaded to empty the WebView, and held in currentArticleUrl while no article is open.
   */
  private static final String ABOUT_BLANK = "about:blank";

  /**
   * Delay the search call following changes to the search field
   */
  private static final int SEARCH_DELAY_MS = 200;
  /**
   * One Timer thread runs every delayed search, and searchTask holds the single pending task so
   * the next edit can cancel it before it fires.
   */
  private final Timer searchTimer = new Timer();
  private TimerTask searchTask;

  // UI components for search
  private LinearLayout searchBar;
  private AppCompatImageButton searchCloseButton;
  private AppCompatEditText searchField;
  private AppCompatImageView searchIcon;
  private AppCompatImageView searchLoader;
  private AppCompatTextView searchSuggest;

  // Component that receive article search results
  private RecyclerView searchResults;
  private ArticleAdapter resultsAdapter;
  private AppCompatTextView noResultView;

  // UI components for article content
  private WebView articleWebView;
  /**
   * Each URL the WebView tries to navigate to is checked against this value after its trailing
   * slash is removed, which decides between loading in place and opening the browser.
   */
  private String currentArticleUrl;
  private ProgressBar articleProgress;
  private FrameLayout articleBar;
  private AppCompatImageButton articleOpenButton;
  private FrameLayout articleContainer;
  private AppCompatImageButton articleBackButton;

  // UI components for the bottom bar
  private LinearLayout bottomBar;
  private AppCompatImageView bottomBarIcon;
  private AppCompatTextView bottomBarText;

  /**
   * Spins the loader forever and is paused rather than ended when results arrive, so
   * showSearchLoading can resume it.
   */
  private ObjectAnimator loaderAnimator;

  /**
   * Creates new {@link HelpdeskDialog} as a new object.
   *
   * @return New {@link HelpdeskDialog} object.
   */
  @NonNull
  public static HelpdeskDialog newInstance() {
    return new HelpdeskDialog();
  }

  @Override
  public void onAttach(@NonNull Context context) {
    super.onAttach(context);
    // Created here so it exists before onCreateView attaches it to the results list; its clicks
    // come back through onArticleClick.
    resultsAdapter = new ArticleAdapter(this);
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setStyle(STYLE_NORMAL, ThemeUtils.getStyleDialog());
  }

  @NonNull
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Window window = getDialog().getWindow();
    // The no-title feature has to be requested before the dialog's content view is set, and the
    // content is set only after this method returns.
    window.requestFeature(Window.FEATURE_NO_TITLE);

    View rootView = inflater.inflate(R.layout.crisp_fragment_dialog_helpdesk, container, false);

    // Set search bar-related components
    searchBar = rootView.findViewById(R.id.crisp_helpdesk_search_bar);
    searchCloseButton = rootView.findViewById(R.id.crisp_helpdesk_search_close);
    searchIcon = rootView.findViewById(R.id.crisp_helpdesk_search_icon);
    searchLoader = rootView.findViewById(R.id.crisp_helpdesk_search_loader);
    searchField = rootView.findViewById(R.id.crisp_helpdesk_search_field);
    searchSuggest = rootView.findViewById(R.id.crisp_helpdesk_search_suggest);

    // Set article bar-related components
    articleBar = rootView.findViewById(R.id.crisp_helpdesk_article_bar);
    articleBackButton = rootView.findViewById(R.id.crisp_helpdesk_article_back);
    articleOpenButton = rootView.findViewById(R.id.crisp_helpdesk_article_open);

    // Set search results-related components
    searchResults = rootView.findViewById(R.id.crisp_helpdesk_search_results);
    searchResults.setAdapter(resultsAdapter);
    noResultView = rootView.findViewById(R.id.crisp_helpdesk_search_noresult);

    // Set article content
    articleContainer = rootView.findViewById(R.id.crisp_helpdesk_article);
    articleWebView = rootView.findViewById(R.id.crisp_helpdesk_article_content);
    articleWebView.getSettings().setJavaScriptEnabled(true);
    articleProgress = rootView.findViewById(R.id.crisp_helpdesk_article_progress);

    // Set bottombar-related components
    bottomBar = rootView.findViewById(R.id.crisp_helpdesk_bottombar);
    bottomBarIcon = rootView.findViewById(R.id.crisp_helpdesk_bottombar_icon);
    bottomBarText = rootView.findViewById(R.id.crisp_helpdesk_bottombar_text);
    // Rewrites the label text from the layout in underlined form.
    bottomBarText.setText(InputValidator.underline(bottomBarText.getText().toString()));

    // One full turn every 1000 ms at constant speed, repeated until paused.
    loaderAnimator = ObjectAnimator.ofFloat(searchLoader, "rotation", 0f, 360f);
    loaderAnimator.setDuration(1000);
    loaderAnimator.setInterpolator(new LinearInterpolator());
    loaderAnimator.setRepeatCount(ObjectAnimator.INFINITE);

    applyTheme();
    // Listeners are bound before the restore below, so restoring the query through setText fires
    // the text watcher, and that schedules the search.
    bindListeners();

    // These allow us to preserve values and states across configuration changes
    if (savedInstanceState != null) {
      String searchQuery = savedInstanceState.getString(SEARCH_QUERY_KEY);
      // A saved query goes back into the field and the watcher searches for it. Without one, the
      // default empty search is scheduled directly.
      if (searchQuery != null) {
        searchField.setText(searchQuery);
      } else {
        scheduleSearch("");
      }

      String articleUrl = savedInstanceState.getString(ARTICLE_URL_KEY);
      if (articleUrl != null) {
        // Opening the saved article hides the search screen, even though its results are still
        // being fetched behind it.
        openArticle(articleUrl);
      }
    } else {
      // This gives us a default list of articles to display
      scheduleSearch("");
    }

    return rootView;
  }

  @Override
  public void onSaveInstanceState(@NonNull Bundle outState) {
    super.onSaveInstanceState(outState);
    // Only a visible article is saved. A null URL means the search screen was showing, and the
    // restore step then skips openArticle.
    outState.putString(ARTICLE_URL_KEY,
        articleContainer.getVisibility() == View.VISIBLE ? articleWebView.getUrl() : null);
    Editable searchQuery = searchField.getText();
    // A null Editable is saved as an empty query, which the restore step then searches for like
    // any other text.
    outState.putString(SEARCH_QUERY_KEY,
        searchQuery != null ? searchQuery.toString() : "");
  }

  @Override
  public void onStart() {
    super.onStart();
    // Events are delivered only while the dialog is started; anything posted while stopped does
    // not reach this listener.
    CrispBus.getInstance().addListener(dataListener);
  }

  @Override
  public void onStop() {
    super.onStop();
    CrispBus.getInstance().removeListener(dataListener);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Ends the timer's thread, with any search still pending.
    searchTimer.cancel();
  }

  /**
   * Applies color and drawable changes to scoped components.
   */
  private void applyTheme() {
    final int accentColor = ThemeUtils.ThemeColor.getThemeColor().getRegular();

    int backButtonColor = getResources().getColor(R.color.crisp_helpdesksearch_backbutton_background);
    // This single drawable instance becomes the background of both the back button and the close
    // button.
    RoundedDrawable backButton = new RoundedDrawable(backButtonColor,
        ClientUtils.dpToPx(2));

    searchLoader.setBackgroundDrawable(new RoundedDrawable(accentColor,
        ClientUtils.dpToPx(26)));

    articleOpenButton.setBackgroundDrawable(new RoundedDrawable(accentColor,
        ClientUtils.dpToPx(2)));

    articleBackButton.setBackgroundDrawable(backButton);

    searchCloseButton.setBackgroundDrawable(backButton);

    bottomBarText.setTextColor(accentColor);

    // A state list whose only state set is empty matches every state, so the icon takes the accent
    // color in all states.
    ImageViewCompat.setImageTintList(
        bottomBarIcon,
        new ColorStateList(new int[][]{new int[]{}}, new int[]{accentColor}));

    // SRC_IN keeps the spinner's shape but paints it entirely in the accent color.
    articleProgress.getIndeterminateDrawable().setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
  }

  /**
   * Bind component to their listeners
   */
  private void bindListeners() {
    // The close button sits in the search bar and dismisses the whole dialog.
    searchCloseButton.setOnClickListener(v -> dismiss());

    searchField.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        // Every edit reschedules the search with the field's full current text, resetting the
        // delay.
        scheduleSearch(s.toString());
      }
    });

    searchField.setOnEditorActionListener((v, actionId, event) -> {
      if (actionId == EditorInfo.IME_ACTION_SEARCH) {
        Editable searchQuery = searchField.getText();
        // The keyboard's search key restarts the same delayed search rather than running it at
        // once.
        scheduleSearch(searchQuery != null ? searchQuery.toString() : "");
      }

      // Returning false leaves the event unconsumed, so the editor's default action handling still
      // runs.
      return false;
    });

    bottomBar.setOnClickListener(v -> {
      FragmentActivity activity = getActivity();
      Settings settings = ChatCache.getInstance().getSettings();
      // The tap does nothing without an attached activity, cached settings or a helpdesk channel.
      // onArticleClick finds the helpdesk link through the same lookup.
      if (activity != null && settings != null) {
        ContactChannels.ChannelLink channelLink =
            settings.channels.findHelpdeskChannel(true);
        if (channelLink != null) {
          channelLink.open(activity);
        }
      }
    });

    articleBackButton.setOnClickListener(v -> showSearchHome());

    articleWebView.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // The progress bar is shown for each page load the WebView starts and hidden when that
        // page finishes.
        articleProgress.setVisibility(View.VISIBLE);
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        articleProgress.setVisibility(View.GONE);
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning false lets the WebView load the URL itself. For example, the open article's
        // URL with a trailing slash added is stripped, matches and loads in place. Any other URL,
        // a different article included, goes to the browser and the current page stays.
        if (InputValidator.removeTrailingSlash(url).equals(currentArticleUrl)) {
          return false;
        }

        // Links leaving the current article are opened in the browser
        openInBrowser(url);

        return true;
      }
    });
  }

  /**
   * With a 200 ms delay, typing three letters quickly leaves only the last task alive, so one
   * search runs for the whole word. A pause longer than the delay lets an earlier search run too.
   * The task runs on the Timer thread, so the loader is shown through runOnUiThread, while the bus
   * call is made from the timer thread.
   */
  private void scheduleSearch(@NonNull final String query) {
    if (searchTask != null) {
      searchTask.cancel();
      searchTask = null;
    }

    // Delay the search to prevent calling the search API every keystroke change
    searchTask = new TimerTask() {
      @Override
      public void run() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
          activity.runOnUiThread(() -> showSearchLoading());
        }

        CrispBus.getInstance().searchHelpdesk(query);
      }
    };
    searchTimer.schedule(searchTask, SEARCH_DELAY_MS);

    // An empty query clears the old suggestion at once instead of waiting for the delayed search.
    if (query.isEmpty()) {
      searchSuggest.setText(null);
    }
  }

  private void showSearchLoading() {
    searchIcon.setVisibility(View.GONE);
    searchLoader.setVisibility(View.VISIBLE);

    // The first call starts the animator; later calls resume it from where hideSearchLoading
    // paused it.
    if (loaderAnimator.isPaused()) {
      loaderAnimator.resume();
    } else {
      loaderAnimator.start();
    }
  }

  private void hideSearchLoading() {
    searchLoader.setVisibility(View.GONE);
    searchIcon.setVisibility(View.VISIBLE);

    // Pausing keeps the animator's progress, so the next showSearchLoading resumes the spin.
    loaderAnimator.pause();
  }

  private void showSearchHome() {
    articleBar.setVisibility(View.GONE);
    searchBar.setVisibility(View.VISIBLE);
    articleContainer.setVisibility(View.GONE);
    // Reset before the blank page loads, so later URL checks compare against the blank page
    // instead of the closed article.
    currentArticleUrl = ABOUT_BLANK;

    // Clear the article content
    articleWebView.loadUrl(ABOUT_BLANK);
    // Dropping the history means the closed article is not kept as a back entry in the WebView.
    articleWebView.clearHistory();

    searchResults.setVisibility(View.VISIBLE);
    bottomBar.setVisibility(View.VISIBLE);
  }

  private void openArticle(String url) {
    searchBar.setVisibility(View.GONE);
    articleBar.setVisibility(View.VISIBLE);

    searchResults.setVisibility(View.GONE);
    articleContainer.setVisibility(View.VISIBLE);
    bottomBar.setVisibility(View.GONE);

    // Stored before loadUrl so shouldOverrideUrlLoading lets this URL load in the WebView instead
    // of sending it to the browser.
    this.currentArticleUrl = url;
    articleWebView.loadUrl(url);

    // Replaced on every open so the button always launches the article currently shown, not an
    // earlier one.
    articleOpenButton.setOnClickListener(v -> openInBrowser(url));
  }

  private void openInBrowser(String url) {
    FragmentActivity activity = getActivity();
    if (activity != null) {
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      // When no app can handle the URL, startActivity is skipped and nothing happens, instead of
      // throwing ActivityNotFoundException.
      if (intent.resolveActivity(activity.getPackageManager()) != null) {
        activity.startActivity(intent);
      }
    }
  }

  /**
   * A listener for search results triggered from {@link #searchTask}.
   */
  private final CrispBus.Listener dataListener = new CrispBus.Listener() {
    @Override
    public void onArticleSearched(@NonNull final ArticleSearchEvent event) {
      FragmentActivity activity = getActivity();
      if (activity != null) {
        // Views are only touched through runOnUiThread, and the event is dropped if no activity is
        // attached.
        activity.runOnUiThread(() -> {
          List<ArticleSearchEvent.Article> items = event.getArticles();
          // An empty result shows the no-result text and hides the list, but leaves the adapter
          // holding the previous articles.
          if (items.isEmpty()) {
            searchResults.setVisibility(View.GONE);
            noResultView.setVisibility(View.VISIBLE);
          } else {
            noResultView.setVisibility(View.GONE);
            searchResults.setVisibility(View.VISIBLE);

            resultsAdapter.setArticles(items);
          }

          hideSearchLoading();
        });
      }
    }

    @Override
    public void onArticleSuggested(@NonNull final ArticleSuggested event) {
      FragmentActivity activity = getActivity();
      if (activity != null) {
        activity.runOnUiThread(() -> {
          // Shows the first suggested result next to the field. This also ends the loading state,
          // just as a search result does.
          searchSuggest.setText(event.getFirstResult());
          hideSearchLoading();
        });
      }
    }

    // The remaining callbacks fill out the listener interface and are left empty, because this
    // dialog reacts only to search and suggestion events.
    @Override
    public void onConnected() {
    }

    @Override
    public void onSettings(@NonNull Settings settings) {

    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onMessageSent(@NonNull Message message) {

    }

    @Override
    public void onMessageQueued(@NonNull Message message) {

    }

    @Override
    public void onMessageUpdated(@NonNull Message message) {

    }

    @Override
    public void onHelpdeskRequested() {

    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onIdentityRequested(WidgetSettings.IdentityType type) {
      // Do nothing
    }

    @Override
    public void onMessagesRead(@NonNull List<Long> messageIds) {

    }

    @Override
    public void onMessageDeleted(@NonNull Message message) {

    }

    @Override
    public void onMessageChanged(@NonNull Message message) {

    }

    @Override
    public void onBucketGenerated(@NonNull BucketGenerated event) {
    }

    @Override
    public void onAnimationListed(@NonNull AnimationListEvent event) {
    }

    @Override
    public void onFile(@NonNull File file) {
    }

    @Override
    public void onLink(@NonNull Link link) {
    }

    @Override
    public void onTyping(boolean typing) {
    }

    @Override
    public void onChatState(ChatState state) {
    }

    @Override
    public void onMessageFailed(@NonNull Message message) {

    }

    @Override
    public void onError(@NonNull Throwable error) {

    }

    @Override
    public void onSession(@NonNull SessionJoined sessionEvent) {
    }
  };

  /**
   * Builds the article URL from the helpdesk channel URI, a slash, the article locale, "/article/"
   * and the slug. For example, locale "en" and slug "setup" give the channel URI followed by
   * "/en/article/setup". Nothing opens when settings, the helpdesk channel or its URI is missing.
   */
  @Override
  public void onArticleClick(ArticleSearchEvent.Article item) {
    Settings settings = ChatCache.getInstance().getSettings();
    if (settings == null) {
      return;
    }

    ContactChannels.ChannelLink channelLink =
        settings.channels.findHelpdeskChannel(true);
    if (channelLink == null) {
      return;
    }

    Uri helpdeskUri = channelLink.getUri();
    // The built URL becomes currentArticleUrl, so the WebView loads it in place, and the open
    // button sends this same URL to the browser.
    if (helpdeskUri != null) openArticle(helpdeskUri.toString() + '/' + item.getLocale() + "/article/" + item.getSlug());
  }
}
