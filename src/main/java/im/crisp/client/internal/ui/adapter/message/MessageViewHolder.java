/*
 * Base holder for the shared message row. It finds the line, avatar, content and status views
 * once, then lets the adapter set alignment, avatar, top margin and read or retry status on each
 * bind. setAlignment stores which side the message sits on and setAvatarVisible reads it, so
 * alignment has to be set first. The retry label is underlined once, at construction.
 */
package im.crisp.client.internal.ui.adapter.message;

import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.cache.ImageCache;
import im.crisp.client.internal.model.UserProfile;
import im.crisp.client.internal.utils.ClientUtils;
import im.crisp.client.internal.utils.InputValidator;

class MessageViewHolder extends RecyclerView.ViewHolder {

    private final LinearLayout messageLine;
    private boolean mine;
    protected final AppCompatImageView avatar;

    protected final View content;
    private final FrameLayout status;
    private final LinearLayout statusError;
    private final LinearLayout statusRead;

    MessageViewHolder(@NonNull View itemView) {
        super(itemView);
        this.messageLine =
                itemView.findViewById(R.id.crisp_message_line);
        this.avatar =
                itemView.findViewById(R.id.crisp_message_avatar);
        this.content =
                itemView.findViewById(R.id.crisp_message_content);

        this.status = itemView.findViewById(R.id.crisp_message_status);

        this.statusError =
                itemView.findViewById(R.id.crisp_message_status_error);
        final AppCompatTextView statusErrorRetry =
                itemView.findViewById(R.id.crisp_message_status_error_retry);
        statusErrorRetry.setText(
                InputValidator.underline(statusErrorRetry.getText().toString())
        );

        this.statusRead =
                itemView.findViewById(R.id.crisp_message_status_read);
    }

    /**
     * Below Lollipop a grouped message gets an 8 dp top margin and others none. From Lollipop on,
     * a grouped message gets 0 and others -8 dp, which pulls the content up. invalidate then
     * redraws the parent line.
     */
    void setContentMargin(boolean groupedWithTop) {
        final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) this.content.getLayoutParams();
        final int topMargin;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            topMargin = groupedWithTop ? (int) ClientUtils.dpToPx(8) : 0;
        } else {
            topMargin = groupedWithTop ? 0 : (int) ClientUtils.dpToPx(-8);
        }
        params.setMargins(params.leftMargin, topMargin, params.rightMargin, params.bottomMargin);
        this.content.setLayoutParams(params);
        this.messageLine.invalidate();
    }

    void setAlignment(boolean mine) {
        this.mine = mine;
        this.messageLine.setGravity((mine ? Gravity.END : Gravity.START) | Gravity.BOTTOM);
        // INVISIBLE rather than GONE keeps the avatar's space, so bubbles stay aligned.
        this.avatar.setVisibility(mine ? View.INVISIBLE : View.VISIBLE);
    }

    final void bindAvatar(UserProfile author) {
        ImageCache.getInstance().loadAvatar(this.avatar, (int) ClientUtils.dpToPx(32), author);
    }

    final void updateStatus(boolean isVisitorMessage, boolean isPersisted) {
        // With read and pending both false, only the retry error can show, and only when the third
        // flag is set and the message is not persisted.
        this.setStatusLayout(false, false, isVisitorMessage, isPersisted);
    }

    /**
     * Read wins: it shows the read mark, hides the error and shows the container only when
     * pending. Otherwise the error and container show for a flagged, unpersisted message, and all
     * three hide in any other case.
     */
    final void setStatusLayout(final boolean read, final boolean pending, boolean isVisitorMessage, boolean isPersisted) {
        if (read) {
            this.statusRead.setVisibility(View.VISIBLE);
            this.statusError.setVisibility(View.GONE);
            this.status.setVisibility(pending ? View.VISIBLE : View.GONE);
        } else {
            // Not yet persisted: show the retry error
            if (isVisitorMessage && !isPersisted) {
                this.statusError.setVisibility(View.VISIBLE);
                this.statusRead.setVisibility(View.GONE);
                this.status.setVisibility(View.VISIBLE);
            }
            else {
                this.statusRead.setVisibility(View.GONE);
                this.statusError.setVisibility(View.GONE);
                this.status.setVisibility(View.GONE);
            }
        }
    }

    void setAvatarVisible(boolean showAvatar) {
        // Own messages never show the avatar, whatever showAvatar says, since mine comes from the
        // last setAlignment call.
        this.avatar.setVisibility(showAvatar && !this.mine ? View.VISIBLE : View.INVISIBLE);
    }

}
