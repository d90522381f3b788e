/*
 * Declares what a player binding must expose for analytics: readable playback state, two feature
 * flags, a release step, and a nullable DataCollectorCallback that receives lifecycle, seek and
 * metadata events. The hook and override-helper getters throw NotImplementedError unless a binding
 * overrides them. The nested interfaces let callers hand in their own player listeners, or push
 * volume, speed and play-state changes.
 */
package fm.backtracks.analytics.android.tracker.binding

import android.media.MediaPlayer.OnBufferingUpdateListener
import android.media.MediaPlayer.OnCompletionListener
import android.media.MediaPlayer.OnErrorListener
import android.media.MediaPlayer.OnInfoListener
import android.media.MediaPlayer.OnPreparedListener
import android.media.MediaPlayer.OnSeekCompleteListener

import androidx.annotation.Keep
import androidx.media2.player.MediaPlayer.PlayerCallback

import fm.backtracks.analytics.android.data.metadata.media.MediaData

internal const val LOUDNESS_ENHANCER_GAIN = 1000

interface PlayerDataCollector {

    /**
     * Nullable, so the binding can run with no receiver set.
     */
    var callback: DataCollectorCallback?
    var voiceBoostEnabled: Boolean
    var smartSpeedEnabled: Boolean

    val volume: Float
    val muted: Boolean
    val loop: Boolean

    val paused: Boolean

    val currentTime: Long
    val duration: Long

    val readyState: Int

    val playbackRate: Float

    fun release()

    /**
     * Reading this on a binding that does not override it throws at runtime, so callers must know
     * which player the binding wraps.
     */
    val playerDataOverrideHelper: PlayerDataOverrideHelper
        get() = throw NotImplementedError("This is only available for 'android.media.MediaPlayer' and 'androidx.media2.MediaPlayer' Binding.")

    val mediaPlayerHook: MediaPlayerListenerHook
        get() = throw NotImplementedError("This is only available for 'android.media.MediaPlayer' Binding.")

    val mediaPlayer2Hook: MediaPlayer2ListenerHook
        get() = throw NotImplementedError("This is only available for 'androidx.media2.MediaPlayer' Binding.")

    @Keep
    interface MediaPlayer2ListenerHook {

        // Lets callers register their own media2 callback through the binding.
        fun setPlayerCallback(callback: PlayerCallback)
    }

    @Keep
    interface MediaPlayerListenerHook {

        /**
         * Each setter lets a caller register its own framework listener through the binding.
         */
        fun setOnBufferingUpdateListener(listener: OnBufferingUpdateListener)

        fun setOnCompletionListener(listener: OnCompletionListener)

        fun setOnInfoListener(listener: OnInfoListener)

        fun setOnPreparedListener(listener: OnPreparedListener)

        fun setOnSeekCompleteListener(listener: OnSeekCompleteListener)

        fun setOnErrorListener(listener: OnErrorListener)
    }

    @Keep
    interface PlayerDataOverrideHelper {
        fun onUpdateVolume(volume: Float)
        fun onUpdatePlaybackSpeed(speed: Float)
        fun onPlay()
        fun onPaused()
        fun onSeek()
    }

    @Keep
    interface DataCollectorCallback {
        fun onPlayerInit()
        fun onPlayerReady()
        fun onPlayClicked()
        fun onPauseClicked()
        fun onPlaying()
        fun onPlaybackComplete()
        fun onPlayerReleased()
        /**
         * from is nullable, so a seek can be reported without a start position; to is always
         * given.
         */
        fun onSeeked(from: Long?, to: Long)
        fun onPlaybackRateChanged(rate: Float)
        fun onMetadataUpdate(mediaData: MediaData)
        fun onMediaLoaded()
        fun onReadyToPlayAt(time: Long)
        fun onReadyToPlayThrough(time: Long)
    }

    @Keep
    enum class PlayerState {
        INIT, IDLE, BUFFERING, PAUSED, PLAYING, ENDED, ERROR
    }
}
