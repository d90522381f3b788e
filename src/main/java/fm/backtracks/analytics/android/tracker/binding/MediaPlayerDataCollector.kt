/*
 * Collects playback state from a framework MediaPlayer by installing itself as each of the
 * player's listeners in init. It forwards every event to a client listener registered through the
 * hook setters. Events update playerState, which readyState exposes, and are reported to the
 * callback, while onPlay, onPaused, onSeek and the volume and speed hooks let the caller supply
 * state that the listeners do not report. The player and client listeners are held weakly, so a
 * client listener not kept alive elsewhere stops receiving events. Most getters return defaults
 * until onPrepared runs, and release detaches everything.
 */
package fm.backtracks.analytics.android.tracker.binding

import android.media.MediaPlayer
import android.media.audiofx.LoudnessEnhancer
import android.os.Build

import fm.backtracks.analytics.android.log.Logger

import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

internal class MediaPlayerDataCollector(player: MediaPlayer) :
    PlayerDataCollector,
    MediaPlayer.OnBufferingUpdateListener,
    MediaPlayer.OnCompletionListener,
    MediaPlayer.OnInfoListener,
    MediaPlayer.OnPreparedListener,
    MediaPlayer.OnSeekCompleteListener,
    PlayerDataCollector.MediaPlayerListenerHook,
    MediaPlayer.OnErrorListener,
    PlayerDataCollector.PlayerDataOverrideHelper {

    /**
     * Held weakly; every read goes through get() and falls back to a default once the player is
     * collected.
     */
    val playerRef = WeakReference(player)

    var playerState = PlayerDataCollector.PlayerState.INIT

    private var completionListenerRef: WeakReference<MediaPlayer.OnCompletionListener>? = null

    private var infoListenerRef: WeakReference<MediaPlayer.OnInfoListener>? = null

    private var preparedListenerRef: WeakReference<MediaPlayer.OnPreparedListener>? = null

    private var seekCompleteListenerRef: WeakReference<MediaPlayer.OnSeekCompleteListener>? = null

    private var bufferingListenerRef: WeakReference<MediaPlayer.OnBufferingUpdateListener>? = null

    private var errorListenerRef: WeakReference<MediaPlayer.OnErrorListener>? = null

    /**
     * Set in onPrepared and never cleared here; until then, getters return defaults instead of
     * querying the player.
     */
    private var isPrepared: Boolean = false

    /**
     * Only a change from null to non-null fires onPlayerInit, and swapping one callback for
     * another does not. Because release resets this to null, a later assignment fires it again.
     */
    override var callback: PlayerDataCollector.DataCollectorCallback? = null
        set(value) {
            val sendInitCallback = (value != null && field == null)
            field = value
            if (sendInitCallback) value?.onPlayerInit()
        }

    override var playbackRate: Float = 1.0f
        get() {
            // On API 23 and up, after preparation, the live speed from playbackParams is read;
            // otherwise this returns the last value from onUpdatePlaybackSpeed or the 1.0 default.
            return if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && isPrepared) {
                playerRef.get()?.playbackParams?.speed ?: field
            } else {
                field
            }
        }
    /**
     * Changed only through onUpdateVolume; muted is derived from it.
     */
    override var volume: Float = 1.0f
    override var voiceBoostEnabled: Boolean = false
        set(value) {
            field = value
            if (value) {
                // Any existing enhancer is released first, so at most one stays attached.
                releaseLoudnessEnhancer()
                val player =  playerRef.get()
                // Before preparation nothing is attached; onPrepared attaches it then.
                if (isPrepared && player != null) {
                    val sessionId = player.audioSessionId
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        LoudnessEnhancer(sessionId).apply {
                            // A failure to set the gain is only logged; the enhancer is still
                            // enabled and kept, so release can free it.
                            try {
                                setTargetGain(LOUDNESS_ENHANCER_GAIN)
                            } catch (e: Exception) {
                                Logger.getInstance().error("An error occurred setting loudness gain", e)
                            }
                            setEnabled(true)
                            loudnessEnhancer = this
                        }
                    }
                }
            } else {
                releaseLoudnessEnhancer()
            }
        }
    override var smartSpeedEnabled: Boolean = false

    private var loudnessEnhancer: LoudnessEnhancer? = null

    override val muted: Boolean
        get() = volume == 0F

    override val loop: Boolean
        get() = isPrepared && playerRef.get()?.isLooping ?: false

    /**
     * True before preparation and when the player is gone, not only when playback is stopped.
     */
    override val paused: Boolean
        get() = !isPrepared || playerRef.get()?.isPlaying != true

    /**
     * Milliseconds are truncated to whole seconds, so 2999 ms gives 2.
     */
    override val currentTime: Long
        get() = if (isPrepared) TimeUnit.MILLISECONDS.toSeconds(playerRef.get()?.currentPosition?.toLong() ?: 0) else 0

    /**
     * Reports the enum position, so reordering PlayerState changes the values sent.
     */
    override val readyState: Int
        get() = playerState.ordinal

    private var bufferedTime: Long? = null

    /**
     * -Long.MAX_VALUE marks an unknown duration, either before preparation or after the player is
     * collected.
     */
    override val duration: Long
        get() = if (isPrepared) {
            val player = playerRef.get()
            if (player != null) TimeUnit.MILLISECONDS.toSeconds(player.duration.toLong()) else -Long.MAX_VALUE
        } else {
            -Long.MAX_VALUE
        }

    /**
     * Position captured by onSeek, passed to onSeeked, then cleared.
     */
    private var seekTime: Long? = null

    override val mediaPlayerHook: PlayerDataCollector.MediaPlayerListenerHook
        get() = this

    override val playerDataOverrideHelper: PlayerDataCollector.PlayerDataOverrideHelper
        get() = this

    init {
        player.setOnBufferingUpdateListener(this)
        player.setOnCompletionListener(this)
        player.setOnInfoListener(this)
        player.setOnPreparedListener(this)
        player.setOnSeekCompleteListener(this)
        player.setOnErrorListener(this)
    }

    /**
     * The callback hears onPlayerReleased before it is cleared, and the player's listeners are
     * unset so the player no longer calls into this object.
     */
    override fun release() {
        releaseLoudnessEnhancer()
        callback?.onPlayerReleased()
        val player = playerRef.get()
        if (player != null) {
            player.setOnBufferingUpdateListener(null)
            player.setOnCompletionListener(null)
            player.setOnInfoListener(null)
            player.setOnPreparedListener(null)
            player.setOnSeekCompleteListener(null)
            player.setOnErrorListener(null)
        }
        bufferingListenerRef?.clear()
        completionListenerRef?.clear()
        infoListenerRef?.clear()
        preparedListenerRef?.clear()
        seekCompleteListenerRef?.clear()
        errorListenerRef?.clear()
        playerRef.clear()
        callback = null
    }

    /**
     * Each hook setter replaces the earlier listener of its kind; only the latest one gets
     * forwarded events.
     */
    override fun setOnBufferingUpdateListener(listener: MediaPlayer.OnBufferingUpdateListener) {
        this.bufferingListenerRef = WeakReference(listener)
    }

    override fun setOnCompletionListener(listener: MediaPlayer.OnCompletionListener) {
        this.completionListenerRef = WeakReference(listener)
    }

    override fun setOnInfoListener(listener: MediaPlayer.OnInfoListener) {
        this.infoListenerRef = WeakReference(listener)
    }

    override fun setOnPreparedListener(listener: MediaPlayer.OnPreparedListener) {
        this.preparedListenerRef = WeakReference(listener)
    }

    override fun setOnSeekCompleteListener(listener: MediaPlayer.OnSeekCompleteListener) {
        this.seekCompleteListenerRef = WeakReference(listener)
    }

    override fun setOnErrorListener(listener: MediaPlayer.OnErrorListener) {
        this.errorListenerRef = WeakReference(listener)
    }

    override fun onUpdateVolume(volume: Float) {
        this.volume = volume
    }

    /**
     * Stored so playbackRate can fall back to it, and also reported to the callback.
     */
    override fun onUpdatePlaybackSpeed(speed: Float) {
        this.playbackRate = speed
        callback?.onPlaybackRateChanged(speed)
    }

    /**
     * onPlay and onPaused set state directly from the caller's report rather than from a player
     * event.
     */
    override fun onPlay() {
        playerState = PlayerDataCollector.PlayerState.PLAYING
        callback?.onPlayClicked()
    }

    override fun onPaused() {
        playerState = PlayerDataCollector.PlayerState.PAUSED
        callback?.onPauseClicked()
    }

    /**
     * Records the position before the seek lands, so onSeekComplete can report both ends.
     */
    override fun onSeek() {
        seekTime = currentTime
        playerState = PlayerDataCollector.PlayerState.BUFFERING
    }

    /**
     * Returns the client's answer, or false if there is none; under MediaPlayer's contract, false
     * makes the player call onCompletion next.
     */
    override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        playerState = PlayerDataCollector.PlayerState.ERROR
        Logger.getInstance().debug("Error in MediaPlayer playback -> what: $what, extra: $extra")
        return errorListenerRef?.get()?.onError(mp, what, extra) ?: false
    }

    /**
     * The client listener runs before the callback, and the state becomes ENDED last.
     */
    override fun onCompletion(mp: MediaPlayer?) {
        completionListenerRef?.get()?.onCompletion(mp)
        callback?.onPlaybackComplete()
        playerState = PlayerDataCollector.PlayerState.ENDED
        Logger.getInstance().debug("MediaPlayer-Event", "Playback completed")
    }

    override fun onBufferingUpdate(mp: MediaPlayer?, percent: Int) {
        val curTime = currentTime
        val duration = duration
        val oldBufferedTime = bufferedTime
        // Buffered seconds from the percentage: 300 s at 40 percent gives 120.
        bufferedTime = duration * percent / 100L
        // onReadyToPlayAt fires only while BUFFERING and only on the first update since
        // bufferedTime was last null, because BUFFERING_END resets it.
        if (playerState == PlayerDataCollector.PlayerState.BUFFERING &&
            oldBufferedTime == null
        ) {
            if (bufferedTime!! >= curTime) {
                callback?.onReadyToPlayAt(curTime)
            }
        }
        bufferingListenerRef?.get()?.onBufferingUpdate(mp, percent)
        Logger.getInstance().debug("[MediaPlayer-Event]: player buffering progress: $bufferedTime")
    }

    override fun onInfo(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        when (what) {
            MediaPlayer.MEDIA_INFO_BUFFERING_START -> {
                playerState = PlayerDataCollector.PlayerState.BUFFERING
                Logger.getInstance().debug("[MediaPlayer-Event]: player buffering")
            }
            MediaPlayer.MEDIA_INFO_BUFFERING_END -> {
                // The player's own playing status decides between PAUSED and PLAYING.
                playerState = if (paused) PlayerDataCollector.PlayerState.PAUSED else PlayerDataCollector.PlayerState.PLAYING
                // Reports how far playback can go, but only when buffering runs ahead of the
                // position. Clearing bufferedTime rearms the check in onBufferingUpdate.
                if (bufferedTime != null && bufferedTime!! > currentTime) {
                    callback?.onReadyToPlayThrough(bufferedTime!!)
                }
                bufferedTime = null
                Logger.getInstance().debug("[MediaPlayer-Event]: player buffering done")
            }
            // The start of video rendering counts as both loaded and playing.
            MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START -> {
                callback?.onMediaLoaded()
                playerState = PlayerDataCollector.PlayerState.PLAYING
                callback?.onPlaying()
                Logger.getInstance().debug("[MediaPlayer-Event]: player started playing")
            }
        }
        // Other info codes leave the state untouched but still reach the client listener.
        return infoListenerRef?.get()?.onInfo(mp, what, extra) ?: false
    }

    override fun onPrepared(mp: MediaPlayer?) {
        isPrepared = true
        // Assigning the flag to itself reruns the setter, which can now attach the enhancer to the
        // prepared player's audio session.
        if (voiceBoostEnabled) voiceBoostEnabled = true
        preparedListenerRef?.get()?.onPrepared(mp)
        callback?.onPlayerReady()
        Logger.getInstance().debug("[MediaPlayer-Event]: player ready")
    }

    override fun onSeekComplete(mp: MediaPlayer?) {
        callback?.onSeeked(seekTime, currentTime)
        seekCompleteListenerRef?.get()?.onSeekComplete(mp)
        seekTime = null
        Logger.getInstance().debug("[MediaPlayer-Event]: player seek processed")
        // State after a seek follows whether the player is actually playing.
        if (playerRef.get()?.isPlaying == true) {
            playerState = PlayerDataCollector.PlayerState.PLAYING
            callback?.onPlaying()
        } else {
            playerState = PlayerDataCollector.PlayerState.PAUSED
        }
    }

    /**
     * Does nothing when no enhancer is held, so callers invoke it without checking first.
     */
    private fun releaseLoudnessEnhancer() {
        loudnessEnhancer?.setEnabled(false)
        loudnessEnhancer?.release()
        loudnessEnhancer = null
    }
}
