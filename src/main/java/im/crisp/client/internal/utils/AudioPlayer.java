/*
 * Plays one audio item at a time through a single process-wide ExoPlayer and reports to a weakly
 * held listener, with every callback posted through Crisp.runOnMainThread. play either resumes the
 * loaded item or resets the player and loads a new URI, and stop pauses only that same item. The
 * player event listener turns buffering, ready, ended and error states into listener calls. While
 * playback runs, a 200 ms timer task posts the remaining time. release tears the player down, and
 * getInstance then builds a new one.
 */
package im.crisp.client.internal.utils;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

import im.crisp.client.Crisp;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

/**
 * AudioPlayer also handles multiple media item changes
 */
public final class AudioPlayer {

    public interface Listener {
        void onPreparing();
        void onPrepared();
        void onPlayStateChanged(boolean isPlay);
        /**
         * Receives duration minus current position, so a 30000 ms clip at position 12000 reports
         * 18000.
         */
        void onProgress(long millisUntilFinished);
        void onError();
        void onCompleted();
    }

    /**
     * Period of the repeating progress task, which gives five updates per second.
     */
    private static final int UPDATE_INTERVAL_MS = 200;

    /**
     * One player is shared by the whole process. play and stop act only on the item currently
     * loaded, matched by its URI.
     */
    private static AudioPlayer instance;
    private SimpleExoPlayer player;
    /**
     * One Timer shared by every progress task this instance schedules.
     */
    private final Timer progressTimer = new Timer();
    private TimerTask progressTask;
    /**
     * Held weakly so the player does not keep its listener alive; once it is collected,
     * getListener returns null and events are dropped.
     */
    private WeakReference<Listener> listenerRef;
    /**
     * The item last loaded by play; play and stop compare a URI against it to decide whether it is
     * the current item.
     */
    private MediaItem mediaItem;

    private final Player.EventListener playerEventListener = new Player.EventListener() {
        @Override
        public void onPlaybackStateChanged(int state) {
            final Listener listener = getListener();
            switch (state) {
                case Player.STATE_BUFFERING:
                    if (listener != null) {
                        Crisp.runOnMainThread(listener::onPreparing);
                    }
                    break;
                case Player.STATE_READY:
                    if (listener != null) {
                        Crisp.runOnMainThread(listener::onPrepared);
                    }
                    break;
                // On end, progress stops and the player pauses and rewinds to its default
                // position, so a later play of the same URI resumes from there instead of staying
                // ended.
                case Player.STATE_ENDED:
                    if (progressTask != null) {
                        progressTask.cancel();
                    }
                    player.pause();
                    player.seekToDefaultPosition();
                    if (listener != null) {
                        Crisp.runOnMainThread(listener::onCompleted);
                    }
                    break;
            }
        }

        @Override
        public void onPlayerError(@NonNull ExoPlaybackException error) {
            final Listener listener = getListener();
            if (listener != null) {
                Crisp.runOnMainThread(listener::onError);
            }
        }

        @Override
        public void onIsPlayingChanged(boolean playing) {
            final Listener listener = getListener();
            if (listener != null) {
                Crisp.runOnMainThread(() -> {
                    listener.onPlayStateChanged(playing);
                });
                // Each start of playback schedules a fresh repeating task that captures the
                // current listener.
                if (playing) {
                    if (progressTask != null) {
                        progressTask = null;
                    }
                    progressTask = new TimerTask() {
                        @Override
                        public void run() {
                            // A position posted before release() may run after it: no player then.
                            Crisp.runOnMainThread(() -> {
                                if (player != null) {
                                    listener.onProgress(player.getDuration() - player.getCurrentPosition());
                                }
                            });
                        }
                    };
                    // A delay of 0 posts the first update at once.
                    progressTimer.schedule(progressTask, 0, UPDATE_INTERVAL_MS);
                } else if (progressTask != null) {
                    progressTask.cancel();
                }
            }
        }
    };

    private AudioPlayer(@NonNull final Context context) {
        player = new SimpleExoPlayer.Builder(context).build();
        player.addListener(playerEventListener);
    }

    @NonNull
    public static AudioPlayer getInstance(@NonNull final Context context) {
        // The null check on player also rebuilds the singleton after release.
        if (instance == null || instance.player == null) {
            instance = new AudioPlayer(context);
        }
        return instance;
    }

    @NonNull
    public static AudioPlayer getInstance() {
        if (instance == null || instance.player == null) {
            instance = new AudioPlayer(Crisp.getContext());
        }
        return instance;
    }

    public final void play(@NonNull final Uri mediaUri, @NonNull final Listener listener) {
        // For the same URI, playback resumes without reloading; the listener passed here is not
        // stored, and the one registered when the item was loaded keeps receiving events.
        if (MediaItem.fromUri(mediaUri).equals(mediaItem)) {
            player.play();
        } else {
            // The reset clears the previous item before the new one is loaded.
            player.stop(true);
            listenerRef = new WeakReference<>(listener);
            mediaItem = MediaItem.fromUri(mediaUri);
            player.setMediaItem(mediaItem);
            // Playback starts on its own once preparation reaches the ready state, after the
            // onPreparing and onPrepared callbacks.
            player.setPlayWhenReady(true);
            player.prepare();
        }
    }

    /**
     * A URI that is not the loaded item is ignored, and pausing keeps the position, so a later
     * play of the same URI resumes.
     */
    public final void stop(@NonNull final Uri mediaUri) {
        if (MediaItem.fromUri(mediaUri).equals(mediaItem)) {
            player.pause();
        }
    }

    /**
     * After this, play and stop on this instance have no player. Callers must go through
     * getInstance again.
     */
    public final void release() {
        if (progressTask != null) {
            progressTask.cancel();
        }
        // The listener is removed before release so that tearing down the player fires no
        // callbacks.
        player.removeListener(playerEventListener);
        player.release();
        player = null;
    }

    @Nullable
    private Listener getListener() {
        // Null when nothing has been played yet or the listener has been collected.
        return  listenerRef != null ? listenerRef.get() : null;
    }
}
