// Stand-in for androidx.media2 1.0's SessionPlayer: player constants, state getters and the
// callbacks registered with an executor.
package androidx.media2.common;

import androidx.annotation.Nullable;
import java.util.concurrent.Executor;

public abstract class SessionPlayer {
    public static final int PLAYER_STATE_IDLE = 0;
    public static final int PLAYER_STATE_PAUSED = 1;
    public static final int PLAYER_STATE_PLAYING = 2;

    public static final int BUFFERING_STATE_BUFFERING_AND_PLAYABLE = 1;
    public static final int BUFFERING_STATE_BUFFERING_AND_STARVED = 2;
    public static final int BUFFERING_STATE_COMPLETE = 3;

    public static final int REPEAT_MODE_NONE = 0;

    public static final long UNKNOWN_TIME = Long.MIN_VALUE;

    public abstract int getPlayerState();

    public abstract long getCurrentPosition();

    public abstract long getDuration();

    public abstract long getBufferedPosition();

    public abstract float getPlaybackSpeed();

    public abstract int getRepeatMode();

    public abstract void registerPlayerCallback(Executor executor, PlayerCallback callback);

    public abstract void unregisterPlayerCallback(PlayerCallback callback);

    public abstract static class PlayerCallback {
        public void onPlayerStateChanged(SessionPlayer player, int playerState) {
        }

        public void onBufferingStateChanged(SessionPlayer player, @Nullable MediaItem item, int buffState) {
        }

        public void onPlaybackSpeedChanged(SessionPlayer player, float playbackSpeed) {
        }

        public void onSeekCompleted(SessionPlayer player, long position) {
        }

        public void onCurrentMediaItemChanged(SessionPlayer player, MediaItem item) {
        }

        public void onPlaybackCompleted(SessionPlayer player) {
        }
    }
}
