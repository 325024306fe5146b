package im.crisp.client.internal.ui.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import im.crisp.client.R;

/**
 * Represents a non-cancellable loading dialog.
 */
public final class LoadingDialog extends DialogFragment {

  /**
   * Creates new {@link LoadingDialog} as a new object.
   *
   * @return New {@link LoadingDialog} object.
   */
  @NonNull
  public static LoadingDialog newInstance() {
    return new LoadingDialog();
  }

  @NonNull
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // requestFeature has to come before the window gets content, and onCreateView runs before the
    // dialog's content is set.
    Window window = getDialog().getWindow();
    window.requestFeature(Window.FEATURE_NO_TITLE);

    View v = inflater.inflate(R.layout.crisp_fragment_dialog_loading, container, false);

    // Back presses and outside touches do not dismiss this dialog, so it must be dismissed from
    // code.
    setCancelable(false);

    return v;
  }
}
