/*
 * Shows a two-button error alert and reports the user's choice to the ErrorListener given to
 * newInstance, dismissing itself after each callback.
 */
package im.crisp.client.internal.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import im.crisp.client.R;

public final class ErrorDialogFragment extends DialogFragment {

  /**
   * Callbacks for the two buttons; a cancel is reported as a negative click too.
   */
  public interface ErrorListener {
    void onPositiveClick();

    void onNegativeClick();
  }

  private final ErrorListener listener;

  /**
   * Lets the framework recreate the dialog, for example on rotation. The recreated dialog has no
   * listener; the chat screen replaces it with its loading dialog as it comes back.
   */
  public ErrorDialogFragment() {
    this(null);
  }

  private ErrorDialogFragment(ErrorListener listener) {
    this.listener = listener;
  }

  /**
   * Normal entry point; the listener is kept in a field, not in the arguments bundle.
   */
  static public ErrorDialogFragment newInstance(@NonNull ErrorListener listener) {
    return new ErrorDialogFragment(listener);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    return new AlertDialog.Builder(getActivity())
        .setTitle(R.string.crisp_title_dialog_error)
        .setMessage(R.string.crisp_message_dialog_error)
        .setPositiveButton(R.string.crisp_positive_dialog_error, (dialog, which) -> {
          listener.onPositiveClick();
          dismiss();
        })
        .setNegativeButton(R.string.crisp_negative_dialog_error, (dialog, which) -> {
          listener.onNegativeClick();
          dismiss();
        })
        .create();
  }

  @Override
  public void onCancel(@NonNull DialogInterface dialog) {
    listener.onNegativeClick();
    dismiss();
  }
}
