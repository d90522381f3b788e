// Stand-in for androidx.media2 1.0's MediaPlayer: a plain engine that renders nothing. It keeps its
// state and its registered (executor, callback) pairs; each call of the code that drives it (the
// example, a test) posts the matching callbacks on their executors and returns a Future that is done
// once they have run. While it plays, its position advances with android.os.SystemClock.
package androidx.media2.player;

import android.content.Context;
import android.os.SystemClock;
import androidx.annotation.Nullable;
import androidx.media2.common.MediaItem;
import androidx.media2.common.SessionPlayer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

public class MediaPlayer extends SessionPlayer {
    public static final int MEDIA_INFO_VIDEO_RENDERING_START = 3;

    private static final AtomicInteger nextAudioSessionId = new AtomicInteger(1);

    private final Map<SessionPlayer.PlayerCallback, Executor> callbacks = new ConcurrentHashMap<>();
    private final int audioSessionId = nextAudioSessionId.getAndIncrement();
    private volatile int playerState = PLAYER_STATE_IDLE;
    private volatile float playbackSpeed = 1f;
    private volatile float volume = 1f;
    private volatile long durationMs = UNKNOWN_TIME;
    private volatile long bufferedPositionMs;
    private volatile long positionMs;
    private volatile long positionUpdatedAtMs = SystemClock.uptimeMillis();
    @Nullable private volatile MediaItem currentItem;

    public MediaPlayer(Context context) {
    }

    /** Callbacks of MediaPlayer beyond those of every SessionPlayer. */
    public abstract static class PlayerCallback extends SessionPlayer.PlayerCallback {
        public void onInfo(MediaPlayer mp, MediaItem item, int what, int extra) {
        }

        public void onError(MediaPlayer mp, MediaItem item, int what, int extra) {
        }

        public void onTimedMetaDataAvailable(MediaPlayer mp, MediaItem item, TimedMetaData data) {
        }
    }

    // Driving the engine

    public Future<?> setMediaItem(MediaItem item) {
        currentItem = item;
        return post(callback -> callback.onCurrentMediaItemChanged(this, item));
    }

    public Future<?> prepare() {
        return setState(PLAYER_STATE_PAUSED);
    }

    public Future<?> play() {
        return setState(PLAYER_STATE_PLAYING);
    }

    public Future<?> pause() {
        return setState(PLAYER_STATE_PAUSED);
    }

    public Future<?> seekTo(long position) {
        settlePosition();
        positionMs = position;
        return post(callback -> callback.onSeekCompleted(this, position));
    }

    public Future<?> setPlaybackSpeed(float playbackSpeed) {
        settlePosition();
        this.playbackSpeed = playbackSpeed;
        return post(callback -> callback.onPlaybackSpeedChanged(this, playbackSpeed));
    }

    public Future<?> setPlayerVolume(float volume) {
        this.volume = volume;
        return CompletableFuture.completedFuture(null);
    }

    /** Sets the duration of the current media, as the engine reads it from the media. */
    public void setDuration(long durationMs) {
        this.durationMs = durationMs;
    }

    /** Reports a SessionPlayer.BUFFERING_STATE_* with what is buffered so far. */
    public Future<?> setBufferingState(int buffState, long bufferedPositionMs) {
        this.bufferedPositionMs = bufferedPositionMs;
        MediaItem item = currentItem;
        return post(callback -> callback.onBufferingStateChanged(this, item, buffState));
    }

    /** Reports an info event, such as MEDIA_INFO_VIDEO_RENDERING_START. */
    public Future<?> notifyInfo(int what, int extra) {
        MediaItem item = currentItem;
        return postMediaPlayer(callback -> callback.onInfo(this, item, what, extra));
    }

    /** Reports timed metadata met in the current media. */
    public Future<?> notifyTimedMetaData(TimedMetaData data) {
        MediaItem item = currentItem;
        return postMediaPlayer(callback -> callback.onTimedMetaDataAvailable(this, item, data));
    }

    /** Plays to the end of the media: completion is reported, then the player pauses. */
    public Future<?> complete() {
        settlePosition();
        positionMs = Math.max(positionMs, durationMs);
        post(callback -> callback.onPlaybackCompleted(this));
        return setState(PLAYER_STATE_PAUSED);
    }

    // State

    public int getAudioSessionId() {
        return audioSessionId;
    }

    public float getPlayerVolume() {
        return volume;
    }

    @Override
    public int getPlayerState() {
        return playerState;
    }

    @Override
    public long getCurrentPosition() {
        long position = positionMs;
        if (playerState == PLAYER_STATE_PLAYING) {
            position += (long) ((SystemClock.uptimeMillis() - positionUpdatedAtMs) * playbackSpeed);
        }
        return durationMs < 0 ? position : Math.min(position, durationMs);
    }

    @Override
    public long getDuration() {
        return durationMs;
    }

    @Override
    public long getBufferedPosition() {
        return bufferedPositionMs;
    }

    @Override
    public float getPlaybackSpeed() {
        return playbackSpeed;
    }

    @Override
    public int getRepeatMode() {
        // Always REPEAT_MODE_NONE in this stub, which has no setRepeatMode; the real player
        // returns the mode last set.
        return REPEAT_MODE_NONE;
    }

    @Override
    public void registerPlayerCallback(Executor executor, SessionPlayer.PlayerCallback callback) {
        callbacks.put(callback, executor);
    }

    @Override
    public void unregisterPlayerCallback(SessionPlayer.PlayerCallback callback) {
        callbacks.remove(callback);
    }

    private Future<?> setState(int state) {
        settlePosition();
        playerState = state;
        return post(callback -> callback.onPlayerStateChanged(this, state));
    }

    private void settlePosition() {
        positionMs = getCurrentPosition();
        positionUpdatedAtMs = SystemClock.uptimeMillis();
    }

    private Future<?> postMediaPlayer(Consumer<PlayerCallback> call) {
        return post(callback -> {
            if (callback instanceof PlayerCallback) {
                call.accept((PlayerCallback) callback);
            }
        });
    }

    private Future<?> post(Consumer<SessionPlayer.PlayerCallback> call) {
        List<CompletableFuture<Void>> posted = new ArrayList<>();
        callbacks.forEach((callback, executor) ->
                posted.add(CompletableFuture.runAsync(() -> call.accept(callback), executor)));
        return CompletableFuture.allOf(posted.toArray(new CompletableFuture[0]));
    }
}
