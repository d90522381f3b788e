/*
 * Turns the events of an androidx media2 MediaPlayer into playback analytics calls on a
 * DataCollectorCallback, and reports the player's rate, volume, position and duration in the units
 * the collector interface uses. The constructor registers an internal PlayerCallback on a private
 * single-thread executor. Each event updates the shared playerState, bufferedPosition and seek
 * fields, notifies the DataCollectorCallback, and is passed on to an optional outer
 * PlayerCallback. The player and the outer callback are held weakly, so the getters fall back to
 * defaults once the player is gone. Voice boost attaches a LoudnessEnhancer to the player's audio
 * session, but only after the first playable buffering event, and release() tears all of this
 * down.
 */
package fm.backtracks.analytics.android.tracker.binding

import android.media.audiofx.LoudnessEnhancer
import android.os.Build
import androidx.media2.common.MediaItem
import androidx.media2.common.MediaMetadata
import androidx.media2.common.SessionPlayer
import androidx.media2.player.MediaPlayer
import androidx.media2.player.MediaPlayer.PlayerCallback
import androidx.media2.player.TimedMetaData
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.metadata.id3.Id3Decoder
import fm.backtracks.analytics.android.data.metadata.media.MediaData
import fm.backtracks.analytics.android.data.metadata.media.MediaSeries
import fm.backtracks.analytics.android.log.Logger
import fm.backtracks.analytics.android.tracker.binding.PlayerDataCollector.DataCollectorCallback
import fm.backtracks.analytics.android.tracker.binding.PlayerDataCollector.MediaPlayer2ListenerHook
import fm.backtracks.analytics.android.tracker.binding.PlayerDataCollector.PlayerDataOverrideHelper
import fm.backtracks.analytics.android.tracker.binding.PlayerDataCollector.PlayerState
import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * After construction the player is only held weakly, so the caller must keep it alive or every
 * getter returns its fallback value.
 */
class MediaPlayer2DataCollector(player: MediaPlayer) : PlayerDataCollector, PlayerDataCollector.MediaPlayer2ListenerHook, PlayerDataCollector.PlayerDataOverrideHelper {

    private val playerReference: WeakReference<MediaPlayer> = WeakReference(player)

    /**
     * Only one outer callback is kept, and setPlayerCallback replaces it. Once the weak reference
     * is collected, every forward at the end of the event handlers silently does nothing.
     */
    private var playerCallbackReference: WeakReference<PlayerCallback>? = null
    /**
     * Holds whole seconds, taken from currentTime when onSeek runs. It is null when no seek was
     * started through onSeek, and onSeeked then receives null.
     */
    private var seekStartTime: Long? = null
    /**
     * Held in milliseconds. Null means no playable buffering update has been seen since the last
     * starvation or completion, so the next update reports onReadyToPlayAt instead of
     * onReadyToPlayThrough.
     */
    private var bufferedPosition: Long? = null
    /**
     * Becomes true on the first BUFFERING_AND_PLAYABLE event and is never reset, so onPlayerReady
     * fires at most once per collector.
     */
    private var playerReady = false
    /**
     * Written both by the hook methods on the caller's thread and by the internal callback on the
     * executor thread.
     */
    var playerState: PlayerState = PlayerState.INIT
    private var loudnessEnhancer: LoudnessEnhancer? = null
    /**
     * Runs the internal callback's events one at a time, in arrival order. It is shut down in
     * release().
     */
    private val executor = Executors.newSingleThreadExecutor()

    // notifies onPlayerInit only when a callback is set where none was before
    override var callback: DataCollectorCallback? = null
        set(value) {
            // Setting null and then a new callback fires onPlayerInit again. Because release()
            // leaves it null, a callback set afterwards is also told of init.
            val justInit = value != null && field == null
            field = value

            if (justInit) {
                field?.onPlayerInit()
            }
        }


    override fun onUpdateVolume(volume: Float) {
        // nothing to do atm
    }

    override fun onUpdatePlaybackSpeed(speed: Float) {
        // nothing to do atm
    }

    /**
     * If this runs before the player reports PLAYING, onPlayerStateChanged finds the state already
     * PLAYING and does not report a second play click.
     */
    override fun onPlay() {
        playerState = PlayerState.PLAYING
        callback?.onPlayClicked()
    }

