package im.crisp.client.internal.ui.chat.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import im.crisp.client.R;

/**
 * Asks whether to attach an image or any file. The answer goes to the parent fragment manager as
 * a fragment result: {@link DialogInterface#BUTTON_POSITIVE} for an image,
 * {@link DialogInterface#BUTTON_NEGATIVE} for any file.
 */
public final class AttachmentDialogFragment extends DialogFragment {

    /**
     * Request key and result extra, as the compose box listens for them.
     */
    public static final String ATTACHMENT_REQUEST_CODE = "im.crisp.client.internal.ui.fragment.dialog.AttachmentDialogFragment.ATTACHMENT_REQUEST_CODE";
    public static final String RESULT_EXTRA = "im.crisp.client.internal.ui.fragment.dialog.AttachmentDialogFragment.RESULT_EXTRA";

    @NonNull
    public static AttachmentDialogFragment newInstance() {
        return new AttachmentDialogFragment();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final DialogInterface.OnClickListener listener = (dialog, which) -> {
            final Bundle result = new Bundle();
            result.putInt(RESULT_EXTRA, which);
            getParentFragmentManager().setFragmentResult(ATTACHMENT_REQUEST_CODE, result);
        };
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.crisp_attachment_dialog_title)
                .setPositiveButton(R.string.crisp_attachment_dialog_image, listener)
                .setNegativeButton(R.string.crisp_attachment_dialog_file, listener)
                .create();
    }
}
