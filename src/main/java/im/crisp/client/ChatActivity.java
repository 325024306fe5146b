/*
 * Hosts the chat screen. onCreate fails through a JUnit assertion unless a website id is
 * configured, records the application context, applies a no-action-bar theme and adds a
 * ChatFragment. Window insets are handled by an inset listener on API 21 and above, or by
 * fitsSystemWindows with a negative top margin below that. Network monitoring runs from onStart to
 * onStop, and onDestroy calls Crisp.releaseResources, which applies configuration calls that Crisp
 * deferred while the chat was available.
 */
package im.crisp.client;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentTransaction;

import im.crisp.client.internal.net.client.NetworkHelper;
import im.crisp.client.internal.ui.chat.ChatFragment;
import im.crisp.client.internal.utils.ActivityTracker;
import im.crisp.client.internal.utils.ClientUtils;
import im.crisp.client.internal.utils.ThemeUtils;

import org.junit.Assert;

/**
 * This activity hosts the embedded chatbox.
 */
public final class ChatActivity extends AppCompatActivity {
  // region Activity lifecycle
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Assert.assertNotNull(
        "Crisp ChatBox SDK has not been configured yet. Please make sure to call Crisp.configure(String websiteID) first!",
        Crisp.getWebsiteId());

    Crisp.setContext(getApplicationContext());
    setTheme(ThemeUtils.getStyleNoActionBar());

    setContentView(R.layout.crisp_activity_chat);

    final FrameLayout contentLayout = findViewById(R.id.crisp_content_chat);

    if (Build.VERSION.SDK_INT < 21) {
      contentLayout.setFitsSystemWindows(true);

      final FrameLayout.LayoutParams marginLayoutParams = (FrameLayout.LayoutParams) contentLayout.getLayoutParams();
      // dpToPx turns the -24 dp offset into pixels for the screen density, and the int cast
      // truncates it.
      marginLayoutParams.topMargin = (int) ClientUtils.dpToPx(-24);

      contentLayout.setLayoutParams(marginLayoutParams);
    } else {
      // Left, right and bottom insets become padding on the content frame. The returned insets
      // keep only the top value, so child views see just the top inset.
      final OnApplyWindowInsetsListener onWindowInsetsApply = (view, insets) -> {
        contentLayout.setPadding(insets.getSystemWindowInsetLeft(), 0, insets.getSystemWindowInsetRight(),
            insets.getSystemWindowInsetBottom());

        return insets.replaceSystemWindowInsets(0, insets.getSystemWindowInsetTop(), 0, 0);
      };

      ViewCompat.setOnApplyWindowInsetsListener(contentLayout, onWindowInsetsApply);
    }

    // On recreation the fragment manager restores the existing ChatFragment, so adding another
    // here would stack a second one.
    if (savedInstanceState == null)
      addChatFragment();
  }

  @Override
  protected void onStart() {
    super.onStart();

    NetworkHelper.startMonitoring(getApplicationContext());
  }

  @Override
  protected void onResume() {
    super.onResume();

    applyFullscreenLayout();
  }

  @Override
  protected void onPostResume() {
    super.onPostResume();

    ActivityTracker.getInstance().setCurrentActivity(this);
  }

  @Override
  protected void onStop() {
    // Monitoring stops before super.onStop, in reverse order to onStart.
    NetworkHelper.stopMonitoring(getApplicationContext());

    super.onStop();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    Crisp.releaseResources();
  }
  // endregion Activity lifecycle

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    applyFullscreenLayout();
  }

  private void addChatFragment() {
    final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
    final ChatFragment chatFragment = new ChatFragment();

    fragmentTransaction.add(R.id.crisp_fragment_chat_placeholder, chatFragment);
    fragmentTransaction.commit();
  }

  /**
   * LAYOUT_FULLSCREEN lets content extend under the status bar, and LAYOUT_STABLE keeps the
   * reported insets steady as system bars change. It runs on resume and on every focus change.
   */
  private void applyFullscreenLayout() {
    this.getWindow().getDecorView().setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
  }
}