    /**
     * If this runs before the player reports PAUSED, onPlayerStateChanged finds the state already
     * PAUSED and does not report a second pause click.
     */
    override fun onPaused() {
        playerState = PlayerState.PAUSED
        callback?.onPauseClicked()
    }

    /**
     * A seek counts as buffering until onSeekCompleted sets the state back to PLAYING or PAUSED
     * from the player's actual state.
     */
    override fun onSeek() {
        seekStartTime = currentTime
        playerState = PlayerState.BUFFERING
    }

    override fun setPlayerCallback(callback: PlayerCallback) {
        playerCallbackReference = WeakReference(callback)
    }

    /**
     * Reads the live player on each access and falls back to 0f once the player has been collected
     * or released. volume below works the same way.
     */
    override val playbackRate: Float
        get() = playerReference.get()?.playbackSpeed ?: 0f

    override val volume: Float
        get() = playerReference.get()?.getPlayerVolume() ?: 0f

    /**
     * Also true once the player is gone, since volume then falls back to 0f.
     */
    override val muted: Boolean
        get() = volume == 0f

    override val loop: Boolean
        get() = playerReference.get()?.repeatMode != MediaPlayer.REPEAT_MODE_NONE

    /**
     * Any player state other than PLAYING counts as paused, including idle and error. An
     * unreachable player counts as paused too.
     */
    override val paused: Boolean
        get() = playerReference.get()?.let { it.playerState != MediaPlayer.PLAYER_STATE_PLAYING} ?: true

    /**
     * Truncated to whole seconds; for example, a position of 12,999 ms gives 12.
     */
    override val currentTime: Long
        get() = TimeUnit.MILLISECONDS.toSeconds(playerReference.get()?.currentPosition ?: 0)

    /**
     * Derived from the declaration order of PlayerState, so reordering that enum changes the
     * values reported here.
     */
    override val readyState: Int
        get() = playerState.ordinal

    /**
     * Seconds are truncated. C.TIME_UNSET is returned when the duration is unknown or the player
     * is no longer reachable.
     */
    override val duration: Long
        get() = playerReference.get()?.duration?.takeIf { it != SessionPlayer.UNKNOWN_TIME }?.let { TimeUnit.MILLISECONDS.toSeconds(it) } ?: C.TIME_UNSET

    override var smartSpeedEnabled: Boolean = false

    /**
     * This class implements both interfaces, so the collector returns itself for each.
     */
    override val mediaPlayer2Hook: MediaPlayer2ListenerHook
        get() = this
    override val playerDataOverrideHelper: PlayerDataOverrideHelper
        get() = this

