/*
 * Binds the typing indicator: a bubble in the theme's regular colour whose alpha pulses between
 * full and 30 percent.
 */
package im.crisp.client.internal.ui.adapter.message;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;

import im.crisp.client.R;
import im.crisp.client.internal.utils.ThemeUtils.ThemeColor;

/**
 * Holder of the operator's typing indicator, which blinks while shown.
 */
final class TypingMessageHolder extends MessageViewHolder {

    private final CardView card;

    TypingMessageHolder(@NonNull View itemView) {
        super(itemView);
        card = itemView.findViewById(R.id.crisp_message_content);
    }

    final void bind() {
        card.setCardBackgroundColor(ThemeColor.getThemeColor().getRegular());
        final Animation blink = new AlphaAnimation(1f, 0.3f);
        // 600 ms each way with REVERSE and INFINITE, so one fade out and back takes 1.2 seconds
        // and repeats without end.
        blink.setDuration(600);
        blink.setRepeatMode(Animation.REVERSE);
        blink.setRepeatCount(Animation.INFINITE);
        card.startAnimation(blink);
    }
}
