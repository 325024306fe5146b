/*
 * Shows an audio message as a play toggle, a progress bar and a timer inside a card, and drives
 * playback through the shared AudioPlayer instance. bind stores the audio URI and duration and
 * resets the timer to the full length. Checking the toggle asks the player to play that URI with
 * this holder as listener, and unchecking asks it to stop. The player's callbacks then enable or
 * disable the toggle, mirror its play state and feed progress into updateTime. setAlignment
 * colours the card and its controls for either side of the chat.
 */
package im.crisp.client.internal.ui.adapter.message;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.progressindicator.LinearProgressIndicator;

import im.crisp.client.Crisp;
import im.crisp.client.R;
import im.crisp.client.internal.content.Audio;
import im.crisp.client.internal.utils.AudioPlayer;
import im.crisp.client.internal.utils.InputValidator;
import im.crisp.client.internal.utils.ThemeUtils.ThemeColor;

final class AudioMessageHolder extends MessageViewHolder implements AudioPlayer.Listener {

    private final CardView card;
    private final LinearProgressIndicator progressBar;
    private final AppCompatCheckBox playButton;
    private final View cursor;
    private final AppCompatTextView timeText;

    /**
     * Set by bind and read by the toggle listener, so the toggle always acts on the URI of the
     * message bound last.
     */
    private Uri audioUri;
    /**
     * Whole seconds, as updateTime shows it unchanged at rest and multiplies it by 1000 to compare
     * with milliseconds.
     */
    private int duration;

    AudioMessageHolder(@NonNull View itemView) {
        super(itemView);
        card = itemView.findViewById(R.id.crisp_message_content);
        progressBar = itemView.findViewById(R.id.crisp_audio_progress);
        playButton = itemView.findViewById(R.id.crisp_audio_control);
        cursor = itemView.findViewById(R.id.crisp_audio_cursor);
        timeText = itemView.findViewById(R.id.crisp_audio_time);
        setupListeners();
    }

    private void setupListeners() {
        // setChecked from onPlayStateChanged and onCompleted also reaches this listener whenever
        // it changes the state, so the player's own state changes are turned into play or stop
        // calls too.
        playButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                AudioPlayer.getInstance().play(audioUri, this);
            } else {
                AudioPlayer.getInstance().stop(audioUri);
            }
        });
    }

    @Override
    void setAlignment(final boolean rightAligned) {
        super.setAlignment(rightAligned);

        // Only the right-aligned card is raised; the other side stays flat.
        card.setCardElevation(rightAligned ? 4.0f : 0.0f);
        final Resources resources = Crisp.getContext().getResources();
        final ThemeColor themeColor = ThemeColor.getThemeColor();

        final int audioColor = rightAligned ? resources.getColor(R.color.crisp_chat_messages_audio_mine_background) : themeColor.getRegular();
        final int contentColor = rightAligned ? resources.getColor(R.color.crisp_chat_messages_audio_mine_foreground) : resources.getColor(R.color.crisp_chat_messages_audio_theirs_foreground);

        // ColorStateList takes the first entry whose states match, and the empty set matches any
        // state, so it acts as the disabled fallback and has to stay last.
        final int[][] states = new int[][]{
                new int[]{android.R.attr.state_enabled}, // enabled
                new int[]{}  // disabled
        };

        final int[] colors = new int[]{
                contentColor,
                ThemeColor.addAlpha(contentColor, 0.25f)
        };

        final ColorStateList colorStateList = new ColorStateList(states, colors);

        card.setCardBackgroundColor(audioColor);
        CompoundButtonCompat.setButtonTintList(playButton, colorStateList);
        cursor.setBackgroundColor(contentColor);
        timeText.setTextColor(contentColor);

        final int indicatorColor = rightAligned ? resources.getColor(R.color.crisp_secondarytext_regular) : themeColor.getShade600();
        progressBar.setIndicatorColor(indicatorColor);
    }

    /**
     * Binds a message to the view.
     *
     * @param audio The message to bind
     */
    final void bind(@NonNull Audio audio) {
        audioUri = Uri.parse(audio.getUrl().toString());
        duration = audio.getDuration();

        // onError leaves the toggle disabled, and holders are reused, so each bind enables it
        // again.
        playButton.setEnabled(true);

        // -1 means "not playing": the timer shows the full duration and the bar drops to zero.
        updateTime(-1);
    }

    private void updateTime(long millis) {
        // With a duration of 30 and millis of 12000, the timer shows 12 seconds and progress is
        // 100 * 12000 / 30000 = 40 percent.
        long timerSeconds = millis != -1 ? millis / 1000 : duration;
        int timerProgress = millis != -1 ? (int) ((100 * millis) / (duration * 1000)) : 0;
        timeText.setText(InputValidator.formatDuration(timerSeconds));

        // The animated setProgress overload exists only from API 24, so older devices jump
        // straight to the value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            progressBar.setProgress(timerProgress, true);
        } else {
            progressBar.setProgress(timerProgress);
        }
    }

    @Override
    public void onPreparing() {
        playButton.setEnabled(false);
    }

    @Override
    public void onPrepared() {
        playButton.setEnabled(true);
    }

    @Override
    public void onPlayStateChanged(boolean isPlay) {
        playButton.setChecked(isPlay);
    }

    @Override
    public void onProgress(long millisUntilFinished) {
        updateTime(millisUntilFinished);
    }

    @Override
    public void onError() {
        playButton.setEnabled(false);
        // An error ends like a completed track, with the toggle unchecked and the timer reset, but
        // the toggle stays disabled until onPrepared or the next bind.
        onCompleted();
    }

    @Override
    public void onCompleted() {
        playButton.setChecked(false);
        updateTime(-1);
    }

}