    override var voiceBoostEnabled: Boolean = false
        set(value) {
            // The flag is stored first, so a request made before the player is ready is
            // remembered. onBufferingStateChanged applies it later by assigning true again.
            field = value

            if (value) {
                // release any previous loudness enhancer
                releaseLoudnessEnhancer()

                //create a loudness enhancer and enable it
                playerReference.get()?.let { innerPlayer ->
                    if (playerReady) {
                        // The session id is only read once playerReady is set. With no reachable
                        // player, or before readiness, nothing is attached and loudnessEnhancer
                        // stays null.
                        val audioSessionId = innerPlayer.audioSessionId
                        // LoudnessEnhancer exists only from API 19, so older devices get no boost
                        // even though the flag still reads true.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            val lEnhancer = LoudnessEnhancer(audioSessionId)
                            try {
                                // The target gain is in millibels, per the LoudnessEnhancer API. A
                                // failure is only logged, and the enhancer is still enabled and
                                // kept.
                                lEnhancer.setTargetGain(LOUDNESS_DEFAULT_TARGET)
                            } catch (e: Exception) {
                                Logger.getInstance().error("An error occurred setting loudness gain", e)
                                Logger.getInstance().info("Player state is ${playerReference.get()?.playerState}")
                            }
                            lEnhancer.setEnabled(true)
                            loudnessEnhancer = lEnhancer
                        }
                    }
                }
            } else {
                //ensure any previous loudness enhancer is released
                releaseLoudnessEnhancer()
            }
        }


    override fun release() {
        // Order matters here. onPlayerReleased is sent while callback is still set, and the
        // internal callback is unregistered before the executor stops taking work.
        releaseLoudnessEnhancer()

        callback?.onPlayerReleased()
        playerReference.get()?.unregisterPlayerCallback(internalCallback)
        // Events already queued may still run after shutdown. Once the references are cleared and
        // callback is nulled below, they reach neither callback.
        executor.shutdown()
        playerCallbackReference?.clear()
        playerReference.clear()
        // Assigning null goes through the setter, which does not fire onPlayerInit for a null
        // value.
        callback = null
    }

    private fun releaseLoudnessEnhancer() {
        loudnessEnhancer?.let { innerEnhancer ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                try {
                    // The gain drops to 0 before the enhancer is disabled and released. A failure
                    // here is logged and does not stop the release.
                    innerEnhancer.setTargetGain(0)
                } catch (e: Exception) {
                    Logger.getInstance().error("An error occurred setting loudness gain", e)
                    Logger.getInstance().info("Player state is ${playerReference.get()?.playerState}")
                }
            }
            innerEnhancer.setEnabled(false)
            innerEnhancer.release()
            loudnessEnhancer = null
        }
    }

    /**
     * This must stay above the init block. Kotlin runs property initializers and init blocks in
     * text order, so moving init above this would register a null callback.
     */
    private val internalCallback = object : PlayerCallback() {
        override fun onInfo(mp: MediaPlayer, item: MediaItem, what: Int, extra: Int) {
            Logger.getInstance().debug("[MediaPlayer2-Event]: got info: $what")

            // The video rendering start is taken as the point where the media is loaded and
            // playing. Every info event is still forwarded to the outer callback below.
            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                // onMediaLoaded is also sent from onBufferingStateChanged when buffering
                // completes, so both may report it for the same item.
                callback?.onMediaLoaded()
                playerState = PlayerState.PLAYING
                callback?.onPlaying()
                Logger.getInstance().debug("[MediaPlayer2-Event]: player started playing")
            }

            playerCallbackReference?.get()?.onInfo(mp, item, what, extra)
        }

        override fun onError(mp: MediaPlayer, item: MediaItem, what: Int, extra: Int) {
            // Errors only change the state and are forwarded; the DataCollectorCallback is not
            // told here.
            playerState = PlayerState.ERROR

            Logger.getInstance().debug("Error in MediaPlayer2 playback -> what: $what, extra: $extra")
            playerCallbackReference?.get()?.onError(mp, item, what, extra)
        }

        override fun onTimedMetaDataAvailable(mp: MediaPlayer, item: MediaItem, data: TimedMetaData) {
            // The bytes are decoded as ID3 and then mapped to MediaData. If either step gives
            // null, the plain let that follows still runs with a null id3Data, so item metadata is
            // reported on its own. Nothing is sent when neither source yields data.
            Id3Decoder().decode(data.metaData, data.metaData.size)?.let {
                Logger.getInstance().debug("[MediaPlayer2-Event]: decoded ID3 metadata")
                ExoPlayerDataCollector.readMetadata(it)
            }.let { id3Data ->
                Logger.getInstance().debug("[MediaPlayer2-Event]: read ID3 metadata: $id3Data")
                val itemData = readMetaData(item)
                Logger.getInstance().debug("[MediaPlayer2-Event]: read item metadata: $itemData")
                // item metadata is completed with the ID3 metadata when both are present
                if (itemData == null) {
                    id3Data
                } else if (id3Data != null) {
                    itemData.safeCopy(id3Data)
                } else {
                    itemData
                }
            }?.let { data ->
                callback?.onMetadataUpdate(data)
            }
        }

        override fun onBufferingStateChanged(player: SessionPlayer, item: MediaItem?, buffState: Int) {
            // Read from the event's player in milliseconds, while currentTime below reads the
            // weakly held player in seconds.
            val currentPosition = player.currentPosition

            // Any other buffering state leaves playerState and bufferedPosition as they are and is
            // only forwarded.
            when (buffState) {
                MediaPlayer.BUFFERING_STATE_BUFFERING_AND_STARVED -> {
                    playerState = PlayerState.BUFFERING
                    // Cleared so that the first playable update after a stall reports where play
                    // can resume.
                    bufferedPosition = null
                    Logger.getInstance().debug("[MediaPlayer2-Event]: player buffering started")
                }
                MediaPlayer.BUFFERING_STATE_BUFFERING_AND_PLAYABLE -> {
                    // playerReady is set once and never reset here. The voice boost setter needs
                    // it before it can obtain a valid audio session id, so a boost enabled before
                    // is applied now.
                    if (!playerReady) {
                        playerReady = true
                        if (voiceBoostEnabled) voiceBoostEnabled = true
                        callback?.onPlayerReady()
                        Logger.getInstance().debug("[MediaPlayer2-Event]: player ready")
                    }

                    // paused reads the player's own state. A paused player that can play is marked
                    // BUFFERING here, while COMPLETE below marks it PAUSED.
                    playerState = if (paused) {
                        PlayerState.BUFFERING
                    } else {
                        PlayerState.PLAYING
                    }

                    val currentBuffered = bufferedPosition
                    bufferedPosition = player.bufferedPosition
                    // The first playable update after starvation or start has no previous buffered
                    // position, so it reports the play position; later updates report how far
                    // playback can run, in whole seconds as currentTime is.
                    if (currentBuffered == null && bufferedPosition!! >= currentPosition) {
                        callback?.onReadyToPlayAt(TimeUnit.MILLISECONDS.toSeconds(currentPosition))
                    } else if (TimeUnit.MILLISECONDS.toSeconds(bufferedPosition!!) > currentTime) {
                        callback?.onReadyToPlayThrough(TimeUnit.MILLISECONDS.toSeconds(bufferedPosition!!))
                    }

                    Logger.getInstance().debug("[MediaPlayer2-Event]: player buffering progress: $bufferedPosition")
                }
                MediaPlayer.BUFFERING_STATE_COMPLETE -> {
                    playerState = if (paused) {
                        PlayerState.PAUSED
                    } else {
                        PlayerState.PLAYING
                    }

                    bufferedPosition = player.bufferedPosition
                    // Both values are in milliseconds, and onMediaLoaded is sent only when the
                    // buffer covers the whole duration.
                    if (bufferedPosition!! >= player.duration) {
                        callback?.onMediaLoaded()
                    }
                    // Reset so that the next playable update is treated as a fresh start and
                    // reports onReadyToPlayAt.
                    bufferedPosition = null
                    Logger.getInstance().debug("[MediaPlayer2-Event]: player buffering done")
                }
            }

            playerCallbackReference?.get()?.onBufferingStateChanged(player, item, buffState)
        }

        override fun onCurrentMediaItemChanged(player: SessionPlayer, item: MediaItem) {
            // Unlike most handlers here, this one tells the outer callback before the collector
            // reads the new item.
            playerCallbackReference?.get()?.onCurrentMediaItemChanged(player, item)

            // The duration is replaced with the player's duration in seconds. While the player is
            // alive and knows it, this overrides the duration key read from the item.
            val itemData = readMetaData(item)?.let { it.copy(duration = duration.takeIf { d -> d >= 0 } ?: it.duration) }
            Logger.getInstance().debug("[MediaPlayer2-Event]: read item metadata: $itemData")
            // C.TIME_UNSET is negative and fails the d >= 0 test, so the item's own duration is
            // kept then. Nothing is sent when the item has no metadata.
            itemData?.let { data ->
                callback?.onMetadataUpdate(data)
            }
        }

        override fun onPlaybackCompleted(player: SessionPlayer) {
            // The outer callback is told first, and onPlaybackComplete is sent before the state
            // becomes ENDED.
            playerCallbackReference?.get()?.onPlaybackCompleted(player)

            callback?.onPlaybackComplete()
            playerState = PlayerState.ENDED
            Logger.getInstance().debug("MediaPlayer2-Event", "Playback completed")
        }

        override fun onPlaybackSpeedChanged(player: SessionPlayer, playbackSpeed: Float) {
            // The collector is notified before the outer callback. The rate is not stored here;
            // playbackRate reads it from the player.
            callback?.onPlaybackRateChanged(playbackSpeed)
            Logger.getInstance().debug("[MediaPlayer2-Event]: playback speed changed: $playbackSpeed")

            playerCallbackReference?.get()?.onPlaybackSpeedChanged(player, playbackSpeed)
        }

        override fun onPlayerStateChanged(player: SessionPlayer, playerState: Int) {
            // The parameter shadows the playerState property, which is why the collector's own
            // state is reached through the qualified this. Player states other than PAUSED and
            // PLAYING are only forwarded.
            when (playerState) {
                MediaPlayer.PLAYER_STATE_PAUSED -> {
                    if (this@MediaPlayer2DataCollector.playerState == PlayerState.PLAYING) {
                        // if we were playing and have paused the player, then it is a user interaction
                        callback?.onPauseClicked()
                    }
                    this@MediaPlayer2DataCollector.playerState = PlayerState.PAUSED
                }
                MediaPlayer.PLAYER_STATE_PLAYING -> {
                    if (this@MediaPlayer2DataCollector.playerState == PlayerState.PAUSED) {
                        // if we were paused and have moved to playing, then it is a user interaction
                        callback?.onPlayClicked()
                    }
                    this@MediaPlayer2DataCollector.playerState = PlayerState.PLAYING
                    // onPlaying is sent on every PLAYING event, whether or not that event counted
                    // as a click.
                    callback?.onPlaying()
                }
            }

            playerCallbackReference?.get()?.onPlayerStateChanged(player, playerState)
        }

        override fun onSeekCompleted(player: SessionPlayer, position: Long) {
            // For example, a seek started at 42 s that lands at 90,400 ms reports onSeeked(42,
            // 90). seekStartTime is then cleared for the next seek.
            callback?.onSeeked(seekStartTime, TimeUnit.MILLISECONDS.toSeconds(position))

            seekStartTime = null
            Logger.getInstance().debug("[MediaPlayer2-Event]: player seek processed")

            // The state after a seek comes from the player, not from the state held before the
            // seek.
            if (!paused) {
                playerState = PlayerState.PLAYING
                callback?.onPlaying()
            } else {
                playerState = PlayerState.PAUSED
            }

            playerCallbackReference?.get()?.onSeekCompleted(player, position)
        }
    }

    init {
        // Events arrive on executor, not on the thread that built the collector.
        player.registerPlayerCallback(executor, internalCallback)
    }

    companion object {
        private const val LOUDNESS_DEFAULT_TARGET = 1000

        /**
         * Returns null when the item has no metadata. Otherwise it builds MediaData from the
         * recognized keys and ignores the rest.
         */
        internal fun readMetaData(media: MediaItem): MediaData? {
            return media.metadata?.let { metadata ->
                var title: String? = null
                var artistName: String? = null
                var album: MediaSeries? = null
                var genre: String? = null
                // Stays 0 when the item has no duration key; when present, the value is converted
                // from milliseconds to whole seconds.
                var length: Long = 0
                var author: String? = null
                var mediaUri: String? = null
                val mediaId: String? = metadata.mediaId

                // Artist and album artist both write artistName, and display title and title both
                // write title, so whichever key is visited last wins.
                metadata.keySet().forEach { key ->
                    key ?: return@forEach

                    when (key) {
                        MediaMetadata.METADATA_KEY_ARTIST,
                        MediaMetadata.METADATA_KEY_ALBUM_ARTIST -> artistName = metadata.getString(key)
                        MediaMetadata.METADATA_KEY_ALBUM -> album = metadata.getString(key)?.let { albumLabel -> MediaSeries(albumLabel) }
                        MediaMetadata.METADATA_KEY_DISPLAY_TITLE,
                        MediaMetadata.METADATA_KEY_TITLE -> title = metadata.getString(key)
                        MediaMetadata.METADATA_KEY_AUTHOR -> author = metadata.getString(key)
                        MediaMetadata.METADATA_KEY_DURATION -> length = TimeUnit.MILLISECONDS.toSeconds(metadata.getLong(key))
                        MediaMetadata.METADATA_KEY_MEDIA_URI -> mediaUri = metadata.getString(key)
                        MediaMetadata.METADATA_KEY_GENRE -> genre = metadata.getString(key)
                    }
                }

                // Fields not read from the item are passed as null or as an empty list.
                MediaData(
                    artistName,
                    title,
                    author,
                    null,
                    null,
                    album,
                    null,
                    null,
                    null,
                    emptyList(),
                    length,
                    mediaUri,
                    mediaId,
                    genre
                )
            }
        }
    }
}
