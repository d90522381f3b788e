/*
 * Links an Android media player to analytics through a PlayerDataCollector chosen by player type,
 * and turns time listened into progress events. Each updatePlaybackProgress call adds up the
 * closed time ranges plus the open one and stores the total for the playerData snapshot. It also
 * fires a one-off stream event and completion updates in fixed steps.
 */
package fm.backtracks.analytics.android.tracker.binding

import android.media.MediaPlayer

import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.audio.AudioProcessor

import fm.backtracks.analytics.android.Analytics
import fm.backtracks.analytics.android.data.metadata.media.PlayerData
import fm.backtracks.analytics.android.log.Logger

internal class MediaPlayerBindingInternal(
    analytics: Analytics,
    dataCollector: PlayerDataCollector,
    updateMetaData: Boolean = false,
    filePath: String? = null
): BaseMediaPlayerBinding(analytics, dataCollector, updateMetaData, filePath) {

    /**
     * ExoPlayer variant; the audio processors are passed on to its collector.
     */
    constructor(
        analytics: Analytics,
        exoPlayer: ExoPlayer,
        updateMetaData: Boolean = false,
        filePath: String? = null,
        vararg audioProcessors: AudioProcessor
    ): this(
        analytics,
        ExoPlayerDataCollector(exoPlayer, *audioProcessors),
        updateMetaData,
        filePath,
    )

    constructor(
        analytics: Analytics,
        mediaPlayer: MediaPlayer,
        updateMetaData: Boolean = false,
        filePath: String? = null
    ): this(
        analytics,
        MediaPlayerDataCollector(mediaPlayer),
        updateMetaData,
        filePath
    )

    constructor(
        analytics: Analytics,
        mediaPlayer: androidx.media2.player.MediaPlayer,
        updateMetaData: Boolean = false,
        filePath: String? = null
    ): this(
        analytics,
        MediaPlayer2DataCollector(mediaPlayer),
        updateMetaData,
        filePath
    )

    /**
     * Built fresh on each read, so it mixes the collector's live state with the progress stored by
     * the latest updatePlaybackProgress call.
     */
    override val playerData: PlayerData
        get() = PlayerData(
            dataCollector.playbackRate,
            dataCollector.volume,
            dataCollector.muted,
            dataCollector.loop,
            dataCollector.paused,
            dataCollector.currentTime,
            dataCollector.readyState,
            totalProgress.toInt(),
            playbackProgress
        )

    private var playbackProgress = 0F
    private var totalProgress = 0L
    // Completion updates are reported in steps of this fraction of the duration
    private val completionStep = .05f

    private var nextCompletionThreshold = completionStep
    /**
     * Keeps the stream event to one firing per binding instance.
     */
    private var streamEventSent = false

    override fun updatePlaybackProgress(currentTime: Long, duration: Long) {
        var totalProg = 0L
        for (range in timeRanges) {
            totalProg += range.length
        }
        // Clamping keeps the open range from extending past the duration.
        val adjustedCurrentTime = if (currentTime < duration) {
            currentTime
        } else {
            duration
        }
        // The open range is moved up to the clamped time and stored back, so the next call starts
        // from this updated copy.
        currentTimeRange?.let {
            val newRange = it.copy(end = adjustedCurrentTime)
            currentTimeRange = newRange
            totalProg += newRange.length
        }
        val oldPlaybackProgress: Float = playbackProgress
        totalProgress = totalProg
        // For example, 30 counted out of a duration of 300 gives 0.1.
        playbackProgress = (totalProg.toFloat() / duration.toFloat())
        Logger.getInstance().debug("[Player]: totalProgress: $totalProg, duration: $duration, percent: $playbackProgress")
        if (!streamEventSent && totalProgress >= 60L) {
            streamEventSent = true
            trackEvent(MediaPlayerBinding.MediaPlayerEvents.MediaStreamEvent.key)
        }
        // && binds tighter than ||, so this fires when progress first becomes exactly 1, or at any
        // threshold crossing. The threshold moves only one step per call: a jump from 0.02 to 0.17
        // fires now, moving the threshold to 0.10, and fires again on the next call.
        if (playbackProgress == 1F && oldPlaybackProgress < 1F || playbackProgress >= nextCompletionThreshold) {
            trackEvent(MediaPlayerBinding.MediaPlayerEvents.MediaPlaybackCompletionUpdate.key)
            nextCompletionThreshold += completionStep
        }
    }
}
