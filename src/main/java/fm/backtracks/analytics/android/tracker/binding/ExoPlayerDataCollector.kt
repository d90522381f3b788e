/*
 * Connects an ExoPlayer instance to a PlayerDataCollector callback. It registers itself as the
 * player's analytics, event, audio and metadata listener, copies player properties (volume, rate,
 * repeat, pause) into its own fields, and turns raw player state transitions into callbacks such
 * as play, pause, ready, seek and metadata updates. The player is held only through a weak
 * reference, so every read through playerRef falls back to a default once the player is collected
 * or release() has cleared it. Metadata from track formats and from metadata events is parsed on
 * new threads by readMetadata. release() is meant to be the last call, since it unregisters every
 * listener and drops the callback.
 */
package fm.backtracks.analytics.android.tracker.binding

import android.view.Surface

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.audio.AudioListener
import com.google.android.exoplayer2.audio.AudioProcessor
import com.google.android.exoplayer2.decoder.DecoderCounters
import com.google.android.exoplayer2.metadata.Metadata
import com.google.android.exoplayer2.metadata.MetadataOutput
import com.google.android.exoplayer2.metadata.icy.IcyHeaders
import com.google.android.exoplayer2.metadata.icy.IcyInfo
import com.google.android.exoplayer2.metadata.id3.Id3Frame
import com.google.android.exoplayer2.metadata.id3.TextInformationFrame
import com.google.android.exoplayer2.metadata.id3.UrlLinkFrame
import com.google.android.exoplayer2.source.MediaSourceEventListener
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.TrackSelectionArray

import fm.backtracks.analytics.android.data.metadata.media.MediaData
import fm.backtracks.analytics.android.data.metadata.media.MediaEpisode
import fm.backtracks.analytics.android.data.metadata.media.MediaSeries
import fm.backtracks.analytics.android.data.metadata.media.MediaStation
import fm.backtracks.analytics.android.log.Logger
import fm.backtracks.analytics.android.processor.VoiceBoostAudioProcessor
import fm.backtracks.analytics.android.tracker.binding.PlayerDataCollector.DataCollectorCallback
import fm.backtracks.analytics.android.tracker.binding.PlayerDataCollector.PlayerState

import java.io.IOException
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

class ExoPlayerDataCollector(player: ExoPlayer, vararg audioProcessors: AudioProcessor) :
    PlayerDataCollector, AnalyticsListener,
    Player.EventListener, AudioListener {

    /**
     * Searched by getVoiceBoostProcessor. release() replaces it with an empty array, after which
     * that lookup throws.
     */
    var audioProcessors: Array<out AudioProcessor> = audioProcessors

    override var callback: DataCollectorCallback? = null
        set(value) {
            // onPlayerInit fires only when going from no callback to a callback. Swapping one
            // non-null callback for another does not fire it again, while setting null first lets
            // the next assignment fire it.
            val init = value != null && field == null
            field = value
            if (init) callback?.onPlayerInit()
        }

    /**
     * Only a weak reference is kept, so this collector does not keep the player alive; the caller
     * owns its lifetime.
     */
    val playerRef = WeakReference<ExoPlayer>(player)
    /**
     * Stays INIT until the first onPlayerStateChanged. That handler uses INIT to tell the player's
     * initial paused setting apart from a user pause.
     */
    var playerState = PlayerState.INIT
    /**
     * Last seen playWhenReady. Each new state event is compared against it to detect play and
     * pause presses, so it must only be updated at the end of onPlayerStateChanged.
     */
    var playEnabled = player.playWhenReady
    /**
     * MetadataOutput.onMetadata has no EventTime, so this adapter forwards to the analytics-style
     * handler with a null EventTime.
     */
    val metaDataListener: MetadataOutput = object : MetadataOutput {
        override fun onMetadata(metadata: Metadata) {
            this@ExoPlayerDataCollector.onMetadata(null, metadata)
        }
    }

    /**
     * A SimpleExoPlayer gets the analytics listener, and its EventTime handlers forward to the
     * plain overloads. Any other player gets the plain Player.EventListener, and only the
     * components it actually exposes.
     */
    init {
        if (player is SimpleExoPlayer) {
            player.addAnalyticsListener(this)
            player.addMetadataOutput(metaDataListener)
            player.addAudioListener(this)
        } else {
            player.addListener(this)
            player.metadataComponent?.addMetadataOutput(metaDataListener)
            player.audioComponent?.addAudioListener(this)
        }
    }

    /**
     * A non-simple player without an audio component starts at 0f, which makes muted report true.
     */
    override var volume: Float =
        if (player is SimpleExoPlayer) player.volume else player.audioComponent?.volume
            ?: 0f
    override var playbackRate: Float = player.playbackParameters.speed
    override var loop: Boolean = player.repeatMode != Player.REPEAT_MODE_OFF
    /**
     * Playing needs both playWhenReady and STATE_READY. For example, playWhenReady true while
     * buffering still counts as paused.
     */
    override var paused: Boolean =
        !(player.playWhenReady && player.playbackState == Player.STATE_READY)

    override val currentTime: Long
        get() {
            // Milliseconds are truncated to whole seconds (1999 ms gives 1), and 0 is returned
            // once the player is gone.
            return playerRef.get()?.let { TimeUnit.MILLISECONDS.toSeconds(it.currentPosition) } ?: 0
        }
    override val duration: Long
        get() {
            // An unknown duration (live or unprepared media), or a player that is gone, gives
            // C.TIME_UNSET as is rather than converted.
            return playerRef.get()?.duration?.takeIf { it != C.TIME_UNSET }?.let { TimeUnit.MILLISECONDS.toSeconds(it) }
                ?: C.TIME_UNSET
        }
    /**
     * Derived from the cached volume, which only changes through onVolumeChanged. The player is
     * not queried.
     */
    override val muted: Boolean
        get() = volume == 0f
    /**
     * Reports the enum ordinal, so reordering PlayerState changes the numbers callers receive.
     */
    override val readyState: Int
        get() = playerState.ordinal

    /**
     * The getter reads skipSilence from the live player. The setter rebuilds PlaybackParameters
     * from the cached playbackRate with pitch 1f, so any other pitch is reset, and it does nothing
     * once the player is gone.
     */
    override var smartSpeedEnabled: Boolean
        get() = playerRef.get()?.playbackParameters?.skipSilence ?: false
        set(value) {
            playerRef.get()?.playbackParameters =
                PlaybackParameters(playbackRate, 1f, value)
        }

    /**
     * Order matters: processors are released first, then the callback is told while it is still
     * set, then listeners are removed through whichever path init used. Last, the reference and
     * callback are cleared, and a null callback does not trigger onPlayerInit.
     */
    override fun release() {
        audioProcessors.forEach {
            if (it is VoiceBoostAudioProcessor) {
                it.release()
            }
        }
        audioProcessors = arrayOf()
        callback?.onPlayerReleased()
        playerRef.get()?.let {
            if (it is SimpleExoPlayer) {
                it.removeAudioListener(this)
                it.removeAnalyticsListener(this)
                it.removeMetadataOutput(metaDataListener)
            } else {
                it.removeListener(this)
                it.metadataComponent?.removeMetadataOutput(metaDataListener)
                it.audioComponent?.removeAudioListener(this)
            }
        }
        playerRef.clear()
        callback = null
    }

    /**
     * Returns the first VoiceBoostAudioProcessor in audioProcessors. It throws if there is none,
     * or if playback is in PLAYING while the processor reports it is not bound to the player.
     */
    fun getVoiceBoostProcessor(): VoiceBoostAudioProcessor {
        val processor = audioProcessors.filterIsInstance<VoiceBoostAudioProcessor>().firstOrNull()
        if (processor != null) {
            if (playerState == PlayerState.PLAYING && !processor.boundToPlayer) {
                throw IllegalStateException("You must also pass your instance of VoiceBoostAudioProcessor to the ExoPlayer factory method.  Please see README.md documentation")
            }
            return processor
        } else {
            throw IllegalStateException("You must construct an instance of VoiceBoostAudioProcessor and construct your ExoPlayer instance with it, and pass it to the Binding constructor.  Please see README.md documentation")
        }
    }

    override var voiceBoostEnabled: Boolean = false
        set(value) {
            // The field is stored before the processor lookup, so if getVoiceBoostProcessor
            // throws, the property already holds the new value.
            field = value
            if (value) {
                getVoiceBoostProcessor().enabled = true
            } else {
                getVoiceBoostProcessor().enabled = false
            }
        }

    // EVENTS

    override fun onVolumeChanged(eventTime: AnalyticsListener.EventTime?, volume: Float) {
        // Each EventTime variant in this class drops the EventTime and forwards to the plain
        // overload, so both registration paths in init share one handler.
        onVolumeChanged(volume)
    }

    override fun onVolumeChanged(volume: Float) {
        Logger.getInstance().debug("[ExoPlayer-Event]: Volume changed")
        // Only caches the value; no callback is invoked for volume changes.
        this.volume = volume
    }

    override fun onPlayerStateChanged(
        eventTime: AnalyticsListener.EventTime?,
        playWhenReady: Boolean,
        playbackState: Int
    ) {
        onPlayerStateChanged(playWhenReady, playbackState)
    }

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        paused = !(playWhenReady && playbackState == Player.STATE_READY)
        // Captured before playerState is overwritten, so the pause check below can see whether
        // this is the first state event.
        val lastState = playerState
        playerState = when (playbackState) {
            Player.STATE_BUFFERING -> PlayerState.BUFFERING
            // READY maps to PLAYING or PAUSED depending on playWhenReady alone.
            Player.STATE_READY -> if (playWhenReady) PlayerState.PLAYING else PlayerState.PAUSED
            Player.STATE_ENDED -> PlayerState.ENDED
            else -> PlayerState.IDLE
        }
        // onPlayerReady fires only when READY arrives without a play/pause flip, for example
        // buffering to ready with playWhenReady true both times. A READY that comes with a play
        // press fires onPlayClicked and onPlaying instead.
        if (playbackState == Player.STATE_READY && playWhenReady == playEnabled) {
            callback?.onPlayerReady()
            Logger.getInstance().debug("[ExoPlayer-Event]: Player ready")
        }
        // Play and pause presses are inferred from a change in playWhenReady, not from
        // playbackState.
        if (playEnabled != playWhenReady) {
            if (playWhenReady) {
                callback?.onPlayClicked()
                Logger.getInstance().debug("[ExoPlayer-Event]: Play clicked")
            } else if (lastState != PlayerState.INIT) {
                // a pause while still in INIT is the initial state, not a user action
                callback?.onPauseClicked()
                Logger.getInstance().debug("[ExoPlayer-Event]: Pause clicked")
            } else {
                Logger.getInstance().debug("[ExoPlayer-Event]: initially set to Paused")
            }
        }
        // onPlaying and onPlaybackComplete only fire while playWhenReady is true. An ENDED state
        // reached with playWhenReady false reports nothing.
        if (playWhenReady) {
            when (playbackState) {
                Player.STATE_BUFFERING -> Logger.getInstance().debug("[ExoPlayer-Event]: Player buffering")
                Player.STATE_ENDED -> {
                    callback?.onPlaybackComplete()
                    Logger.getInstance().debug("[ExoPlayer-Event]: Playback completed")
                }
                Player.STATE_READY -> {
                    callback?.onPlaying()
                    Logger.getInstance().debug("[ExoPlayer-Event]: Playing")
                }
                else -> Logger.getInstance().debug("[ExoPlayer-Event]: Player idle")
            }
        }
        // Updated last, because every check above compares against the previous value.
        playEnabled = playWhenReady
    }

    /**
     * Reset on every track change, so onLoadingChanged reports onMediaLoaded once per set of
     * tracks.
     */
    private var mediaLoaded = false
    override fun onTracksChanged(
        eventTime: AnalyticsListener.EventTime?,
        trackGroups: TrackGroupArray?,
        trackSelections: TrackSelectionArray?
    ) {
        onTracksChanged(trackGroups, trackSelections)
    }

    override fun onTracksChanged(
        trackGroups: TrackGroupArray?,
        trackSelections: TrackSelectionArray?
    ) {
        Logger.getInstance().debug("[ExoPlayer-Event]: Track changed")
        mediaLoaded = false
        // The scan runs on a new thread, so onMetadataUpdate arrives off the player's thread, and
        // callback is read when the thread runs, which may be after release(). return@Thread stops
        // at the first format carrying metadata, so only that one is reported.
        Thread {
            run {
                trackGroups?.let { tga ->
                    for (i in 0 until tga.length) {
                        tga.get(i)?.let { tracks ->
                            for (j in 0 until tracks.length) {
                                tracks.getFormat(j)?.let { format ->
                                    format.metadata?.apply {
                                        Logger.getInstance()
                                            .debug("[ExoPlayer-Event]: got metadata: $this")
                                        val data = readMetadata(this)
                                        callback?.onMetadataUpdate(data)
                                        return@Thread
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }.start()
    }

    /**
     * These overrides are left empty: the events are received but not passed to the callback.
     */
    override fun onDroppedVideoFrames(
        eventTime: AnalyticsListener.EventTime?,
        droppedFrames: Int,
        elapsedMs: Long
    ) {
    }

    override fun onVideoSizeChanged(
        eventTime: AnalyticsListener.EventTime?,
        width: Int,
        height: Int,
        unappliedRotationDegrees: Int,
        pixelWidthHeightRatio: Float
    ) {
    }

    override fun onRenderedFirstFrame(eventTime: AnalyticsListener.EventTime?, surface: Surface?) {
    }

    override fun onDrmKeysLoaded(eventTime: AnalyticsListener.EventTime?) {
    }

    override fun onDrmKeysRemoved(eventTime: AnalyticsListener.EventTime?) {
    }

    override fun onDrmKeysRestored(eventTime: AnalyticsListener.EventTime?) {
    }

    override fun onDrmSessionAcquired(eventTime: AnalyticsListener.EventTime?) {
    }

    override fun onDrmSessionManagerError(eventTime: AnalyticsListener.EventTime?, error: Exception?) {
    }

    override fun onDrmSessionReleased(eventTime: AnalyticsListener.EventTime?) {
    }

    override fun onAudioAttributesChanged(audioAttributes: AudioAttributes?) {
    }

    override fun onAudioAttributesChanged(
        eventTime: AnalyticsListener.EventTime?,
        audioAttributes: AudioAttributes?
    ) {
    }

    override fun onAudioSessionId(audioSessionId: Int) {
    }

    override fun onAudioSessionId(eventTime: AnalyticsListener.EventTime?, audioSessionId: Int) {
    }

    override fun onAudioUnderrun(
        eventTime: AnalyticsListener.EventTime?,
        bufferSize: Int,
        bufferSizeMs: Long,
        elapsedSinceLastFeedMs: Long
    ) {
    }

    override fun onDecoderDisabled(
        eventTime: AnalyticsListener.EventTime?,
        trackType: Int,
        decoderCounters: DecoderCounters?
    ) {
    }

    override fun onDecoderEnabled(
        eventTime: AnalyticsListener.EventTime?,
        trackType: Int,
        decoderCounters: DecoderCounters?
    ) {
    }

    override fun onDecoderInitialized(
        eventTime: AnalyticsListener.EventTime?,
        trackType: Int,
        decoderName: String?,
        initializationDurationMs: Long
    ) {
    }

    override fun onDecoderInputFormatChanged(
        eventTime: AnalyticsListener.EventTime?,
        trackType: Int,
        format: Format?
    ) {
    }

    override fun onTimelineChanged(eventTime: AnalyticsListener.EventTime?, reason: Int) {
        // The timeline comes from the EventTime and the manifest is passed as null. The plain
        // handler only logs.
        onTimelineChanged(eventTime?.timeline, null, reason)
    }

    override fun onTimelineChanged(timeline: Timeline?, manifest: Any?, reason: Int) {
        Logger.getInstance().debug("[ExoPlayer-Event]: Timeline changed")
    }

    /**
     * Whole seconds; 0 means no seek start was recorded. Only the AnalyticsListener path, which
     * init registers for SimpleExoPlayer, sets it.
     */
    private var seekStartTime: Long = 0

    override fun onSeekStarted(eventTime: AnalyticsListener.EventTime?) {
        seekStartTime = currentTime
        Logger.getInstance().debug("[ExoPlayer-Event]: seek started")
    }

    override fun onSeekProcessed(eventTime: AnalyticsListener.EventTime?) {
        onSeekProcessed()
    }

    override fun onSeekProcessed() {
        val time = currentTime
        // A start time of 0 is reported as null. This covers both a seek that began within the
        // first second (for example at 500 ms, which truncates to 0) and a seek with no recorded
        // start.
        callback?.onSeeked(if (seekStartTime == 0L) null else seekStartTime, time)
        // Cleared so that a later seek without onSeekStarted is not reported with a stale start.
        seekStartTime = 0L
        Logger.getInstance().debug("[ExoPlayer-Event]: Seek processed")
    }

    override fun onPlaybackParametersChanged(
        eventTime: AnalyticsListener.EventTime?,
        playbackParameters: PlaybackParameters?
    ) {
        onPlaybackParametersChanged(playbackParameters)
    }

    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters?) {
        // With null parameters the previous rate is kept, but onPlaybackRateChanged still fires
        // with it.
        playbackRate = playbackParameters?.speed ?: playbackRate
        callback?.onPlaybackRateChanged(playbackRate)
        Logger.getInstance().debug("[ExoPlayer-Event]: Playback parameters changed")
    }

    override fun onRepeatModeChanged(eventTime: AnalyticsListener.EventTime?, repeatMode: Int) {
        onRepeatModeChanged(repeatMode)
    }

    override fun onRepeatModeChanged(repeatMode: Int) {
        // Any mode other than off, whether one or all, counts as looping.
        loop = repeatMode != Player.REPEAT_MODE_OFF
        Logger.getInstance().debug("[ExoPlayer-Event]: Repeat mode changed")
    }

    override fun onLoadingChanged(eventTime: AnalyticsListener.EventTime?, isLoading: Boolean) {
        onLoadingChanged(isLoading)
    }

    /**
     * Compares whole-second positions. For example, at 10 s with 30 s buffered, a stop in loading
     * fires onMediaLoaded the first time, then onReadyToPlayThrough(30). Loading with buffered 10
     * and time 10 fires onReadyToPlayAt(10). Nothing fires once the player is gone, only the log
     * line.
     */
    override fun onLoadingChanged(isLoading: Boolean) {
        playerRef.get()?.let { player ->
            val time = currentTime
            val buffered = TimeUnit.MILLISECONDS.toSeconds(player.bufferedPosition)
            if (isLoading && buffered >= time) {
                callback?.onReadyToPlayAt(time)
            }
            // mediaLoaded keeps this to one report until onTracksChanged resets it.
            if (!isLoading && !mediaLoaded) {
                callback?.onMediaLoaded()
                mediaLoaded = true
            }
            if (!isLoading && buffered > time) {
                callback?.onReadyToPlayThrough(buffered)
            }
        }
        Logger.getInstance().debug("[ExoPlayer-Event]: Player loading data: $isLoading")

    }

    override fun onLoadStarted(
        eventTime: AnalyticsListener.EventTime?,
        loadEventInfo: MediaSourceEventListener.LoadEventInfo?,
        mediaLoadData: MediaSourceEventListener.MediaLoadData?
    ) {
    }

    override fun onLoadCompleted(
        eventTime: AnalyticsListener.EventTime?,
        loadEventInfo: MediaSourceEventListener.LoadEventInfo?,
        mediaLoadData: MediaSourceEventListener.MediaLoadData?
    ) {
    }

    override fun onLoadCanceled(
        eventTime: AnalyticsListener.EventTime?,
        loadEventInfo: MediaSourceEventListener.LoadEventInfo?,
        mediaLoadData: MediaSourceEventListener.MediaLoadData?
    ) {
    }

    override fun onLoadError(
        eventTime: AnalyticsListener.EventTime?,
        loadEventInfo: MediaSourceEventListener.LoadEventInfo?,
        mediaLoadData: MediaSourceEventListener.MediaLoadData?,
        error: IOException?,
        wasCanceled: Boolean
    ) {
    }

    override fun onDownstreamFormatChanged(
        eventTime: AnalyticsListener.EventTime?,
        mediaLoadData: MediaSourceEventListener.MediaLoadData?
    ) {
    }

    override fun onUpstreamDiscarded(
        eventTime: AnalyticsListener.EventTime?,
        mediaLoadData: MediaSourceEventListener.MediaLoadData?
    ) {
    }

    override fun onMediaPeriodCreated(eventTime: AnalyticsListener.EventTime?) {
    }

    override fun onMediaPeriodReleased(eventTime: AnalyticsListener.EventTime?) {
    }

    override fun onReadingStarted(eventTime: AnalyticsListener.EventTime?) {
    }

    override fun onBandwidthEstimate(
        eventTime: AnalyticsListener.EventTime?,
        totalLoadTimeMs: Int,
        totalBytesLoaded: Long,
        bitrateEstimate: Long
    ) {
    }

    override fun onSurfaceSizeChanged(eventTime: AnalyticsListener.EventTime?, width: Int, height: Int) {
    }

    override fun onPlayerError(eventTime: AnalyticsListener.EventTime?, error: ExoPlaybackException?) {
        onPlayerError(error)
    }

    override fun onPlayerError(error: ExoPlaybackException?) {
        // The error is only recorded in playerState and logged; the callback is not told.
        playerState = PlayerState.ERROR
        Logger.getInstance().debug("[ExoPlayer-Event]: Error in Exoplayer playback", error)
    }

    override fun onPositionDiscontinuity(reason: Int) {
    }

    override fun onPositionDiscontinuity(eventTime: AnalyticsListener.EventTime?, reason: Int) {
    }

    /**
     * Each metadata event starts its own thread, so when events come quickly, the onMetadataUpdate
     * calls may arrive in a different order than the events.
     */
    override fun onMetadata(eventTime: AnalyticsListener.EventTime?, metadata: Metadata?) {
        Logger.getInstance().debug("[ExoPlayer-Event]: Got metadata: $metadata")
        metadata?.let {
            Thread {
                run {
                    val data = readMetadata(it)
                    callback?.onMetadataUpdate(data)
                }
            }.start()
        }
    }

    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {
    }

    override fun onShuffleModeChanged(
        eventTime: AnalyticsListener.EventTime?,
        shuffleModeEnabled: Boolean
    ) {
    }

    companion object {

        /**
         * Walks every entry, and a later frame with the same ID overwrites an earlier one. WPUB is
         * read both as a text frame and as a URL link frame. Artist falls back from TPE1 to TEXT
         * to TCOM. An episode is built only when both a title and a numeric track number exist.
         */
        internal fun readMetadata(metadata: Metadata): MediaData {
            var artist: String? = null
            var composer: String? = null
            var title: String? = null
            var album: String? = null
            var text: String? = null
            var publisherUrl: String? = null
            var publisher: String? = null
            var trackNumber: Int? = null
            var stationName: String? = null

            var artUrl: String? = null
            var durationMs: Long? = null
            var fileType: String? = null
            for (i in 0 until metadata.length()) {
                val meta = metadata.get(i)
                Logger.getInstance().debug("[Meta-Data]: $meta")
                if (meta is Id3Frame) {
                    Logger.getInstance().debug("[Meta-Data]: ${meta.id}: ${meta::class.java}")
                    if (meta is TextInformationFrame) {
                        // The ID3 frame IDs map to the fields named in each branch. TLEN and TRCK
                        // that do not parse as numbers become null rather than throwing.
                        when (meta.id) {
                            "TIT2" -> title = meta.value
                            "TPE1" -> artist = meta.value
                            "TCOM" -> composer = meta.value
                            "TPUB" -> publisher = meta.value
                            "WPUB" -> publisherUrl = meta.value
                            "TALB" -> album = meta.value
                            "TFLT" -> fileType = meta.value
                            "TLEN" -> durationMs = meta.value.toLongOrNull()
                            "TEXT" -> text = meta.value
                            "TRCK" -> trackNumber = meta.value.toIntOrNull()
                            "TRSN" -> stationName = meta.value
                        }
                    } else if (meta is UrlLinkFrame) {
                        if (meta.id == "WPUB") {
                            publisherUrl = meta.url
                        }
                    }
                } else if (meta is IcyHeaders) {
                    Logger.getInstance().debug("[Meta-Data]: Icy header: $meta")
                } else if (meta is IcyInfo) {
                    Logger.getInstance().debug("[Meta-Data]: Icy info: $meta")
                    // ICY info and ID3 TIT2 both write title, so whichever entry comes later in
                    // the metadata wins.
                    title = meta.title
                    artUrl = meta.url
                }
            }
            if (artist == null) {
                artist = text
            }
            if (artist == null) {
                artist = composer
            }
            // Duration is kept only when positive and is truncated to seconds; for example, TLEN
            // "125500" gives 125.
            return MediaData(
                artist,
                title,
                publisher,
                publisherUrl,
                null,
                series = album?.let { MediaSeries(it) },
                season = null,
                episode = title?.let { episodeTitle ->
                    trackNumber?.let { number ->
                        MediaEpisode(
                            episodeTitle,
                            number,
                            MediaEpisode.EpisodeType.Serial
                        )
                    }
                },
                station = stationName?.let {
                    // Only the name comes from metadata. The remaining station fields are filled
                    // with empty strings, 0f and null, with the type fixed to Internet.
                    MediaStation(
                        it,
                        "",
                        0.0f,
                        "",
                        MediaStation.StationType.Internet,
                        "",
                        null
                    )
                },
                advertisements = emptyList(),
                duration = if (durationMs != null && durationMs > 0L) TimeUnit.MILLISECONDS.toSeconds(durationMs) else null,
                artworkUrl = artUrl,
                netType = null,
                streamExtension = fileType
            )
        }
    }
}
